package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;

/** Where the site's config store lives: a type and a connection string (the store folder). */
public class ConfigStoreConnection {

    private final String type;
    private final String connectionString;

    public ConfigStoreConnection(JSONObject json) {
        this.type = json.optString("type", "FILESYSTEM");
        this.connectionString = json.getString("connectionString");
    }

    public String getConnectionString() {
        return connectionString;
    }
}
