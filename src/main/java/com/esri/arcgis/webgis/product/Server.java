/*
 * Builds a server component from its JSON entry and the optional portal JSON. A blank user takes
 * the portal's user and password, and a blank backup location takes the portal's location. Tokens
 * come from the server's own admin URL, and toJSON adds the public URL and the hosted flag.
 */
package com.esri.arcgis.webgis.product;

import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.util.HttpUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/** A server; a federated server uses the portal's credentials when it has none. */
public class Server extends BaseComponent {

  private final boolean hosted;

  Server(JSONObject json, JSONObject portal) {
    super(json);
    this.publicUrl = trimSlash(json.optString(WebGISConstants.PUBLIC_SERVER_URL_NAME));
    // A missing hosted flag reads as false.
    this.hosted = json.optBoolean(WebGISConstants.IS_HOSTED_SERVER, false);
    // The fallback happens only when the server's own user is empty, and then the password is
    // replaced together with the user. With no portal JSON there is no fallback.
    if (adminUser.isEmpty() && portal != null) {
      adminUser = portal.optString(WebGISConstants.PORTAL_USENAME);
      password = portal.optString(WebGISConstants.PORTAL_PASSWORD);
    }
    // In WebGISDRManager the portal's location value is the shared folder property.
    if (backupLocation.isEmpty() && portal != null) {
      backupLocation = portal.optString(WebGISConstants.WEBGIS_LOCATION);
    }
    HttpUtil.allow(publicUrl);
  }

  public static String getJSONName() {
    return ComponentType.SERVER.getJSONName();
  }

  /** Parses one server entry ({@code portalJson} is "" for a standalone server); null without admin URL. */
  public static Server fromJSONString(String serverJson, String portalJson) throws UnsupportedEncodingException {
    JSONObject json = new JSONObject(serverJson);
    if (json.optString(WebGISConstants.WEBGIS_ADMINURL).isEmpty()) {
      return null;
    }
    // A null or "" portal JSON gives a standalone server. Non-empty portal JSON is parsed here, so
    // malformed text throws.
    return new Server(json, portalJson == null || portalJson.isEmpty() ? null : new JSONObject(portalJson));
  }

  @Override
  protected String tokenUrl() {
    return adminUrl + "/generateToken";
  }

  @Override
  protected String exportPath() {
    return "/exportSite";
  }

  @Override
  protected String importPath() {
    return "/importSite";
  }

  @Override
  public ComponentType getComponentType() {
    return ComponentType.SERVER;
  }

  @Override
  public String getProductName() {
    return "Server";
  }

  @Override
  public JSONObject toJSON() throws Exception {
    return super.toJSON().put(WebGISConstants.PUBLIC_SERVER_URL_NAME, publicUrl)
        .put(WebGISConstants.IS_HOSTED_SERVER, hosted);
  }
}
