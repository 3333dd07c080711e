/*
 * Talks to a GIS server's REST and admin endpoints over HTTP for portal administration. It obtains
 * a token, reads server, security, site-mode and data-item information, validates data items and
 * licenses, and posts role, portal-property and security-config changes. A caller first gets an
 * AccessInfo from generateToken and passes it to most other methods, which send its token as a
 * request parameter and its referer as a header. Each request follows one pattern: fill a
 * parameter map (and, for all but token generation, a header map), call HttpClient, read the body
 * into a JSONObject, check it with HttpClient.assertResponseSuccess, then wrap or inspect the
 * result. Request keys, paths and fixed values come from one static table filled once at class
 * initialization.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.AdminMessages;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.commons.web.rest.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerClient {
  public static final String GENERATE_TOKEN_URL = "";
  public static final String REST_INFO_URL = "";
  public static final String REST_SELF_URL = "";
  public static final String ADMIN_INFO_URL = "";
  public static final String ADMIN_SITE_MODE_URL = "";
  public static final String PUBLISHING_TOOL_STATUS_URL = "";
  public static final String SECURITY_CONFIG_URL = "";
  public static final String SECURITY_CONFIG_UPDATE_URL = "";
  public static final String CHANGE_SERVER_ROLE = "";
  public static final String FIND_ITEMS_URL = "";
  public static final String VALIDATE_ITEM_URL = "";
  public static final String LICENSES_URL = "";
  public static final String UPDATE_PORTAL_PROPERTIES = "";
  /**
   * The names validateLicense accepts as a match. Arrays.asList gives a fixed-size list, so adding
   * to or removing from it throws UnsupportedOperationException.
   */
  public static final List<String> HOSTING_SERVER_LICENSES;
  
  private static final String RESERVED_TEXT;
  private static final String RESERVED_TEXT_2;
  private static Logger logger;
  /**
   * Decoded request keys, paths and values, looked up by fixed index. Each request method reads
   * its own set of indexes, so reordering entries changes what those requests send.
   */
  private static final String[] stringTable;
  
  /**
   * Runs once when the class is initialized, before any method can run, so no method can see an
   * unfilled stringTable.
   */
  static
  {
    RESERVED_TEXT_2 = decode("");
    RESERVED_TEXT = decode("");
    
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    // Sized to match the 75 encoded entries. The loop writes by index, so adding an entry to
    // encoded without growing this array would throw ArrayIndexOutOfBoundsException during class
    // initialization.
    stringTable = new String[75];
    for (int i = 0; i < encoded.length; i++) {
      stringTable[i] = decode(encoded[i]);
    }
    
    HOSTING_SERVER_LICENSES = Arrays.asList(new String[] { decode(""), decode("") });
    logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
  }
  
  // Strings are stored XOR-encoded with a repeating five-value key and decoded once at class load.
  private static String decode(String encoded)
  {
    // toCharArray returns a new array, so the argument string itself is left unchanged.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key is picked by position modulo 5. For example, index 7 gives 7 % 5 = 2 and uses 103,
      // index 6 gives 1 and uses 18, and index 10 wraps back to case 0.
      switch (i % 5) {
        case 0:
          key = 4;
          break;
        case 1:
          key = 18;
          break;
        case 2:
          key = 103;
          break;
        case 3:
          key = 41;
          break;
        default:
          key = 125;
          break;
      }
      // XOR is its own inverse, so applying decode to its own output gives back the input. All
      // five keys are below 128, so only the low seven bits of each character can change.
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal decoded strings share one pooled instance.
    return new String(chars).intern();
  }
  
  public AccessInfo generateToken(String serverUrl, String username, String password) throws Exception
  {
    // Uses a 60-minute lifetime. Call the four-argument overload for a different lifetime.
    return generateToken(serverUrl, username, password, 60L);
  }
  
  public AccessInfo generateToken(String serverUrl, String username, String password, long tokenExpirationTimeInMin)
    throws Exception
  {
    // Credentials, the default referer and the lifetime go in as form parameters. The lifetime is
    // sent as its decimal string, so 60L becomes "60".
    Map<String, String> parameters = new HashMap();
    parameters.put(stringTable[61], username);
    parameters.put(stringTable[64], password);
    parameters.put(stringTable[67], DefaultReferer.value);
    parameters.put(stringTable[63], String.valueOf(tokenExpirationTimeInMin));
    parameters.put("", stringTable[66]);
    
    String tokenUrl = ensureTrailingSlash(serverUrl) + stringTable[65];
    try
    {
      // No header map is passed, so the token request carries the referer only as a parameter.
      InputStream is = HttpClient.post(tokenUrl, parameters, null);
      
      String resStr = StreamUtil.readStringFromStream(is);
      JSONObject resObj = new JSONObject(resStr);
      
      // A 401 error in the body becomes a BadRequestException carrying the server message followed
      // by its details. This lets bad credentials be reported apart from other failures.
      HttpException httpException = HttpClient.getHttpException(resObj);
      if ((httpException != null) && (httpException.getErrorCode() == 401))
      {
        List<String> messages = new ArrayList();
        messages.add(httpException.getMessage());
        messages.addAll(httpException.getDetails());
        throw new BadRequestException(AdminMessages.SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS.message(), httpException.getCause(), messages.toArray(new String[messages.size()]));
      }
      
      // Any other error in the body is raised here. Only a passing body yields an AccessInfo, and
      // its referer matches the one sent, which later requests put in their referer header.
      HttpClient.assertResponseSuccess(resObj, tokenUrl);
      return new AccessInfo().setReferer(DefaultReferer.value).setToken(resObj.getString(stringTable[62]));
    }
    catch (HttpException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new Exception(AdminMessages.FAILED_GENERATE_TOKEN_FOR_SERVER.getMessage(new String[] {serverUrl, username, e.getLocalizedMessage() }), e);
    }
  }
  
  /**
   * Reads the server's self resource with the caller's token and referer, and returns the whole
   * checked response re-serialized into a ServerRestSelfJson.
   */
  public ServerRestSelfJson getServerRestSelf(String serverUrl, AccessInfo accessInfo)
    throws Exception
  {
    // Declared outside try so the finally block can close whatever stream was opened.
    InputStream is = null;
    try
    {
      String url = ensureTrailingSlash(serverUrl) + stringTable[60];
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[57], accessInfo.getToken());
      parameters.put("", stringTable[59]);
      
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[58], accessInfo.getReferer());
      
      is = HttpClient.get(url, parameters, headers);
      // A null stream from HttpClient becomes an exception naming the URL, instead of a
      // NullPointerException while reading.
      if (is == null)
      {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new String[] {url }));
      }
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      // An error reply throws here before wrapping, so it is never returned as a valid result.
      HttpClient.assertResponseSuccess(json, url);
      
      return new ServerRestSelfJson(json.toString());
    }
    finally
    {
      // Closing in finally releases the stream on success and on every exception. An IOException
      // from close is ignored, so it cannot replace the result or the original exception.
      if (is != null) {
        try
        {
          is.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /**
   * Same read pattern as getServerRestSelf, run against the security-configuration path and
   * wrapped as ServerSecurityConfigJson.
   */
  public ServerSecurityConfigJson getSecurityConfig(String serverUrl, AccessInfo accessInfo)
    throws Exception
  {
    InputStream is = null;
    try
    {
      String url = ensureTrailingSlash(serverUrl) + stringTable[73];
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[74], accessInfo.getToken());
      parameters.put("", stringTable[72]);
      
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[71], accessInfo.getReferer());
      
      is = HttpClient.get(url, parameters, headers);
      if (is == null)
      {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new String[] {url }));
      }
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      
      return new ServerSecurityConfigJson(json.toString());
    }
    finally
    {
      if (is != null) {
        try
        {
          is.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /**
   * Sends no token, only the default referer header, so it can be called before any AccessInfo
   * exists.
   */
  public ServerRestInfoJson getServerRestInfo(String serviceUrl)
    throws Exception
  {
    InputStream is = null;
    try
    {
      String url = ensureTrailingSlash(serviceUrl) + stringTable[68];
      Map<String, String> parameters = new HashMap();
      parameters.put("", stringTable[70]);
      
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[69], DefaultReferer.value);
      
      is = HttpClient.get(url, parameters, headers);
      if (is == null)
      {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new String[] {url }));
      }
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      
      return new ServerRestInfoJson(json.toString());
    }
    finally
    {
      if (is != null) {
        try
        {
          is.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /**
   * Same authenticated read pattern, using the admin URL as the base and wrapping the reply as
   * ServerAdminInfoJson.
   */
  public ServerAdminInfoJson getServerAdminInfo(String adminUrl, AccessInfo accessInfo)
    throws Exception
  {
    InputStream is = null;
    try
    {
      String url = ensureTrailingSlash(adminUrl) + stringTable[43];
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[45], accessInfo.getToken());
      parameters.put("", stringTable[42]);
      
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[44], accessInfo.getReferer());
      
      is = HttpClient.get(url, parameters, headers);
      if (is == null)
      {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new String[] {url }));
      }
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      
      return new ServerAdminInfoJson(json.toString());
    }
    finally
    {
      if (is != null) {
        try
        {
          is.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /**
   * Narrows getDataItems with one fixed filter parameter. getEgdbManagedDataItem and the two
   * lookups after it search this result.
   */
  public List<ServerDataItemJson> getManagedDataItems(String adminUrl, AccessInfo accessInfo)
    throws Exception
  {
    Map<String, String> filter = new HashMap();
    filter.put(stringTable[31], stringTable[30]);
    return getDataItems(adminUrl, accessInfo, filter);
  }
  
  /**
   * The folder, cloud-store and raster-store variants each send one filter whose value is the
   * item-type enum's string form.
   */
  public List<ServerDataItemJson> getFolderTypeDataItems(String adminUrl, AccessInfo accessInfo)
    throws Exception
  {
    Map<String, String> filter = new HashMap();
    filter.put(stringTable[55], ServerDataItemJson.ItemType.folder.toString());
    return getDataItems(adminUrl, accessInfo, filter);
  }
  
  public List<ServerDataItemJson> getCloudStoreTypeDataItems(String adminUrl, AccessInfo accessInfo)
    throws Exception
  {
    Map<String, String> filter = new HashMap();
    filter.put(stringTable[41], ServerDataItemJson.ItemType.cloudStore.toString());
    return getDataItems(adminUrl, accessInfo, filter);
  }
  
  public List<ServerDataItemJson> getRasterStoreTypeDataItems(String adminUrl, AccessInfo accessInfo)
    throws Exception
  {
    Map<String, String> filter = new HashMap();
    filter.put(stringTable[35], ServerDataItemJson.ItemType.rasterStore.toString());
    return getDataItems(adminUrl, accessInfo, filter);
  }
  
  /**
   * Filter entries are merged after the token, so a filter key equal to the token key would
   * replace the token. A null filter sends no filter entries.
   */
  public List<ServerDataItemJson> getDataItems(String adminUrl, AccessInfo accessInfo, Map<String, String> filter)
    throws Exception
  {
    InputStream is = null;
    try {
      String url = ensureTrailingSlash(adminUrl) + stringTable[16];
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[12], accessInfo.getToken());
      if (filter != null) {
        parameters.putAll(filter);
      }
      parameters.put("", stringTable[14]);
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[13], accessInfo.getReferer());
      
      is = HttpClient.get(url, parameters, headers);
      if (is == null) throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new String[] { url }));
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      // The loop count comes from this array. Each element is read by index from the response and
      // re-serialized into its own ServerDataItemJson, keeping response order. An empty array
      // gives an empty list.
      JSONArray dataItemsArray = json.getJSONArray(stringTable[11]);
      List<ServerDataItemJson> dataItems = new ArrayList();
      for (int i = 0; i < dataItemsArray.length(); i++) {
        JSONObject dataItemObj = json.getJSONArray(stringTable[15]).getJSONObject(i);
        dataItems.add(new ServerDataItemJson(dataItemObj.toString()));
      }
      return dataItems;
    }
    finally {
      if (is != null) try {
          is.close();
        }
        catch (IOException e) {}
    }
  }
  
  /**
   * Returns the first managed item whose type is egdb, whatever its provider, or null when none
   * matches. Each call fetches the list from the server again.
   */
  public ServerDataItemJson getEgdbManagedDataItem(String adminUrl, AccessInfo accessInfo)
    throws Exception
  {
    for (ServerDataItemJson dataItem : getManagedDataItems(adminUrl, accessInfo)) {
      if (dataItem.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) {
        return dataItem;
      }
    }
    return null;
  }
  
  /**
   * Like getEgdbManagedDataItem, but the provider must also equal a fixed table value, so an egdb
   * item from another provider is skipped.
   */
  public ServerDataItemJson getArcGISDataStoreManagedDataItem(String adminUrl, AccessInfo accessInfo)
    throws Exception
  {
    for (ServerDataItemJson dataItem : getManagedDataItems(adminUrl, accessInfo)) {
      if ((dataItem.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) && 
        (dataItem.getProvider().equals(stringTable[56]))) {
        return dataItem;
      }
    }
    return null;
  }
  
  /**
   * Needs all three tests to pass: nosql type, a fixed provider, and a spatiotemporal store
   * feature in the item's info. The && chain stops at the first failing test.
   */
  public ServerDataItemJson getSpatiotemporalBigDataStoreManagedDataItem(String adminUrl, AccessInfo accessInfo)
    throws Exception
  {
    for (ServerDataItemJson dataItem : getManagedDataItems(adminUrl, accessInfo)) {
      if ((dataItem.getType().equals(ServerDataItemJson.ItemType.nosql.toString())) && 
        (dataItem.getProvider().equals(stringTable[46])) && 
        (dataItem.getInfo().getDsFeature().equals(ServerDataItemJson.DataItemStoreTypes.spatioTemporal.toString()))) {
        return dataItem;
      }
    }
    return null;
  }
  
  /**
   * Shares fetchJson with getPublishingToolStatus. Only the path appended to the admin URL
   * differs.
   */
  public ServerSiteModeJson getSiteMode(String adminUrl, AccessInfo accessInfo) throws Exception
  {
    String url = ensureTrailingSlash(adminUrl) + stringTable[54];
    return new ServerSiteModeJson(fetchJson(url, accessInfo).toString());
  }
  
  public ServiceStatus getPublishingToolStatus(String adminUrl, AccessInfo accessInfo) throws Exception
  {
    String url = ensureTrailingSlash(adminUrl) + stringTable[53];
    return new ServiceStatus(fetchJson(url, accessInfo).toString());
  }
  
  /**
   * A generic authenticated GET that returns the raw checked JSON for callers to wrap. Unlike the
   * other readers, it takes the full URL already built.
   */
  private JSONObject fetchJson(String url, AccessInfo accessInfo) throws Exception
  {
    InputStream is = null;
    try {
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[0], accessInfo.getToken());
      parameters.put("", stringTable[1]);
      
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[2], accessInfo.getReferer());
      
      is = HttpClient.get(url, parameters, headers);
      if (is == null) throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new String[] { url }));
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      
      return json;
    }
    finally {
      if (is != null) try {
          is.close();
        }
        catch (IOException e) {}
    }
  }
  
  /**
   * Posts the item's JSON string for validation by the server. It returns true only when the
   * checked reply has a fixed key and a fixed field equals a fixed value. Any other successful
   * reply gives false, while error replies throw from assertResponseSuccess.
   */
  public boolean validateDataItem(String adminUrl, AccessInfo accessInfo, ServerDataItemJson dataItem) throws Exception {
    InputStream is = null;
    try {
      String url = ensureTrailingSlash(adminUrl) + stringTable[6];
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[10], accessInfo.getToken());
      parameters.put(stringTable[4], dataItem.toString());
      parameters.put("", stringTable[5]);
      
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[8], accessInfo.getReferer());
      
      is = HttpClient.post(url, parameters, headers);
      if (is == null) throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new String[] { url }));
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      if ((json.has(stringTable[7])) && 
        (json.get(stringTable[3]).equals(stringTable[9]))) return true;
      return false;
    }
    finally {
      if (is != null) try {
          is.close();
        }
        catch (IOException e) {}
    }
  }
  
  /**
   * Returns true as soon as one license entry's name is in HOSTING_SERVER_LICENSES, and false when
   * no entry matches.
   */
  public boolean validateLicense(String adminUrl, AccessInfo accessInfo) throws Exception
  {
    InputStream is = null;
    try {
      String url = ensureTrailingSlash(adminUrl) + stringTable[22];
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[21], accessInfo.getToken());
      parameters.put("", stringTable[23]);
      
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[17], accessInfo.getReferer());
      
      is = HttpClient.post(url, parameters, headers);
      if (is == null) throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new String[] { url }));
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      // A reply without this key skips the search and returns false.
      if (json.has(stringTable[18]))
      {
        JSONArray licenses = json.getJSONArray(stringTable[24]);
        // A null or empty array also leads straight to false.
        if ((licenses != null) && (licenses.length() > 0)) {
          for (int i = 0; i < licenses.length(); i++)
          {
            // Entries that are not objects, or that lack the checked key, are skipped rather than
            // failing the whole check.
            JSONObject licenseJsonObj = licenses.optJSONObject(i);
            if ((licenseJsonObj != null) && (licenseJsonObj.has(stringTable[19])))
            {
              String licenseName = licenseJsonObj.getString(stringTable[20]);
              // The first match wins, and later entries are not examined.
              if (HOSTING_SERVER_LICENSES.contains(licenseName)) {
                return true;
              }
            }
          }
        }
      }
      
      return false;
    }
    finally
    {
      if (is != null) try {
          is.close();
        }
        catch (IOException e) {}
    }
  }
  
  /**
   * Posts only the token and a fixed parameter to the URL exactly as given, with no path appended,
   * so the caller must supply the full operation URL.
   */
  public JSONObject urlPostToServer(String url, AccessInfo accessInfo) throws Exception
  {
    InputStream is = null;
    try {
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[32], accessInfo.getToken());
      parameters.put("", stringTable[33]);
      
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[34], accessInfo.getReferer());
      
      is = HttpClient.post(url, parameters, headers);
      if (is == null) throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new String[] { url }));
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      
      return json;
    }
    finally
    {
      if (is != null) try {
          is.close();
        }
        catch (IOException e) {}
    }
  }
  
  /**
   * The role is sent by its toString form. serverFunction is optional and left out of the request
   * when null. Returns the checked response.
   */
  public JSONObject changeServerRole(ServerRole serverRole, String serverFunction, String serverUrl, AccessInfo accessInfo)
    throws Exception
  {
    InputStream is = null;
    try
    {
      String url = ensureTrailingSlash(serverUrl) + stringTable[48];
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[50], accessInfo.getToken());
      parameters.put("", stringTable[49]);
      parameters.put(stringTable[52], serverRole.toString());
      if (serverFunction != null) {
        parameters.put(stringTable[47], serverFunction);
      }
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[51], accessInfo.getReferer());
      
      is = HttpClient.post(url, parameters, headers);
      if (is == null) throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new String[] { url }));
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      
      return json;
    }
    finally
    {
      if (is != null) try {
          is.close();
        }
        catch (IOException e) {}
    }
  }
  
  /**
   * The properties are sent as a serialized JSON string. When they are null, the request still
   * goes out with only the token and the fixed parameter.
   */
  public JSONObject updatePortalProperties(String serverUrl, AccessInfo accessInfo, JSONObject portalPropsToUpdate)
    throws Exception
  {
    InputStream is = null;
    try
    {
      String url = ensureTrailingSlash(serverUrl) + stringTable[29];
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[27], accessInfo.getToken());
      parameters.put("", stringTable[25]);
      if (portalPropsToUpdate != null) {
        parameters.put(stringTable[26], portalPropsToUpdate.toString());
      }
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[28], accessInfo.getReferer());
      
      is = HttpClient.post(url, parameters, headers);
      if (is == null) throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new String[] { url }));
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      
      return json;
    }
    finally
    {
      if (is != null) try {
          is.close();
        }
        catch (IOException e) {}
    }
  }
  
  /**
   * The config string is sent as given, without being parsed locally, and is left out when null.
   * The checked server reply is returned to the caller.
   */
  public JSONObject updateSecurityConfig(String serverUrl, AccessInfo accessInfo, String securityConfigJsonStr)
    throws Exception
  {
    InputStream is = null;
    try
    {
      String url = ensureTrailingSlash(serverUrl) + stringTable[38];
      Map<String, String> parameters = new HashMap();
      parameters.put(stringTable[36], accessInfo.getToken());
      parameters.put("", stringTable[39]);
      if (securityConfigJsonStr != null) {
        parameters.put(stringTable[40], securityConfigJsonStr);
      }
      Map<String, String> headers = new HashMap();
      headers.put(stringTable[37], accessInfo.getReferer());
      
      is = HttpClient.post(url, parameters, headers);
      if (is == null) throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new String[] { url }));
      String jsonStr = StreamUtil.readStringFromStream(is);
      JSONObject json = new JSONObject(jsonStr);
      HttpClient.assertResponseSuccess(json, url);
      
      return json;
    }
    finally
    {
      if (is != null) try {
          is.close();
        }
        catch (IOException e) {}
    }
  }
  
  private static String ensureTrailingSlash(String url)
  {
    return url + (url.endsWith("") ? "" : "");
  }
}
