/*
 * The constructor reads one component's JSON into the shared fields and passes the trimmed admin
 * URL to HttpUtil.allow. Export and import both post the backup location and a freshly issued
 * token to the admin URL plus the path the subclass supplies. Tokens come from generateToken,
 * which posts the stored credentials to the subclass's tokenUrl. updateAdminUrl repeats the trim
 * and the allow call, so later posts use the new URL.
 */
package com.esri.arcgis.webgis.product;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.util.HttpUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Shared state and REST calls of Portal, Server and DataStore. */
abstract class BaseComponent implements WebGISComponent {

  protected String adminUrl;
  protected String publicUrl;
  protected String adminUser;
  protected String password;
  protected String backupLocation;
  protected BackupRestoreMode mode;
  protected long baseBackupTimeStamp;

  BaseComponent(JSONObject json) {
    // optString yields "" for a missing key. Trimming the trailing slash keeps admin URL plus path
    // from producing "//".
    this.adminUrl = trimSlash(json.optString(WebGISConstants.WEBGIS_ADMINURL));
    this.adminUser = json.optString(WebGISConstants.PORTAL_USENAME);
    this.password = json.optString(WebGISConstants.PORTAL_PASSWORD);
    this.backupLocation = json.optString(WebGISConstants.WEBGIS_LOCATION);
    // A missing mode gives "" and therefore BACKUP. An unknown word throws WebGISException out of
    // this constructor.
    this.mode = BackupRestoreMode.fromString(json.optString(WebGISConstants.WEBGIS_BACKUP_RESTORE_MODE));
    // A missing or non-numeric timestamp becomes 0.
    this.baseBackupTimeStamp = json.optLong(WebGISConstants.WEBGIS_TIMESTAMP, 0L);
    HttpUtil.allow(adminUrl);
  }

  static String trimSlash(String url) {
    String u = url == null ? "" : url.trim();
    while (u.endsWith("/")) {
      u = u.substring(0, u.length() - 1);
    }
    return u;
  }

  /** URL that issues tokens for this component. */
  protected abstract String tokenUrl();

  /** Admin path (below the admin URL) of the export operation. */
  protected abstract String exportPath();

  /** Admin path (below the admin URL) of the import operation. */
  protected abstract String importPath();

  @Override
  public JSONObject exportSite() throws Exception {
    return runSiteOperation(exportPath());
  }

  @Override
  public JSONObject importSite() throws Exception {
    return runSiteOperation(importPath());
  }

  private JSONObject runSiteOperation(String path) throws Exception {
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("location", backupLocation);
    // Every export or import asks for a new token first, so a failed token request stops the
    // operation before it is posted.
    params.put("token", generateToken(WebGISConstants.CURRENT_VERSION));
    JSONObject result = HttpUtil.post(adminUrl + path, params);
    // The answer is tagged with the admin URL it came from.
    result.put(WebGISConstants.WEBGIS_ADMINURL, adminUrl);
    return result;
  }

  @Override
  public String generateToken(String tokenVersion) throws Exception {
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("username", adminUser);
    params.put("password", password);
    params.put("client", "requestip");
    params.put("expiration", "60");
    JSONObject answer = HttpUtil.post(tokenUrl(), params);
    String token = answer.optString("token");
    // An answer without a token key gives "", so an error reply becomes a WebGISException naming
    // the token URL.
    if (token.isEmpty()) {
      throw new WebGISException("No token returned by " + tokenUrl());
    }
    return token;
  }

  @Override
  public long getBaseBackupTimeStamp() throws Exception {
    return baseBackupTimeStamp;
  }

  @Override
  public long getBaseBackupTimeStamp(WebGISRequestType requestType) throws Exception {
    // Returns the same stored value for every request type.
    return baseBackupTimeStamp;
  }

  @Override
  public BackupRestoreMode getBackupRestoreMode() {
    return mode;
  }

  @Override
  public String getBackupLocation() {
    return backupLocation;
  }

  @Override
  public String getAdminUrl() {
    return adminUrl;
  }

  @Override
  public String getPublicUrl() {
    return publicUrl;
  }

  @Override
  public String getAdminUser() {
    return adminUser;
  }

  @Override
  public String getPassword() {
    return password;
  }

  /** Component JSON without the password (it must not end up in backups). */
  @Override
  public JSONObject toJSON() throws Exception {
    // The mode is stored by name, so fromString reads it back to the same constant.
    JSONObject json = new JSONObject();
    json.put(WebGISConstants.WEBGIS_ADMINURL, adminUrl);
    json.put(WebGISConstants.PORTAL_USENAME, adminUser);
    json.put(WebGISConstants.WEBGIS_LOCATION, backupLocation);
    json.put(WebGISConstants.WEBGIS_BACKUP_RESTORE_MODE, mode.name());
    json.put(WebGISConstants.WEBGIS_TIMESTAMP, baseBackupTimeStamp);
    return json;
  }

  @Override
  public WebGISComponent updateAdminUrl(String newAdminUrl) {
    this.adminUrl = trimSlash(newAdminUrl);
    HttpUtil.allow(this.adminUrl);
    return this;
  }

  @Override
  public WebGISComponent updateBackupLocation(String newPath) {
    // Unlike the admin URL, the new path is stored without trimming or checks.
    this.backupLocation = newPath;
    return this;
  }

  @Override
  public String toString() {
    // getProductName is left to the subclass.
    return getProductName() + " (" + adminUrl + ")";
  }
}
