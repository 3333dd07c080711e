/*
 * Serves the /security/config admin resource: GET handlers render the security configuration and
 * its update and test forms, and POST handlers update the configuration, replace the identity
 * stores, or test candidate stores. Every handler first calls SiteManager.assertSiteConfigured,
 * and most read the stored configuration through the site's SiteSecurityManager, substituting an
 * empty SecurityConfig when none exists. Responses branch on format: HTML callers get pages or 303
 * redirects, other formats get JSON objects or postOnlyRequest markers. URIs, breadcrumb keys and
 * labels, response keys and JSON field names come from the static stringTable, filled by the
 * static initializer before any instance field reads it.
 */
package com.esri.arcgis.portal.admin.rest.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 *
 * Resource that represents the security configuration for this site.
 * Site must be configured before invoking any of these operations.
 * Exposes operation to fetch and update the security configuration
 * and does not allow deletion.
 * 
 */
@Path("/security/config")
public class SecurityConfigResource extends AdminBaseResource {
  
  /**
   * These initializers read stringTable, declared further down; this works because the static
   * initializer has filled the table before any instance is constructed. The four URIs are passed
   * to buildResponse by the handlers.
   */
  private String securityConfigUri = stringTable[7];
  private String updateIdentityStoreUri = stringTable[8];
  private String testIdentityStoreUri = stringTable[9];
  private String updateSecurityConfigUri = stringTable[10];
  
  /**
   * Gets this site's security configuration.
   * 
   * @return Security configuration for this site.
   * @throws URISyntaxException 
   */
  @GET
  public Response getRoot() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
            
    // Add resource breadcrumbs
    buildResourceBreadcrumbs();
    
    // Only URISyntaxException is caught here, so any exception from assertSiteConfigured or
    // getSecurityConfig leaves the method instead of becoming an error response, unlike the POST
    // handlers, which catch Exception.
    try {
      
      // Site has to be configured to proceed
      SiteManager.getInstance().assertSiteConfigured();
      
      SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
      // A missing configuration is replaced by a SecurityConfig with both stores null, so the view
      // always receives a non-null object.
      if(securityConfig == null) {
        securityConfig = new SecurityConfig(null, null);
      }
      jspObject.setObject(securityConfig);
      
      return buildResponse(null, new URI(securityConfigUri), jspObject).build();
      
    } catch (URISyntaxException ex) {
      jspObject.setObject(ex);
      return buildErrorResponse(jspObject).build();
    }
  }
  
    /**
   * Gets the update security config page.
   * 
   * @return
   * @throws URISyntaxException 
   */
  @GET
  @Path("/update")
  public Response getUpdateSecurityConfig() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
            
    // Add resource breadcrumbs
    buildResourceBreadcrumbs();
    
    try {
      
      // Site has to be configured to proceed
      SiteManager.getInstance().assertSiteConfigured();
      
      // HTML callers get the current configuration to fill the form; for any other format the
      // object set is whatever AdminMacros.postOnlyRequest() returns, and no configuration is
      // read.
      if(baseContext.getFormat() == Format.HTML) {
        SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if(securityConfig == null) {
          securityConfig = new SecurityConfig(null, null);
        }
        jspObject.setObject(securityConfig);
      } else {
        jspObject.setObject(AdminMacros.postOnlyRequest());
      }
        
      // Add breadcrumbs for update security config page
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[22] + stringTable[23], stringTable[24]);
      
      return buildResponse(null, new URI(updateSecurityConfigUri), jspObject).build();
    } catch (URISyntaxException ex) {
      jspObject.setObject(ex);
      return buildErrorResponse(jspObject).build();
    }

  }
  
  /**
   * Updates the security configuration for this site.
   * 
   * @param securityConfig Security configuration for this site.
   * @return 
   * @throws URISyntaxException 
   * @throws com.esri.arcgis.portal.admin.core.site.SiteCreationException 
   */
  @POST
  @Path("/update")
  public Response updateSecurityConfig(
          @FormParam("securityConfig") String securityConfig) throws URISyntaxException, SiteCreationException {
    // No resource breadcrumbs are built for this POST. Because the catch below covers Exception,
    // failures in assertSiteConfigured, JSON parsing or the update all become an error response
    // rather than propagating.
    JspObject jspObject = baseContext.getJspObject();
    
    try {

      // Site has to be configured to proceed
      SiteManager.getInstance().assertSiteConfigured();
      
      // Sanitize input
      securityConfig = sanitize(securityConfig);
      // The properties parsed from the request are set on the stored object rather than on a fresh
      // one; a null stored config starts from one with both stores null.
      SecurityConfig securityConfigObj = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
      if(securityConfigObj == null) {
        securityConfigObj = new SecurityConfig(null, null);
      }
      // If parsing the request text throws, the catch below runs before updateSecurityConfig is
      // called, so nothing is saved.
      securityConfigObj.setProperties(new JSONObject(securityConfig));
      
      SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfig(securityConfigObj);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      // The success object gets one extra entry, keyed by a table string, with the integer value
      // 10.
      json.put(stringTable[21], 10);
      jspObject.setObject(json);
      
      // HTML clients receive a 303 See Other redirect to a fixed URI, so the JSON built above is
      // not rendered for them; other formats get it at securityConfigUri.
      if(baseContext.getFormat() == Format.HTML) {
        return Response.seeOther(new URI(stringTable[20])).build();
      } else {
        return buildResponse(null, new URI(securityConfigUri), jspObject).build();
      }
      
    } catch (Exception ex) {
      jspObject.setObject(ex);
      return buildErrorResponse(jspObject).build();
    }
    
  }
  
  /**
   * Gets the update identity store page.
   * 
   * @return
   * @throws URISyntaxException 
   */
  @GET
  @Path("/updateIdentityStore")
  public Response getUpdateIdentityStore() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
            
    // Add resource breadcrumbs
    buildResourceBreadcrumbs();
    
    try {
      
      // Site has to be configured to proceed
      SiteManager.getInstance().assertSiteConfigured();
      
      if(baseContext.getFormat() == Format.HTML) {
        SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if(securityConfig == null) {
          securityConfig = new SecurityConfig(null, null);
        }
        jspObject.setObject(securityConfig);        
      } else {
        jspObject.setObject(AdminMacros.postOnlyRequest());
      }
        
      // Add breadcrumbs for update identity store page
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[16] + stringTable[17], stringTable[15]);
      
      return buildResponse(null, new URI(updateIdentityStoreUri), jspObject).build();
    } catch (URISyntaxException ex) {
      jspObject.setObject(ex);
      return buildErrorResponse(jspObject).build();
    }

  }
  
  /**
   * Updates the identity store configuration for this site.
   * 
   * @param userStoreConfig JSON representation of identity configuration of the user store
   * @param groupStoreConfig JSON representation of identity configuration of the group store
   * @return 
   * @throws URISyntaxException 
   * @throws com.esri.arcgis.portal.admin.core.site.SiteCreationException 
   */
  @POST
  @Path("/updateIdentityStore")
  public Response updateIdentityStore(
          @FormParam("userStoreConfig") String userStoreConfig, 
          @FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException, SiteCreationException {
    
    JspObject jspObject = baseContext.getJspObject();
    
    try {

      // Site has to be configured to proceed
      SiteManager.getInstance().assertSiteConfigured();
      // Sanitize input
      userStoreConfig = normalizeIdentityConfig(userStoreConfig);
      // Both inputs go through normalizeIdentityConfig, which can return an empty string for one
      // particular config; validation and the builtin fallback below then see that value.
      groupStoreConfig = normalizeIdentityConfig(groupStoreConfig);
      
      IdentityStoreConfig userStoreConfigObj = null;
      IdentityStoreConfig groupStoreConfigObj = null;
      SiteSecurityManager manager = SiteManager.getInstance().getSiteSecurityManager();
      
      // Validate identity stores
      manager.validateIdentityConfig(userStoreConfig);
      // If validateIdentityConfig throws for either input, the catch below turns it into an error
      // response and updateIdentityStore is never reached.
      manager.validateIdentityConfig(groupStoreConfig);
               
      // Prepare the data
      // If either config is empty then use builtin store for that
      userStoreConfigObj = userStoreConfig != null && !userStoreConfig.isEmpty() // User store empty?
              ? IdentityStoreConfig.fromJSONString(userStoreConfig)
              : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
      // A null or empty string, including the "" from normalizeIdentityConfig, falls back to a
      // BUILTIN store with null arguments; for example an empty group config beside a filled user
      // config gives a parsed user store and a builtin group store.
      groupStoreConfigObj = groupStoreConfig !=null && !groupStoreConfig.isEmpty() // Group store empty?
              ? IdentityStoreConfig.fromJSONString(groupStoreConfig)
              : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null); 
     
      // Update Identity Store
      manager.updateIdentityStore(userStoreConfigObj, groupStoreConfigObj);
      
      // Prepare response
      JSONObject json = AdminMacros.createOperationSuccessObject();
      // Unlike updateSecurityConfig, the success JSON is attached to jspObject only in the
      // non-HTML branch below.
      json.put(stringTable[18], 10);
      
      if(baseContext.getFormat() == Format.HTML) {
        // HTML clients are redirected with 303 See Other to a fixed URI.
        return Response.seeOther(new URI(stringTable[19])).build();
      } else {
        jspObject.setObject(json);
        return buildResponse(null, new URI(securityConfigUri), jspObject).build();
      }
      
    } catch (Exception ex) {
      jspObject.setObject(ex);
      return buildErrorResponse(jspObject).build();
    }
    
  }
  
  /**
   * Sanitizes an identity store configuration, keeping one nested value
   * out of sanitization and restoring it afterwards.
   */
  private String normalizeIdentityConfig(String config) {
    // Null or empty input skips JSON parsing and goes straight to sanitize.
    if(config==null || config.isEmpty()) {
      return sanitize(config);
    }
    
    // Parsing first lets the method compare the whole config with one table entry and take a
    // nested value out before sanitize sees the text.
    JSONObject configJSON = new JSONObject(config);
    // A config whose serialized form equals that entry is reduced to an empty string, which
    // updateIdentityStore then maps to a builtin store.
    if(configJSON.toString().equals(stringTable[31])) {
      return "";
    }
    
    // The nested value is set aside only when the nested object contains the key; otherwise the
    // whole config is sanitized as it stands below.
    boolean hasKey = configJSON.getJSONObject(stringTable[32]).has(stringTable[33]);
    if(hasKey) {
      // Read before removal and sanitization so that it goes back into the result without passing
      // through sanitize.
      String preservedValue = configJSON.getJSONObject(stringTable[35]).getString(stringTable[28]);
      
      // With the value removed, sanitize works on the rest of the config; the sanitized text is
      // then parsed again so the value can be put back as a JSON field rather than spliced into a
      // string.
      configJSON.getJSONObject(stringTable[30]).remove(stringTable[36]);
      String sanitizedConfigJSON = sanitize(configJSON.toString());
      JSONObject sanitizedJSON = new JSONObject(sanitizedConfigJSON);
      
      // The result is the sanitized config plus the preserved value; every other field reflects
      // what sanitize produced.
      sanitizedJSON.getJSONObject(stringTable[29]).put(stringTable[34], preservedValue);
      
      return sanitizedJSON.toString();
    }
    
    // Configs without the nested key are sanitized whole, the same as the null or empty case.
    return sanitize(config);
  }
    
  /**
   * Gets the test identity store page.
   * 
   * @return
   * @throws URISyntaxException 
   */
  @GET
  @Path("/testIdentityStore")
  public Response getTestIdentityStore() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
            
    // Add resource breadcrumbs
    buildResourceBreadcrumbs();
    
    try {
      
      // Site has to be configured to proceed
      SiteManager.getInstance().assertSiteConfigured();
      
      // Same split as the update pages: HTML shows the stored configuration, other formats get
      // AdminMacros.postOnlyRequest().
      if(baseContext.getFormat() == Format.HTML) {
        SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if(securityConfig == null) {
          securityConfig = new SecurityConfig(null, null);
        }
        jspObject.setObject(securityConfig);        
      } else {
        jspObject.setObject(AdminMacros.postOnlyRequest());
      }
        
      // Add breadcrumbs for test identity store page
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[25] + stringTable[26], stringTable[27]);
      
      return buildResponse(null, new URI(testIdentityStoreUri), jspObject).build();
    } catch (URISyntaxException ex) {
      jspObject.setObject(ex);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  /**
   * Tests the identity store configuration.
   * 
   * @param userStoreConfig
   * @param groupStoreConfig
   * @return
   */
  @POST
  @Path("/testIdentityStore")
  public Response testIdentityStore(
          @FormParam("userStoreConfig") String userStoreConfig, 
          @FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException, SiteCreationException {
    
    // Inputs here go through plain sanitize, not normalizeIdentityConfig, so no nested value is
    // set aside and no config is reduced to an empty string.
    JspObject jspObject = baseContext.getJspObject();
    
    try {
      
      // Site has to be configured to proceed
      SiteManager.getInstance().assertSiteConfigured();
      
      // Sanitize input
      userStoreConfig = sanitize(userStoreConfig);
      groupStoreConfig = sanitize(groupStoreConfig);
               
      // Prepare the data
      IdentityStoreConfig userStoreConfigObj = null;
      IdentityStoreConfig groupStoreConfigObj = null;
      // Unlike updateIdentityStore, an empty input stays null here instead of becoming a builtin
      // store, so the test call receives null for any store not supplied.
      if(userStoreConfig != null && userStoreConfig.length() > 0) {
        userStoreConfigObj = IdentityStoreConfig.fromJSONString(userStoreConfig);
      }
      if(groupStoreConfig != null && groupStoreConfig.length() > 0) {
        groupStoreConfigObj = IdentityStoreConfig.fromJSONString(groupStoreConfig);
      }
      
      // Invoke test on user and group config
      SiteManager.getInstance().getSiteSecurityManager().testIdentityStore(groupStoreConfigObj, userStoreConfigObj);
      
      // Prepare response
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
      
      // For HTML the page is rebuilt in place instead of redirecting: breadcrumbs are added again,
      // and the success object set just above is replaced by a SecurityConfig built from the
      // tested stores, so the form shows the submitted values. Two request attributes taken from
      // table entries are set for the view.
      if(baseContext.getFormat() == Format.HTML) {        
        // Rebuild breadcrumb
        buildResourceBreadcrumbs();
        jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[1] + stringTable[4], stringTable[5]);
        
        // Either store may be null here when its input was empty.
        SecurityConfig securityConfig = new SecurityConfig(userStoreConfigObj, groupStoreConfigObj);
        jspObject.setObject(securityConfig);
        httpServletRequest.setAttribute(stringTable[0], stringTable[6]);
        httpServletRequest.setAttribute(stringTable[3], stringTable[2]);
        
        // Keep user at this page
        return buildResponse(null, new URI(testIdentityStoreUri), jspObject).build();
      } else {
        // Other formats receive the success object at the same test URI.
        return buildResponse(null, new URI(testIdentityStoreUri), jspObject).build();
      }
    } catch (Exception ex) {
      jspObject.setObject(ex);
      return buildErrorResponse(jspObject).build();
    }
    
  }  
  
  /**
   * Builds breadcrumbs for this resource.
   */
  @Override
  public void buildResourceBreadcrumbs() {
    // Add breadcrumbs for resource pages
    baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[14], stringTable[13]);
    // Two entries are added, the parent resource's first and then this resource's, each keyed by
    // the context path plus a table entry; every GET handler and the HTML test response call this.
    baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[12], stringTable[11]); // Add breadcrumbs for this resource
  }
  
  /**
   * Holds 37 entries, indices 0 through 36, all filled by the static block below before any
   * instance exists; the rest of the class reads them by fixed index.
   */
  private static final String[] stringTable = new String[37];
  static {
    // strings aliases stringTable, and each case reassigns it to that same array, so every write
    // lands in stringTable.
    String[] strings = stringTable;
    // Decodes the XOR-encoded string table
    decode:
    {
      // i selects which entry is being produced; s holds the input text for the current entry and
      // is reassigned at the end of each case.
      int i = 0;
      String s = "";
      while (true) {
        char[] chars = s.toCharArray();
        int j = 0;
        int length = chars.length;
        // Zero-length input skips the loop, which matters because the inner loop reads chars[0]
        // before checking bounds.
        if (length > 0) {
          while (true) {
            char c = chars[j];
            char c1;
            // Each char is XORed with one of five key chars chosen by position mod 5, so the key
            // repeats every five chars: positions 0 and 5 use the first key, position 7 uses the
            // third.
            switch(j % 5) {
              case 0:
                c1 = '\u0015';
                break;
              case 1:
                c1 = '<';
                break;
              case 2:
                c1 = 'E';
                break;
              case 3:
                c1 = 'j';
                break;
              default:
                c1 = '\u0017';
                break;
            }
            // XOR with the same key char twice gives back the input, so this step is its own
            // inverse.
            chars[j] = (char) (c ^ c1);
            j++;
            // The loop stops once j passes the last index, length - 1.
            if (length <= j) {
              break;
            }
          }
        }
        // intern returns the pooled instance, so equal entries share one String object.
        s = new String(chars).intern();
        // Each case stores the result at index i and advances i, so the loop produces 37 entries
        // in order; case 36 leaves through the labeled break instead of advancing.
        switch (i) {
          case 0: {
            strings[0] = s;
            i = 1;
            strings = stringTable;
            s = "";
            break;
          }
          case 1: {
            strings[1] = s;
            i = 2;
            strings = stringTable;
            s = "";
            break;
          }
          case 2: {
            strings[2] = s;
            i = 3;
            strings = stringTable;
            s = "";
            break;
          }
          case 3: {
            strings[3] = s;
            i = 4;
            strings = stringTable;
            s = "";
            break;
          }
          case 4: {
            strings[4] = s;
            i = 5;
            strings = stringTable;
            s = "";
            break;
          }
          case 5: {
            strings[5] = s;
            i = 6;
            strings = stringTable;
            s = "";
            break;
          }
          case 6: {
            strings[6] = s;
            i = 7;
            strings = stringTable;
            s = "";
            break;
          }
          case 7: {
            strings[7] = s;
            i = 8;
            strings = stringTable;
            s = "";
            break;
          }
          case 8: {
            strings[8] = s;
            i = 9;
            strings = stringTable;
            s = "";
            break;
          }
          case 9: {
            strings[9] = s;
            i = 10;
            strings = stringTable;
            s = "";
            break;
          }
          case 10: {
            strings[10] = s;
            i = 11;
            strings = stringTable;
            s = "";
            break;
          }
          case 11: {
            strings[11] = s;
            i = 12;
            strings = stringTable;
            s = "";
            break;
          }
          case 12: {
            strings[12] = s;
            i = 13;
            strings = stringTable;
            s = "";
            break;
          }
          case 13: {
            strings[13] = s;
            i = 14;
            strings = stringTable;
            s = "";
            break;
          }
          case 14: {
            strings[14] = s;
            i = 15;
            strings = stringTable;
            s = "";
            break;
          }
          case 15: {
            strings[15] = s;
            i = 16;
            strings = stringTable;
            s = "";
            break;
          }
          case 16: {
            strings[16] = s;
            i = 17;
            strings = stringTable;
            s = "";
            break;
          }
          case 17: {
            strings[17] = s;
            i = 18;
            strings = stringTable;
            s = "";
            break;
          }
          case 18: {
            strings[18] = s;
            i = 19;
            strings = stringTable;
            s = "";
            break;
          }
          case 19: {
            strings[19] = s;
            i = 20;
            strings = stringTable;
            s = "";
            break;
          }
          case 20: {
            strings[20] = s;
            i = 21;
            strings = stringTable;
            s = "";
            break;
          }
          case 21: {
            strings[21] = s;
            i = 22;
            strings = stringTable;
            s = "";
            break;
          }
          case 22: {
            strings[22] = s;
            i = 23;
            strings = stringTable;
            s = "";
            break;
          }
          case 23: {
            strings[23] = s;
            i = 24;
            strings = stringTable;
            s = "";
            break;
          }
          case 24: {
            strings[24] = s;
            i = 25;
            strings = stringTable;
            s = "";
            break;
          }
          case 25: {
            strings[25] = s;
            i = 26;
            strings = stringTable;
            s = "";
            break;
          }
          case 26: {
            strings[26] = s;
            i = 27;
            strings = stringTable;
            s = "";
            break;
          }
          case 27: {
            strings[27] = s;
            i = 28;
            strings = stringTable;
            s = "";
            break;
          }
          case 28: {
            strings[28] = s;
            i = 29;
            strings = stringTable;
            s = "";
            break;
          }
          case 29: {
            strings[29] = s;
            i = 30;
            strings = stringTable;
            s = "";
            break;
          }
          case 30: {
            strings[30] = s;
            i = 31;
            strings = stringTable;
            s = "";
            break;
          }
          case 31: {
            strings[31] = s;
            i = 32;
            strings = stringTable;
            s = "";
            break;
          }
          case 32: {
            strings[32] = s;
            i = 33;
            strings = stringTable;
            s = "";
            break;
          }
          case 33: {
            strings[33] = s;
            i = 34;
            strings = stringTable;
            s = "";
            break;
          }
          case 34: {
            strings[34] = s;
            i = 35;
            strings = stringTable;
            s = "";
            break;
          }
          case 35: {
            strings[35] = s;
            i = 36;
            strings = stringTable;
            s = "";
            break;
          }
          case 36: {
            strings[36] = s;
            // The labeled break exits the switch and the loop together; a plain break would leave
            // only the switch and loop again with i still 36.
            break decode;
          }
        }
      }
    }
  }
}
