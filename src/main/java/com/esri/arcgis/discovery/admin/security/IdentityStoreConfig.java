package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.Map;

/**
 * The configuration of a user or group identity store: its type and its properties,
 * as JSON {"type":"LDAP","properties":{...}}.
 */
public class IdentityStoreConfig implements JSONSerializable {

    private final IdentityStoreType type;
    private final JSONObject properties;

    /**
     * @param type the store type
     * @param properties the store's properties; null for none
     * @param overrides properties put over the given ones (e.g. a password kept apart); null for none
     */
    public IdentityStoreConfig(IdentityStoreType type, JSONObject properties, Map<String, String> overrides) {
        this.type = type;
        this.properties = properties != null ? properties : new JSONObject();
        if (overrides != null) {
            for (Map.Entry<String, String> entry : overrides.entrySet()) {
                this.properties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static IdentityStoreConfig fromJSONString(String json) {
        JSONObject obj = new JSONObject(json);
        IdentityStoreType type = IdentityStoreType.valueOf(obj.getString("type").toUpperCase());
        JSONObject props = obj.has("properties") ? obj.getJSONObject("properties") : null;
        return new IdentityStoreConfig(type, props, null);
    }

    public IdentityStoreType getType() {
        return type;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        json.put("properties", properties);
        return json;
    }
}
