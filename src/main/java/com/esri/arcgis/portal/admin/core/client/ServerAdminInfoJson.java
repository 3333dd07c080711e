package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** The admin info of a federated server. */
public class ServerAdminInfoJson extends JSONObject {

    public ServerAdminInfoJson(String json) {
        super(json);
    }
}
