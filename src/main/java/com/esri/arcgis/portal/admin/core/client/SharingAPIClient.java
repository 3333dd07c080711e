package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;

/**
 * Client of the portal's own sharing data, reached through the config store connection.
 * The users live in the store document "users" = {"users":[{"username":..,"level":"2","builtIn":true,..}]},
 * the registered apps in "registeredapps" = {appId:{..}}.
 */
public class SharingAPIClient {

    static final String USERS = "users";
    static final String REGISTERED_APPS = "registeredapps";

    private final ConfigStore store;

    public SharingAPIClient(ConfigStoreConnection connection) {
        if (connection == null) {
            throw new PortalException("The site has no config store connection.");
        }
        this.store = new ConfigStore(connection);
    }

    private JSONArray users() {
        JSONObject doc = store.getDocument(USERS);
        JSONArray users = doc == null ? null : doc.optJSONArray(USERS);
        return users == null ? new JSONArray() : users;
    }

    /** The number of users whose "level" is the given one. */
    public int getUsersCountInLevel(String level) {
        JSONArray users = users();
        int count = 0;
        for (int i = 0; i < users.length(); i++) {
            if (level.equals(users.getJSONObject(i).optString("level"))) {
                count++;
            }
        }
        return count;
    }

    /** Adds the given apps ({appId:{..}}) to the registered apps, or replaces them all when replace is set. */
    public void updateDBRegisteredApps(JSONObject apps, boolean replace) {
        JSONObject doc = store.getDocument(REGISTERED_APPS);
        if (doc == null || replace) {
            doc = new JSONObject();
        }
        if (apps != null) {
            for (String appId : apps.keySet()) {
                doc.put(appId, apps.get(appId));
            }
        }
        store.putDocument(REGISTERED_APPS, doc);
    }

    /** Turns the password reset off on every built-in account. */
    public void disablePasswordResetOnBuiltInAccounts() {
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.optBoolean("builtIn")) {
                user.put("passwordResetEnabled", false);
            }
        }
        JSONObject doc = new JSONObject();
        doc.put(USERS, users);
        store.putDocument(USERS, doc);
    }
}
