package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** The site mode of a federated server. */
public class ServerSiteModeJson extends JSONObject {

    public ServerSiteModeJson(String json) {
        super(json);
    }
}
