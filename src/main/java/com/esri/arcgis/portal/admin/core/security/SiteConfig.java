package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/** The site's key and password, kept as the config-store document "site": {"siteKey":"..","sitePassword":".."}. */
public class SiteConfig implements JSONSerializable {

    private final JSONObject config;

    public SiteConfig(JSONObject config) {
        this.config = config;
    }

    public String getSiteKey() {
        return config.optString("siteKey", null);
    }

    public String getSitePassword() {
        return config.optString("sitePassword", null);
    }

    public JSONObject toJSON() {
        return config;
    }

    /** The JSON text. */
    public String toString() {
        return config.toString();
    }
}
