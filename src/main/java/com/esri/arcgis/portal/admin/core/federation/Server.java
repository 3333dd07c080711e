/*
 * Describes a federated GIS server record with a fixed id and fixed URLs, and a role, function and
 * hosted flag that can change. toJSON and fromJSON convert it to and from the fields stored for
 * each server in the "servers" document, so a record survives a round trip through the store.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/** A GIS server federated with the portal: its URLs, role, function and whether it hosts the portal's layers. */
public class Server implements JSONSerializable {

    /**
     * Fixed at creation; ServerFederationManager uses the id as the key of this server's entry in
     * the "servers" document.
     */
    private final String id;
    private final String url;
    private final String adminUrl;
    private ServerRole serverRole;
    /**
     * Has no getter; it is read only through toJSON.
     */
    private String serverFunction;
    private boolean isHosted;

    public Server(String id, String url, String adminUrl, ServerRole serverRole, String serverFunction, boolean isHosted) {
        this.id = id;
        this.url = url;
        this.adminUrl = adminUrl;
        this.serverRole = serverRole;
        this.serverFunction = serverFunction;
        this.isHosted = isHosted;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getAdminUrl() {
        return adminUrl;
    }

    public ServerRole getServerRole() {
        return serverRole;
    }

    public void setServerRole(ServerRole serverRole) {
        this.serverRole = serverRole;
    }

    public void setServerFunction(String serverFunction) {
        this.serverFunction = serverFunction;
    }

    public boolean isHosted() {
        return isHosted;
    }

    public void setHosted(boolean isHosted) {
        this.isHosted = isHosted;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("url", url);
        json.put("adminUrl", adminUrl);
        json.put("serverRole", serverRole.name());
        json.put("serverFunction", serverFunction);
        json.put("isHosted", isHosted);
        return json;
    }

    public static Server fromJSON(JSONObject json) {
        // The role must match a ServerRole constant name exactly, as toJSON writes it; a missing
        // serverFunction becomes null and a missing isHosted becomes false.
        return new Server(json.getString("id"), json.getString("url"), json.getString("adminUrl"),
                ServerRole.valueOf(json.getString("serverRole")), json.optString("serverFunction", null), json.optBoolean("isHosted"));
    }
}
