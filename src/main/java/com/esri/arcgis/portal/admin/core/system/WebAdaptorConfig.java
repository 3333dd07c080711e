package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * Settings shared by all web adaptors of the site, above all the key they share with the portal.
 */
public class WebAdaptorConfig implements JSONSerializable {

    public static final String SHARED_KEY = "sharedKey";

    private final JSONObject config;

    public WebAdaptorConfig(JSONObject config) {
        this.config = config;
    }

    public static WebAdaptorConfig fromJSONString(String json) {
        return new WebAdaptorConfig(new JSONObject(json));
    }

    public String getSharedKey() {
        return config.optString(SHARED_KEY, null);
    }

    public void setSharedKey(String sharedKey) {
        config.put(SHARED_KEY, sharedKey);
    }

    @Override
    public JSONObject toJSON() {
        return config;
    }
}
