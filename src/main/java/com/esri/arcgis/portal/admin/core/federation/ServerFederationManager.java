package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.client.ServerClient;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.Cryptographer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The registry of the GIS servers federated with the portal, kept in the config store document
 * "servers" = {id:{server fields.., "username":.., "password":<encrypted>}}. The servers are reached
 * only through ServerClient, with a token made from the stored administrator account.
 */
public class ServerFederationManager {

    static final String SERVERS = "servers";

    public ServerFederationManager() {
    }

    private ConfigStore store() {
        return ConfigStoreFactory.requireConfigStore();
    }

    private JSONObject servers() {
        JSONObject doc = store().getDocument(SERVERS);
        return doc == null ? new JSONObject() : doc;
    }

    public Server[] getRegisteredServers() {
        JSONObject doc = servers();
        List<Server> list = new ArrayList<Server>();
        for (String id : doc.keySet()) {
            list.add(Server.fromJSON(doc.getJSONObject(id)));
        }
        return list.toArray(new Server[list.size()]);
    }

    /** The server, or null when no server has this id. */
    public Server getServer(String id) {
        JSONObject doc = servers();
        return doc.has(id) ? Server.fromJSON(doc.getJSONObject(id)) : null;
    }

    /**
     * Signs in to the server's admin URL, reads its REST and admin info, and then registers it under a
     * new id as a federated server that does not host.
     */
    public Server federateServer(String url, String adminUrl, String username, String password) throws Exception {
        ServerClient client = new ServerClient();
        AccessInfo accessInfo = client.generateToken(adminUrl, username, password);
        client.getServerRestInfo(url);
        client.getServerAdminInfo(adminUrl, accessInfo);

        Server server = new Server(UUID.randomUUID().toString(), url, adminUrl, ServerRole.FEDERATED_SERVER, null, false);
        JSONObject record = server.toJSON();
        record.put("username", username);
        record.put("password", new Cryptographer().encrypt(password));
        JSONObject doc = servers();
        doc.put(server.getId(), record);
        store().putDocument(SERVERS, doc);
        return server;
    }

    private AccessInfo signIn(ServerClient client, Server server) throws Exception {
        JSONObject record = servers().getJSONObject(server.getId());
        String password = new Cryptographer().decrypt(record.getString("password"));
        return client.generateToken(server.getAdminUrl(), record.getString("username"), password);
    }

    /** {"id":..,"url":..,"status":"success"}, or "status":"error" with the messages of the failure. */
    public JSONObject validateServer(Server server) {
        JSONObject result = new JSONObject();
        result.put("id", server.getId());
        result.put("url", server.getUrl());
        try {
            ServerClient client = new ServerClient();
            AccessInfo accessInfo = signIn(client, server);
            client.getServerRestInfo(server.getUrl());
            client.getServerAdminInfo(server.getAdminUrl(), accessInfo);
            result.put("status", "success");
        } catch (Exception e) {
            result.put("status", "error");
            result.put("messages", new JSONArray().put(String.valueOf(e.getMessage())));
        }
        return result;
    }

    /** {"servers":[one validateServer result per server]}. */
    public JSONObject validateAllServers() {
        JSONArray results = new JSONArray();
        for (Server server : getRegisteredServers()) {
            results.put(validateServer(server));
        }
        JSONObject json = new JSONObject();
        json.put("servers", results);
        return json;
    }

    /**
     * Changes the server's role and function on the server itself, then stores them with the hosted flag.
     * A null argument keeps the current value; a server can only host when it holds a hosting licence.
     */
    public void updateFederatedServer(Server server, String isHosted, String serverRole, String serverFunction) throws Exception {
        ServerRole role = serverRole == null ? server.getServerRole() : ServerRole.valueOf(serverRole);
        boolean hosted = isHosted == null ? server.isHosted() : Boolean.parseBoolean(isHosted);

        ServerClient client = new ServerClient();
        AccessInfo accessInfo = signIn(client, server);
        if (hosted && !client.validateLicense(server.getAdminUrl(), accessInfo)) {
            throw new PortalException("Server '" + server.getUrl() + "' is not licensed to host.");
        }
        client.changeServerRole(role, serverFunction, server.getAdminUrl(), accessInfo);

        server.setServerRole(role);
        server.setServerFunction(serverFunction);
        server.setHosted(hosted);
        JSONObject doc = servers();
        JSONObject record = server.toJSON();
        record.put("username", doc.getJSONObject(server.getId()).getString("username"));
        record.put("password", doc.getJSONObject(server.getId()).getString("password"));
        doc.put(server.getId(), record);
        store().putDocument(SERVERS, doc);
    }

    /** Removes the server from the registry; ServerClient offers no call to tell the server. */
    public void unfederateServer(Server server) {
        JSONObject doc = servers();
        doc.remove(server.getId());
        store().putDocument(SERVERS, doc);
    }
}
