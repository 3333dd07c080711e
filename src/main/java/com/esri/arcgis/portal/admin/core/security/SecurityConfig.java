/*
 * Holds the user and group identity-store configurations and a properties object, and converts
 * them to and from the JSON stored as the "security" document. SiteSecurityManager builds it with
 * new stores and carries the old properties over through setProperties.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The site's security configuration: the user and group identity stores and the security
 * properties, as JSON {"userStore":{..},"groupStore":{..},"properties":{..}}. A store left
 * null is not rendered.
 */
public class SecurityConfig implements JSONSerializable {

    private IdentityStoreConfig userStore;
    private IdentityStoreConfig groupStore;
    /**
     * Starts as an empty object, so toJSON always writes "properties" even when fromJSON found
     * none.
     */
    private JSONObject properties = new JSONObject();

    public SecurityConfig(IdentityStoreConfig userStore, IdentityStoreConfig groupStore) {
        this.userStore = userStore;
        this.groupStore = groupStore;
    }

    public static SecurityConfig fromJSON(JSONObject json) {
        SecurityConfig config = new SecurityConfig(
                json.has("userStore") ? IdentityStoreConfig.fromJSONString(json.get("userStore").toString()) : null,
                json.has("groupStore") ? IdentityStoreConfig.fromJSONString(json.get("groupStore").toString()) : null);
        if (json.has("properties")) {
            config.setProperties(json.getJSONObject("properties"));
        }
        return config;
    }

    public JSONObject getProperties() {
        // Returns the held object itself, so changes made to it show up in toJSON.
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if (userStore != null) {
            json.put("userStore", userStore.toJSON());
        }
        if (groupStore != null) {
            json.put("groupStore", groupStore.toJSON());
        }
        json.put("properties", properties);
        return json;
    }
}
