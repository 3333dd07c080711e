/*
 * Builds a data store component from its JSON entry and ties it to the server that owns it. From
 * that server it takes its public URL, and, when its own fields are blank, the admin user, the
 * password and the backup location. Token requests go through the server's token URL whenever a
 * server is present. Export and import use the backup make and restore paths.
 */
package com.esri.arcgis.webgis.product;

import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.WebGISConstants;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/** The data store registered with a server; it takes its credentials and token from that server. */
public class DataStore extends BaseComponent {

  private final Server server;

  DataStore(JSONObject json, Server server) {
    super(json);
    this.server = server;
    // Without a server the public URL is "", and toJSON writes that "" as the registered server
    // URL.
    this.publicUrl = server == null ? "" : server.getPublicUrl();
    // The password is borrowed only together with the user. An entry that names its own user keeps
    // its own password.
    if (adminUser.isEmpty() && server != null) {
      adminUser = server.getAdminUser();
      password = server.getPassword();
    }
    if (backupLocation.isEmpty() && server != null) {
      backupLocation = server.getBackupLocation();
    }
  }

  public static String getJSONName() {
    return ComponentType.DATASTORE.getJSONName();
  }

  /** Parses one data store entry of a server (and portal, "" when standalone); null without admin URL. */
  public static DataStore fromJSONString(String dsJson, String serverJson, String portalJson)
      throws UnsupportedEncodingException {
    JSONObject json = new JSONObject(dsJson);
    // Callers get null, not an exception, for an entry without an admin URL.
    if (json.optString(WebGISConstants.WEBGIS_ADMINURL).isEmpty()) {
      return null;
    }
    // A null or "" server JSON leaves the data store standalone. So does server JSON without an
    // admin URL, because Server.fromJSONString then returns null.
    Server server = serverJson == null || serverJson.isEmpty() ? null : Server.fromJSONString(serverJson, portalJson);
    return new DataStore(json, server);
  }

  @Override
  protected String tokenUrl() {
    return server != null ? server.tokenUrl() : adminUrl + "/generateToken";
  }

  @Override
  protected String exportPath() {
    return "/backups/make";
  }

  @Override
  protected String importPath() {
    return "/backups/restore";
  }

  @Override
  public ComponentType getComponentType() {
    return ComponentType.DATASTORE;
  }

  @Override
  public String getProductName() {
    return "Data Store";
  }

  @Override
  public JSONObject toJSON() throws Exception {
    return super.toJSON().put(WebGISConstants.DATASTORE_REGISTERED_SERVER_URL_NAME, publicUrl);
  }
}
