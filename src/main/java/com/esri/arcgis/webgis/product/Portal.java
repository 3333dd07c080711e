/*
 * Builds the portal component from its JSON entry. Tokens are requested from the sharing REST
 * endpoint, while export and import use the exportSite and importSite paths under the admin URL.
 */
package com.esri.arcgis.webgis.product;

import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.util.HttpUtil;

import org.json.JSONObject;

/** The portal; its admin URL is the portaladmin endpoint. */
public class Portal extends BaseComponent {

  Portal(JSONObject json) {
    super(json);
    this.publicUrl = trimSlash(json.optString(WebGISConstants.PUBLIC_PORTAL_URL_NAME));
    HttpUtil.allow(publicUrl);
  }

  public static String getJSONName() {
    return ComponentType.PORTAL.getJSONName();
  }

  /** Parses one portal entry; null when it has no admin URL. */
  public static Portal fromJSONString(String portalJson) {
    JSONObject json = new JSONObject(portalJson);
    // An entry without an admin URL gives null instead of a Portal.
    return json.optString(WebGISConstants.WEBGIS_ADMINURL).isEmpty() ? null : new Portal(json);
  }

  @Override
  protected String tokenUrl() {
    String base = publicUrl.isEmpty() ? adminUrl.replaceAll("/portaladmin$", "") : publicUrl;
    return base + "/sharing/rest/generateToken";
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
    return ComponentType.PORTAL;
  }

  @Override
  public String getProductName() {
    return "Portal";
  }

  @Override
  public JSONObject toJSON() throws Exception {
    return super.toJSON().put(WebGISConstants.PUBLIC_PORTAL_URL_NAME, publicUrl);
  }
}
