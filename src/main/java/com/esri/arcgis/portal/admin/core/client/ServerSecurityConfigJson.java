package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** The security configuration of a federated server. */
public class ServerSecurityConfigJson extends JSONObject {

    public ServerSecurityConfigJson(String json) {
        super(json);
    }
}
