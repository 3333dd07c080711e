/*
 * Sets out what a site component provides: its site exported or imported as JSON, its type, backup
 * and connection settings, credentials and tokens, and an updated component when its admin URL or
 * backup location changes.
 */
package com.esri.arcgis.webgis;

import org.json.JSONException;
import org.json.JSONObject;

public interface WebGISComponent {

	public JSONObject exportSite() throws Exception;

	public JSONObject importSite() throws Exception;

	public ComponentType getComponentType();

	public long getBaseBackupTimeStamp() throws Exception;

	public long getBaseBackupTimeStamp(WebGISRequestType requestType) throws Exception;

	public BackupRestoreMode getBackupRestoreMode();

	public String getBackupLocation();

	public String getAdminUrl();
	
	public String getPublicUrl();

	public String getAdminUser();

	public String getPassword();

	JSONObject toJSON() throws JSONException, Exception;

	public String getProductName();

	/**
	 * Callers should keep the returned component, since an implementation may return a new
	 * instance rather than change this one.
	 */
	public WebGISComponent updateAdminUrl(String newAdminUrl);

	public WebGISComponent updateBackupLocation(String newPath);
	
	public String generateToken(String tokenVersion) throws Exception;
}
