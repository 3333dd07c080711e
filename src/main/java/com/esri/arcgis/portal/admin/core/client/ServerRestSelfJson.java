package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** The /rest self resource of a federated server. */
public class ServerRestSelfJson extends JSONObject {

    public ServerRestSelfJson(String json) {
        super(json);
    }
}
