package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/** The token configuration, above all the key shared with the gateway to sign tokens: {"sharedKey":".."}. */
public class TokenConfig implements JSONSerializable {

    private final JSONObject config;

    public TokenConfig(String json) {
        this.config = new JSONObject(json);
    }

    public String getSharedKey() {
        return config.optString("sharedKey", null);
    }

    public JSONObject toJSON() {
        return config;
    }
}
