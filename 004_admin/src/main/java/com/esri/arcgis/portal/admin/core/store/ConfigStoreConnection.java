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

    public String getType() {
        return type;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("connectionString", connectionString);
        return json;
    }
}
