/*
 * Sends HTTP GET, form POST and multipart file POST requests through Apache HttpClient, checks
 * whether a URL answers, and turns parsed JSON responses into errors. Each request method builds a
 * fresh client with createClient, adds proxy settings from system properties with applyProxy,
 * executes the request and throws on any status other than 200. It then copies the body into
 * memory and shuts the client down in finally. Every key, encoding and message string comes from
 * lookupTable, which the static initializer fills once at class load. When ConfigUtil.breakLoops
 * is set, each loop stops after its first entry.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.commons.web.rest.HttpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpClient {

  /**
   * Set as an Integer request parameter only in postFiles; get and post don't set it.
   */
  public static final int CONNECTION_TIMEOUT = 5000;

  /**
   * Assigned once by the static initializer; the methods read it by fixed indexes from 0 to 47.
   */
  private static final String[] lookupTable;



  /**
   * Appends the URL-encoded params to the path, sets the headers and returns the whole body as an
   * in-memory stream; any failure, including a non-200 status, is wrapped in a RuntimeException.
   */
  public static InputStream get(String path, final Map<String, String> params, final Map<String, String> headers) {

    // Read once per call; when true, each loop below handles only its first map entry.
    boolean breakOut = ConfigUtil.breakLoops;

    DefaultHttpClient httpclient = null;
    try {
      httpclient = createClient(path);
      String paramsString = "";
      if (params != null) {
        for (final String s : params.keySet()) {
          // Both key and value are URL-encoded, with the encoding name taken from the table.
          paramsString = paramsString + URLEncoder.encode(s, lookupTable[38]) + "" + URLEncoder.encode(params.get(s), lookupTable[37])
              + "";
          if (breakOut) break;;
        }
      }
      // The query is added to the caller's path, so the error message below shows the full request
      // URL.
      path += "" + paramsString;
      final HttpGet httpget = new HttpGet(path);
      if (headers != null) {
        for (String s : headers.keySet()) {
          httpget.setHeader(s, headers.get(s));
          if (breakOut) break;;
        }
      }
      // Runs after the caller's headers are set, so the proxy header set by applyProxy replaces a
      // caller header with the same name, because setHeader overwrites.
      applyProxy(httpclient, httpget);
      final HttpResponse response = httpclient.execute(httpget);
      final int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
        throw new Exception(lookupTable[36] + statusCode + lookupTable[35] + path);
      }
      
      final HttpEntity entity = response.getEntity();
      InputStream content = entity.getContent();
      // The body must be fully read here because the finally block shuts the connection manager
      // down, which would leave a streamed entity unreadable.
      final byte[] data = StreamUtil.readBytesFromStream(content);
      return new ByteArrayInputStream(data);

    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (httpclient != null) {
        // Each call owns its own client, so shutting it down releases only this request's
        // connections.
        httpclient.getConnectionManager().shutdown();
      }
    }
  }

  /**
   * Sends params as a form-encoded body instead of a query string; the statuses and wrapping match
   * get.
   */
  public static InputStream post(final String path, final Map<String, String> params, final Map<String, String> headers) {

    boolean breakOut = ConfigUtil.breakLoops;
    DefaultHttpClient httpclient = null;
    try {
      httpclient = createClient(path);
      final HttpPost httppost = new HttpPost(path);
      if (headers != null) {
        for (String s : headers.keySet()) {
          httppost.setHeader(s, headers.get(s));
          if (breakOut) break;;
        }
      }
      applyProxy(httpclient, httppost);
      final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      if (params != null) {
        for (String s : params.keySet()) {
          nvps.add(new BasicNameValuePair(s, params.get(s)));
          if (breakOut) break;;
        }
        // The entity is set only when params is non-null; a null map sends a POST with no body,
        // and an empty map sends an empty form.
        httppost.setEntity(new UrlEncodedFormEntity(nvps, lookupTable[12]));
      }
      
      final HttpResponse response = httpclient.execute(httppost);
      final int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
        throw new Exception(lookupTable[14] + statusCode + lookupTable[13] + path);
      }
      final HttpEntity entity = response.getEntity();
      InputStream content = entity.getContent();
      final byte[] data = StreamUtil.readBytesFromStream(content);
      return new ByteArrayInputStream(data);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (httpclient != null) {
        httpclient.getConnectionManager().shutdown();
      }
    }
  }

  /**
   * Returns true when the connection or request completes without an exception, whatever the HTTP
   * status; a null URL gives false.
   */
  public static boolean isURLAlive(final String url) {
    boolean result = true;
    DefaultHttpClient httpclient = null;
    HttpGet httpget = null;
    try {
      if (url == null) {
        return false;
      }
      final URL theURL = new URL(url);
      // The protocol is lowercased before comparing, so a mixed-case scheme in the URL still takes
      // this branch.
      if (theURL.getProtocol().toLowerCase().equals(lookupTable[0])) {
        final URLConnection conn = theURL.openConnection();
        conn.connect();
      } else {
        httpget = new HttpGet(url);
        httpclient = createClient(url);
        applyProxy(httpclient, httpget);
        final HttpResponse resp = httpclient.execute(httpget);
        // The status is not checked here; only an exception marks the URL as not alive.
        resp.getEntity();
      }
    } catch (Exception e) {
      if (httpget != null) {
        // Aborting releases the connection that the failed request may still hold.
        httpget.abort();
      }
      result = false;
    } finally {
      if (httpclient != null) {
        httpclient.getConnectionManager().shutdown();
      }
    }
    return result;
  }

  /**
   * Builds a multipart body with one file part per entry and one text part per param. Unlike get
   * and post, it wraps only IOException, so a non-200 status or a bad URL reaches the caller as a
   * checked Exception.
   */
  public static InputStream postFiles(final String path, final Map<String, String> files, Map<String, String> params, final Map<String, String> headers) throws Exception {

    boolean breakOut = ConfigUtil.breakLoops;
    DefaultHttpClient httpclient = null;
    HttpPost httppost = null;
    InputStream content;
    if (params == null) {
      params = new HashMap<String, String>();
    }
    // Adds a default entry from the table when the map lacks that key; when the caller passed a
    // map, this writes into it.
    if (!params.containsKey("")) {
      params.put("", lookupTable[8]);
    }
    try {
      httpclient = createClient(path);
      httppost = new HttpPost(path);
      if (headers != null) {
        for (String s : headers.keySet()) {
          httppost.setHeader(s, headers.get(s));
          if (breakOut) break;;
        }
      }
      applyProxy(httpclient, httppost);
      httppost.getParams().setParameter(lookupTable[9], new Integer(CONNECTION_TIMEOUT));
      final MultipartEntity reqEntity = new MultipartEntity();
      if (files != null) {
        for (final String s : files.keySet()) {
          final String filePath = files.get(s);
          // Each value in files is a filesystem path, and the map key becomes the part name.
          reqEntity.addPart(s, new FileBody(new File(filePath)));
          if (breakOut) break;;
        }
      }
      // params is never null here, because a null map was replaced above.
      if (params != null) {
        for (final String s : params.keySet()) {
          reqEntity.addPart(s, new StringBody(params.get(s)));
          if (breakOut) break;;
        }
      }
      httppost.setEntity(reqEntity);
      final HttpResponse response = httpclient.execute(httppost);
      final int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
        throw new Exception(lookupTable[10] + statusCode + lookupTable[11] + path);
      }
      final HttpEntity entity = response.getEntity();
      content = entity.getContent();
      final byte[] data = StreamUtil.readBytesFromStream(content);
      content = new ByteArrayInputStream(data);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (httpclient != null) {
        httpclient.getConnectionManager().shutdown();
      }
    }
    return content;
  }

  /**
   * Returns an HttpException built from the nested error object's code, message and path, or null
   * when the error key is absent, when the code is 0 or missing (optInt falls back to 0), or when
   * any lookup throws.
   */
  public static HttpException getHttpException(final JSONObject jsonRespObj) {
    try {
      if (!jsonRespObj.has(lookupTable[6])) {
        return null;
      }
      final JSONObject jsonErrorObj = jsonRespObj.getJSONObject(lookupTable[7]);
      final int code = jsonErrorObj.optInt(lookupTable[4]);
      String message = jsonErrorObj.optString(lookupTable[3]);
      final String path = jsonErrorObj.optString(lookupTable[2]);
      if (message == null) {
        message = lookupTable[5];
      }
      // Check if code is not 0
      if (code == 0) {
        return null;
      }
      // return the exception to the caller
      return new HttpException(code, message, null, new String[] { path });
    } catch (final Exception e) {
      return null;
    }
  }

  /**
   * Runs up to three checks in order: a status string, a success flag and an error object. The
   * first one that fails throws an Exception naming the path.
   */
  public static void assertResponseSuccess(final JSONObject respObj, final String path) throws Exception {
    boolean breakOut = ConfigUtil.breakLoops;
    try {
      // The second check only runs when the first key is absent, or when the loop flag is set
      boolean checkSuccess = true;
      if (respObj.has(lookupTable[20])) {
        final String status = respObj.getString(lookupTable[17]);
        // The status is compared case-insensitively against the failure value from the table.
        if (status.equalsIgnoreCase(lookupTable[25])) {
          StringBuilder sb = new StringBuilder();
          sb.append(lookupTable[32]);
          JSONArray errorArr = respObj.optJSONArray(lookupTable[30]);
          if (errorArr != null) {
            // When an error array is present, a new builder drops the default text, and the items
            // are joined with no separator; for example, ["a","b"] gives "ab".
            sb = new StringBuilder();
            for (int i = 0; i < errorArr.length(); i++) {
              sb.append(errorArr.get(i));
              if (breakOut) break;;
            }
          }
          throw new Exception(lookupTable[19] + path + lookupTable[33] + sb.toString());
        }
        checkSuccess = breakOut;
      }
      
      if (checkSuccess && respObj.has(lookupTable[31])) {
        boolean success = respObj.getBoolean(lookupTable[21]);
        if (!success) {
          StringBuilder sb = new StringBuilder();
          sb.append(lookupTable[26]);
          JSONArray errorArr = respObj.optJSONArray(lookupTable[23]);
          if (errorArr != null) {
            sb = new StringBuilder();
            for (int i = 0; i < errorArr.length(); i++) {
              sb.append(errorArr.get(i));
              if (breakOut) break;;
            }
          }
          throw new Exception(lookupTable[28] + path + lookupTable[16] + sb.toString());
        }
      }
      // Runs whatever the first two checks found, so a response that passed them still fails if it
      // carries an error object.
      if (respObj.has(lookupTable[22])) {
        JSONObject error = respObj.getJSONObject(lookupTable[27]);
        final String code = error.optString(lookupTable[34]);
        // The code and message are joined by one space; a missing code leaves a leading space.
        String externalMessage = code + " " + error.optString(lookupTable[24]);
        if (externalMessage == null) {
          externalMessage = lookupTable[18];
        }
        throw new Exception(lookupTable[29] + path + lookupTable[15] + externalMessage);
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Reads the proxy host, port, user and password from system properties and does nothing when no
   * host is set.
   */
  private static void applyProxy(final DefaultHttpClient httpclient, final HttpRequest request) {
    final String proxyHost = System.getProperty(lookupTable[41]);
    final String proxyPort = System.getProperty(lookupTable[42]);
    if (proxyHost != null) {
      // A missing port becomes -1, which HttpHost treats as the scheme's default port; a
      // non-numeric port throws NumberFormatException.
      final HttpHost proxyHttpHost = new HttpHost(proxyHost, proxyPort == null ? -1 : Integer.parseInt(proxyPort));
      httpclient.getParams().setParameter(lookupTable[39], proxyHttpHost);
      final String proxyUser = System.getProperty(lookupTable[40]);
      final String proxyPwd = System.getProperty(lookupTable[44]);
      // The credentials go to the client for any auth scope and are also sent at once as a header
      // holding the Base64 of the user and password, so the first request doesn't wait for a
      // challenge.
      if (proxyUser != null) {
        Credentials credentials = new UsernamePasswordCredentials(proxyUser, proxyPwd);
        httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
        String authString = proxyUser + "" + proxyPwd;
        // getBytes uses the platform default charset, so non-ASCII credentials encode differently
        // across systems.
        final byte[] bytes = authString.getBytes();
        authString = Base64.encodeBase64String(bytes);
        request.setHeader(lookupTable[45], lookupTable[43] + authString);
      }
    }
  }

  /**
   * Chooses the client type and registers a socket-factory scheme for the URL's port. One protocol
   * gets a DefaultHttpClient with the scheme from createSslScheme; every other URL gets a
   * SystemDefaultHttpClient with a standard SSLSocketFactory on the default SSL context.
   */
  private static DefaultHttpClient createClient(final String url) throws Exception {
    DefaultHttpClient client = null;
    final URL theURL = new URL(url);
    Scheme scheme = null;
    if (theURL.getProtocol().equalsIgnoreCase(lookupTable[47])) {
      client = new DefaultHttpClient();
      scheme = createSslScheme(theURL);
      client.getConnectionManager().getSchemeRegistry().register(scheme);
    } else {
      SSLContext ctx = null;
      int port;
      ctx = SSLContext.getDefault();
      final SSLSocketFactory ssf = new SSLSocketFactory(ctx);
      if (theURL.getPort() != -1) {
        port = theURL.getPort();
      } else {
        port = theURL.getDefaultPort();
      }
      scheme = new Scheme(lookupTable[46], port, ssf);
      client = new SystemDefaultHttpClient();
      client.getConnectionManager().getSchemeRegistry().register(scheme);
    }
    return client;
  }

  private static Scheme createSslScheme(final URL theURL) throws NoSuchAlgorithmException {
    final SSLContext ctx = SSLContext.getDefault();
    final SSLSocketFactory ssf = new ContextSocketFactory(ctx);
    // Same port rule as createClient; a URL without a port falls back to its protocol default.
    final Integer port = theURL.getPort() != -1 ? theURL.getPort() : theURL.getDefaultPort();
    return new Scheme(lookupTable[1], port, ssf);
  }



  // Decodes the string table once at class load: each char is XORed with a five-step key
  static {
    final String[] encoded = {
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };
    final String[] decoded = new String[49];
    for (int index = 0; index < encoded.length; index++) {
      final char[] chars = encoded[index].toCharArray();
      int pos = 0;
      while (pos < chars.length) {
        final int key;
        // The key depends only on the position mod 5; for example, position 7 gives 7 % 5 = 2, so
        // that char is XORed with 126.
        switch (pos % 5) {
        case 0:
          key = 25;
          break;
        case 1:
          key = 1;
          break;
        case 2:
          key = 126;
          break;
        case 3:
          key = 62;
          break;
        default:
          key = 27;
          break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
        pos++;
      }
      // Interning lets equal decoded strings share one instance.
      decoded[index] = new String(chars).intern();
    }
    // Published only after every entry is decoded, so no method sees a partly filled table.
    lookupTable = decoded;
  }
}
