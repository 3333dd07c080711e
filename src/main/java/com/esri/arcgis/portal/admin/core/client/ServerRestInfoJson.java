package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** The public REST info of a federated server. */
public class ServerRestInfoJson extends JSONObject {

    public ServerRestInfoJson(String json) {
        super(json);
    }
}
