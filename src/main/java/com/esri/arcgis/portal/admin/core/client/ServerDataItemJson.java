package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A data item registered with a federated server (a folder, a database, a cloud store...). */
public class ServerDataItemJson extends JSONObject {

    public enum ItemType {
        folder,
        cloudStore,
        rasterStore,
        egdb,
        nosql
    }

    public enum DataItemStoreTypes {
        spatioTemporal
    }

    /** The "info" part of a data item. */
    public static class Info {

        private final org.json.JSONObject info;

        Info(org.json.JSONObject info) {
            this.info = info;
        }

        public String getDsFeature() {
            return info.optString("dsFeature", null);
        }
    }

    public ServerDataItemJson(String json) {
        super(json);
    }

    public String getType() {
        return optString("type", null);
    }

    public String getProvider() {
        return optString("provider", null);
    }

    public Info getInfo() {
        org.json.JSONObject info = optJSONObject("info");
        return new Info(info == null ? new org.json.JSONObject() : info);
    }
}
