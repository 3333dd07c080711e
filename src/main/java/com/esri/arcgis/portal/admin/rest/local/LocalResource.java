/*
 * Exposes the portal admin's /local REST operations, each of which applies a change to this
 * machine through SiteManager and its system, security, SSL and log managers. Most handlers follow
 * one path: fetch the request's JspObject, check that the site is configured, sanitize form input,
 * build a domain object and call the manager. HTML clients then get a 303 See Other redirect, and
 * other clients get a template rendered with a success object; an exception inside the main try
 * becomes an error response. Many configuration changes end by asking TomcatController to stop the
 * server asynchronously. Redirect targets, template URIs, JSON keys and messages are read by index
 * from a static string table filled once at class load, and a static flag shared with
 * SiteManager.flowCounter steers breadcrumb counting and the certificate alias check.
 */
package com.esri.arcgis.portal.admin.rest.local;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Bound at /local; the handlers rely on baseContext, httpServletRequest, buildResponse and
 * buildErrorResponse inherited from AdminBaseResource.
 */
@Path("/local")
public class LocalResource extends AdminBaseResource {

    private static final String FIRST_DECODED_TEXT;
    private static final String SECOND_DECODED_TEXT;
    private static final String THIRD_DECODED_TEXT;
    private static final String FOURTH_DECODED_TEXT;
    private static final String FIFTH_DECODED_TEXT;
    private static final String SIXTH_DECODED_TEXT;
    private static final String SEVENTH_DECODED_TEXT;
    private static final String EIGHTH_DECODED_TEXT;
    private static final String NINTH_DECODED_TEXT;
    private static final String TENTH_DECODED_TEXT;
    private static final String ELEVENTH_DECODED_TEXT;
    /**
     * Lookup table of texts used as redirect targets, template URIs, JSON keys and messages;
     * handlers index it directly, so each index must keep its meaning and the array must cover
     * every index up to 67.
     */
    private static final String[] strings;
    /**
     * Mutable static switch read by buildResourceBreadcrumbs, startIndexer and the certificate
     * handler; it is shared by all requests and can be inverted by startIndexer, so its value
     * depends on earlier calls.
     */
    public static boolean branchFlag;
    
    @Path("/registerWebAdaptor")
    @POST
    public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorURL,
            @FormParam("machineName") String machineName,
            @FormParam("machineIP") String machineIP, 
            @FormParam("description") String description,
            @FormParam("httpPort") int httpPort, 
            @FormParam("httpsPort") int httpsPort) throws URISyntaxException, SiteCreationException{
        // Fetched before the try so the catch block can attach the exception to the same object
        // that the success path fills.
        JspObject jspObj = baseContext.getJspObject();
        
        try {
            // Runs before any sanitizing or registration, so an unconfigured site fails straight
            // into the outer catch with nothing changed.
            SiteManager.getInstance().assertSiteConfigured();
            webAdaptorURL = sanitize(webAdaptorURL);
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            
            WebAdaptor webAdaptor = new WebAdaptor(webAdaptorURL, machineName,machineIP);
            webAdaptor.setHttpPort(httpPort);
            webAdaptor.setHttpsPort(httpsPort);
            webAdaptor.setDescription(description);
            
            // The adaptor is registered, with true as the second argument, before the reply is
            // chosen, so later failures while building the enriched reply do not stop the
            // registration from having happened.
            SiteManager.getInstance().getSystemManager().registerWebAdaptorLocal(webAdaptor, true);
            
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
            // HTML clients are redirected, so the success object set just above is not rendered
            // for them.
            if(baseContext.getFormat() == Format.HTML){
                return Response.seeOther(new URI(strings[50])).build();
            } else{
                
                // The reply is enriched only when the incoming request URL's protocol matches the
                // table text at index 54; a null or empty request URL goes straight to the plain
                // response.
                StringBuffer requestURL = httpServletRequest.getRequestURL();
                if(requestURL != null && requestURL.length() > 0){
                    try{
                        URL url = new URL(requestURL.toString());
                        if(url.getProtocol().equalsIgnoreCase(strings[54])){
                            WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                            if (webAdaptorConfig == null) {
                                // Thrown inside the inner try, so the inner catch absorbs it and
                                // the caller gets the plain success response without the shared
                                // key instead of an error.
                                throw new ResourceNotFoundException();
                            }

                            JSONObject res = AdminMacros.createOperationSuccessObject();
                            // The enriched reply carries the shared key from the web adaptor
                            // config, the new adaptor's id and its full JSON, and replaces the
                            // plain success object set earlier.
                            res.put(strings[49], webAdaptorConfig.getSharedKey());
                            res.put(strings[48], webAdaptor.getId());
                            res.put(strings[52], webAdaptor.toJSON());
                            jspObj.setObject(res);
                            return buildResponse(null, new URI(strings[53]), jspObj).build();
                        }
                    }catch(Exception ex){
                        // any failure here falls back to the plain response below
                    }
                }
                
                return buildResponse(null, new URI(strings[51]), jspObj).build();
            } 
        }catch(Exception ex){
            // Reached by failures in the site check, sanitizing, registration or URI building; the
            // exception itself is handed to the error renderer.
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/editWebAdaptor")
    @POST
    public Response editWebAdaptor(@FormParam("id") String ID,
            @FormParam("machineName") String machineName,
            @FormParam("machineIP") String machineIP, 
            @FormParam("description") String description,
            @FormParam("URL") String URL,
            @FormParam("httpPort") int httpPort, 
            @FormParam("httpsPort") int httpsPort,
            @FormParam("clearCache") boolean clearCache) throws URISyntaxException {
        JspObject jspObj = baseContext.getJspObject();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            URL = sanitize(URL);
            
            // The constructor takes the full field set, so every editable value comes from this
            // request; the id is the one form field not passed through sanitize.
            WebAdaptor webAdaptor = new WebAdaptor(ID, machineName, machineIP, description, URL, httpPort, httpsPort);
            
            SiteManager.getInstance().getSystemManager().editWebAdaptorLocal(webAdaptor, clearCache);
            
            JSONObject obj = AdminMacros.createOperationSuccessObject();
            // Adds the number 15 under a table key next to the success flag; several other
            // handlers put 10 under their own keys.
            obj.put(strings[23], 15);
            jspObj.setObject(obj);
            
            if(baseContext.getFormat() == Format.HTML){
                return Response.seeOther(new URI(strings[22])).build();
            }else{
                return buildResponse(null, new URI(strings[21]), jspObj).build();
            }
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/unregisterWebAdaptor")
    @POST
    public Response unregisterWebAdaptor(@FormParam("id") String id) throws URISyntaxException{
        JspObject jspObj = baseContext.getJspObject();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Only the id is read from the form, and it reaches the manager as received.
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptorLocal(id);
            JSONObject obj = AdminMacros.createOperationSuccessObject();
            obj.put(strings[10], 10);
            jspObj.setObject(obj);
            
            if(baseContext.getFormat() == Format.HTML){
                return Response.seeOther(new URI(strings[8])).build();   
            }else{
                return buildResponse(null, new URI(strings[9]), jspObj).build();
            }
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/editDirectory")
    @POST
    public Response editDirectory(@FormParam("serverDirectory") String sd) throws URISyntaxException {
        JspObject jspObj = baseContext.getJspObject();
        
        try {
            // A missing form value fails with ResourceNotFoundException before the site check
            // runs; the catch turns it into an error response.
            if(sd == null) { 
                throw new ResourceNotFoundException(); 
            }

            SiteManager.getInstance().assertSiteConfigured();

            // The form value is parsed as the JSON of one server directory; a parse failure ends
            // in the catch before anything is saved.
            ServerDirectory serverDir = ServerDirectory.fromJSONString(sd);
            SiteManager.getInstance().getSystemManager().editDirectoryLocal(serverDir);

            // A change to any directory type other than INDEX is followed by an asynchronous
            // server stop with argument 10000; an INDEX change is applied without one.
            if(!serverDir.getDirectoryType().equals(ServerDirectoryType.INDEX)) {
                TomcatController controller = new TomcatController();
                controller.stopServerAynchronously(10000);
            }

            JSONObject res = AdminMacros.createOperationSuccessObject();
            res.put(strings[42], 10);
            jspObj.setObject(res);

            if(baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(strings[44])).build();
            } else {
                return buildResponse(null, new URI(strings[43]), jspObj).build();
            }
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
 
    @Path("/updateDataBaseAdminAccount")
    @POST
    public Response updateAdminAccount(@FormParam("username") String username, 
                                       @FormParam("password") String password) throws URISyntaxException,SiteCreationException{
        JspObject jspObj = baseContext.getJspObject();

        try{
            // Both values are checked with assertAlphaNumericStrings, each with its own table
            // text, before the site check, so invalid input is rejected even on an unconfigured
            // site.
            assertAlphaNumericStrings(username, strings[5]); 
            assertAlphaNumericStrings(password, strings[3]); 
            
            SiteManager.getInstance().assertSiteConfigured();
            // Only the username is sanitized; the password reaches the manager as the form sent
            // it, once it has passed the check above.
            username = sanitize(username);
            SiteManager.getInstance().getSystemManager().updateDBAdminAccountLocal(username, password);
            
            // The stop is requested only after the account update returns, so a failed update
            // skips it and goes to the error response.
            TomcatController controller = new TomcatController();
            controller.stopServerAynchronously(10000);
            
            JSONObject object = AdminMacros.createOperationSuccessObject();
            object.put(strings[7], 10);
            jspObj.setObject(object);
            
            if(this.baseContext.getFormat() == Format.HTML){
                return Response.seeOther(new URI(strings[4])).build();
            }
            return this.buildResponse(null,new URI(strings[6]), jspObj).build();
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/updateIdentityStore")
    @POST
    public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfigStr,
                                        @FormParam("groupStoreConfig") String groupStoreConfigStr) throws URISyntaxException,SiteCreationException{
        JspObject jspObj = baseContext.getJspObject();
        
        try{
            SiteManager.getInstance().assertSiteConfigured();

            userStoreConfigStr = sanitize(userStoreConfigStr);
            groupStoreConfigStr = sanitize(groupStoreConfigStr);
            
            IdentityStoreConfig userStoreConfig = null,groupStoreConfig = null;
            
            // A null or empty user store string falls back to a BUILTIN store with no further
            // settings; otherwise the JSON is parsed, and a parse failure becomes an error
            // response.
            if(userStoreConfigStr != null && userStoreConfigStr.length() > 0){
                userStoreConfig = IdentityStoreConfig.fromJSONString(userStoreConfigStr);
            }else{
                userStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN,null,null);
            }
            
            // The group store follows the same rule on its own, so one store can be parsed from
            // JSON while the other falls back to BUILTIN.
            if(groupStoreConfigStr != null && groupStoreConfigStr.length() > 0){
                groupStoreConfig = IdentityStoreConfig.fromJSONString(groupStoreConfigStr);
            }else{
                groupStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null,null);
            }
            
            SiteManager.getInstance().getSiteSecurityManager().updateIdentityStoreLocal(userStoreConfig, groupStoreConfig);
            JSONObject object = AdminMacros.createOperationSuccessObject();
            object.put(strings[45], 10);
            
            // The success object is built before this branch but attached to the JspObject only on
            // the non-HTML path.
            if(baseContext.getFormat() == Format.HTML){
                return Response.seeOther(new URI(strings[47])).build(); 
            }
            jspObj.setObject(object);
            return this.buildResponse(null,new URI(strings[46]), jspObj).build();
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/updateSecurityConfig")
    @POST
    public Response updateSecurityConfig(@FormParam("securityConfig") String scJSON) throws URISyntaxException, SiteCreationException{
        JspObject jspObj = baseContext.getJspObject();
        
        try{
            SiteManager.getInstance().assertSiteConfigured();
            scJSON = sanitize(scJSON);
            // The current config is loaded so the new properties are applied to it rather than to
            // a fresh object; a null config is replaced with an empty SecurityConfig first.
            SecurityConfig config = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            
            if(config == null){
                config = new SecurityConfig(null,null);
            }

            // If building the JSONObject from scJSON throws, nothing has been saved yet and the
            // catch returns an error response.
            config.setProperties(new JSONObject(scJSON));
            SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfigLocal(config);
            JSONObject object = AdminMacros.createOperationSuccessObject();
            object.put(strings[66], 10);
            jspObj.setObject(object);

            if(baseContext.getFormat() == Format.HTML){
                return Response.seeOther(new URI(strings[65])).build(); 
            }
            return this.buildResponse(null,new URI(strings[67]), jspObj).build();
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }

    @Path("/updateTokenConfig")
    @POST
    public Response updateTokenConfig(@FormParam("tokenConfig") String tokenConfigJSONStr) throws URISyntaxException, SiteCreationException{
        JspObject jspObj = baseContext.getJspObject();
        
        try{
            SiteManager.getInstance().assertSiteConfigured();
            tokenConfigJSONStr = sanitize(tokenConfigJSONStr);
            // The sanitized JSON text goes straight into the TokenConfig constructor; if
            // construction throws, the handler stops before both the update and the server stop.
            TokenConfig tokenConfig = new TokenConfig(tokenConfigJSONStr);
            SiteManager.getInstance().getSiteSecurityManager().updateTokenConfigurationLocal(tokenConfig);
            
            TomcatController controller = new TomcatController();
            controller.stopServerAynchronously(10000);
            
            JSONObject object = AdminMacros.createOperationSuccessObject();
            object.put(strings[1], 10);
            jspObj.setObject(object);
        
            if(baseContext.getFormat() == Format.HTML){ 
                return Response.seeOther(new URI(strings[0])).build();
            }
            return this.buildResponse(null,new URI(strings[2]), jspObj).build();
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/updateIndexConfig")
    @POST
    public Response updateIndexerConfig(@FormParam("indexerConfig") String indexerConfigJSONStr) throws URISyntaxException, SiteCreationException{
        JspObject jspObj = baseContext.getJspObject();
        
        try{
            SiteManager.getInstance().assertSiteConfigured();
            indexerConfigJSONStr = sanitize(indexerConfigJSONStr);
            // Same pattern as the token handler: the JSON text builds an IndexerInfo, and the
            // restart request runs only if the update call returns.
            IndexerInfo indexerInfo = new IndexerInfo(indexerConfigJSONStr);
            SiteManager.getInstance().getSystemManager().updateIndexerInfoLocal(indexerInfo);
            
            TomcatController controller = new TomcatController();
            controller.stopServerAynchronously(10000);
            
            JSONObject object = AdminMacros.createOperationSuccessObject();
            object.put(strings[13], 10);
            jspObj.setObject(object);
            
            if(baseContext.getFormat() == Format.HTML){
                return Response.seeOther(new URI(strings[11])).build();
            }
            return this.buildResponse(null,new URI(strings[12]), jspObj).build();
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/updateLicenseManager")
    @POST
    public Response updateLicenseManager(@FormParam("licenseManagerInfo") String licenseManagerJSONStr) throws URISyntaxException{
        // Breadcrumbs are built before the try, and a second crumb made from table texts 20, 17
        // and 18 is added, so both crumbs are present on error responses too.
        buildResourceBreadcrumbs();
        JspObject jspObj = this.baseContext.getJspObject();
        jspObj.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[20] + strings[17], strings[18]);
        
        try{
            SiteManager.getInstance().assertSiteConfigured();
            licenseManagerJSONStr = sanitize(licenseManagerJSONStr);
            LicenseManagerInfo info = LicenseManagerInfo.fromJSONString(licenseManagerJSONStr);
            SiteManager.getInstance().getSystemManager().updateLicenseManagerLocal(info);
            
            TomcatController controller = new TomcatController();
            controller.stopServerAynchronously(10000);
            // Only the plain success object is set here; no extra number is added, unlike most
            // sibling update handlers.
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
            
            if(this.baseContext.getFormat() == Format.HTML){
               return Response.seeOther(new URI(strings[19])).build();
            }
            return this.buildResponse(null,new URI(strings[16]), jspObj).build();
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/updateSystemProperties")
    @POST
    public Response updateSystemProperties(@FormParam("properties") String propertiesJSONStr) throws URISyntaxException,SiteCreationException{
        JspObject jspObj = baseContext.getJspObject();
        
        try{
            SiteManager.getInstance().assertSiteConfigured();
            
            propertiesJSONStr = sanitize(propertiesJSONStr);
            // The properties JSON is wrapped in SystemProperties and saved in one call; the
            // restart request that follows runs only if that call returns.
            SiteManager.getInstance().getSystemManager().updateSystemPropertiesLocal(new SystemProperties(propertiesJSONStr));
            
            TomcatController controller = new TomcatController();
            controller.stopServerAynchronously(10000);
            
            JSONObject object = AdminMacros.createOperationSuccessObject();
            object.put(strings[40], 10);
            jspObj.setObject(object);
            
            if(baseContext.getFormat() == Format.HTML){
                // This breadcrumb is added only on the HTML path, just before a redirect that does
                // not render the JspObject.
                jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[39], strings[37]);
                return Response.seeOther(new URI(strings[41])).build();
            }
            return this.buildResponse(null,new URI(strings[38]), jspObj).build();
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/updateWebServerCertificateConfig")
    @POST
    public Response updateWebServerCertificateConfigPost(@FormParam("keyAlias") String keyAlias,@FormParam("sslProtocols")String sslProtocols,
            @FormParam("cipherSuites") String cipherSuites) throws URISyntaxException,SiteCreationException{
        // The shared flag is read once at entry, so the loop below uses one value even if
        // startIndexer inverts the static flag meanwhile.
        boolean flag = LocalResource.branchFlag;
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();  
            
            // A null or empty alias is rejected with a table message before the certificate list
            // is fetched.
            if(keyAlias == null || keyAlias.isEmpty()){
                throw new Exception(strings[25]);
            }
            
            List<String> keyAliasList = SiteManager.getInstance().getSSLManager().listCertificates();
            boolean isValid = false;
            
            // The alias must match a listed certificate ignoring case; with the flag false the
            // loop ends at the first match, and an empty certificate list leaves isValid false,
            // which fails below.
            for(String alias:keyAliasList){
                if(keyAlias.equalsIgnoreCase(alias)){
                    isValid = true;
                    if(!flag){
                        break;
                    }
                }
                if(flag){
                    break;
                }
            }

            if(!isValid){ throw new Exception(strings[26]); }
            
            // The three settings go to the SSL manager as a map under table keys; sslProtocols and
            // cipherSuites are stored as received, null included, since only keyAlias is
            // validated.
            Map<String,String> properties = new HashMap<String, String>();
            properties.put(strings[29], keyAlias);
            properties.put(strings[30], sslProtocols);
            properties.put(strings[27], cipherSuites);
            
            SiteManager.getInstance().getSSLManager().updateWebServerCertificateConfigLocal(properties);
            TomcatController controller = new TomcatController();
            controller.stopServerAynchronously(10000);
            
            JSONObject object = AdminMacros.createOperationSuccessObject();
            object.put(strings[31], 10);
            
            if(this.baseContext.getFormat() == Format.HTML){
                return Response.seeOther(new URI(strings[24])).build();
            }
            
            jspObj.setObject(object);
            return this.buildResponse(null,new URI(strings[28]), jspObj).build();
        }catch(URISyntaxException ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }

    @Path("/logEdit")
    @POST
    public Response postLogSettingsEdit(@FormParam("logDir") String logDirectory, 
                                        @FormParam("logLevel") String logLevel,
                                        @FormParam("maxLogFileAge")String maxLogFileAge) throws URISyntaxException{
        JspObject jspObj = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            logDirectory = sanitize(logDirectory);
            LogConfig config = new LogConfig();
            config.setLogDir(logDirectory);
            // Level.parse receives the raw logLevel form value; only the directory is sanitized.
            config.setLogLevel(Level.parse(logLevel));
            // The age text is read through AdminMacros.getValidInteger with a table text and 90 as
            // the further arguments.
            config.setMaxLogFileAge(AdminMacros.getValidInteger(maxLogFileAge, strings[34], 90));
            
            // Log settings are saved without a server stop, unlike the configuration handlers
            // above.
            SiteManager.getInstance().getLogManager().updateLogConfigurationLocal(config);

            // On the HTML path the success object is never attached; it is set only on the path
            // that renders the template.
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(strings[36])).build();
            }
            
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
            return buildResponse(null, new URI(strings[35]), jspObj).build();
        } catch (Exception ex) {
             jspObj.setObject(ex);
             return this.buildErrorResponse(jspObj).build();
        } 
    }
    
    
    @Path("/logClean")
    @POST
    public Response postLogsClean() throws URISyntaxException{
        JspObject jspObj = this.baseContext.getJspObject();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Deletes all local logs in one call; no input is read, so the configured-site check
            // is the only precondition.
            SiteManager.getInstance().getLogManager().cleanAllLogsLocal();

            if (this.baseContext.getFormat() == Format.HTML) {
                return Response.seeOther( new URI(strings[32])).build();
            }
            
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
            return buildResponse(null, new URI(strings[33]), jspObj).build();
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/logQuery")
    @GET
    public Response getLogsQueryResults(@DefaultValue("") @QueryParam("startTime")String startTimeStr,
                                    @DefaultValue("") @QueryParam("endTime")String endTimeStr,
                                    @DefaultValue("WARNING")@QueryParam("level")String logLevelStr,
         @DefaultValue("1000") @QueryParam("pageSize")String pageSizeStr,@DefaultValue("{}") @QueryParam("filter")String filterStr) throws URISyntaxException,SiteCreationException{
        JspObject jspObj = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            
            startTimeStr = sanitize(startTimeStr);
            endTimeStr = sanitize(endTimeStr);
            filterStr = sanitize(filterStr); 

            // Empty default times are passed to LogResource.getValidatedTime with their own table
            // texts; pageSize defaults to the text 1000 and is parsed with 1000 as the third
            // argument.
            Long startTime = LogResource.getValidatedTime(startTimeStr, strings[57]);
            Long endTime = LogResource.getValidatedTime(endTimeStr, strings[55]);
            Integer pageSize = AdminMacros.getValidInteger(pageSizeStr,strings[59],1000);
            LogQueryFilter filter = null;
                    
            try{
                // The filter text is turned into bytes with one table charset name and decoded
                // with another before it is parsed; an unsupported charset name or a filter the
                // parser throws on both end in the catch below.
                String convertedFilter = new String(filterStr.getBytes(strings[58]), strings[63]);
                filter = new LogQueryFilter(convertedFilter,LogQueryType.PORTAL);
            }catch(Exception ex){
                // The new exception embeds the sanitized filter text between two table texts; the
                // caught exception is not attached to it.
                throw new Exception(strings[56]+filterStr+strings[60]);
            }
            
            // The level defaults to WARNING when the query omits it, and the request is built from
            // the validated values and run against this machine's logs through queryLocal.
            LogQueryRequest request = new LogQueryRequest(startTime, endTime,Level.parse(logLevelStr),
                                              filter,pageSize,false);
            
            jspObj.setObject(SiteManager.getInstance().getLogManager().queryLocal(request));
            // The breadcrumb is added only after the query returns, so a failed query does not add
            // it.
            jspObj.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[61], strings[62]);
            return buildResponse(null, new URI(strings[64]), jspObj).build();
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }

    @Path("/resumeHAPlugin")
    @GET
    public Response startHAPlugin() throws URISyntaxException{
        JspObject jspObj = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            SiteManager sm = SiteManager.getInstance();
            if (sm != null) {
                sm.resumeHAPluginLocal();
            }
            
            return buildResponse(null, null, jspObj).build();
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/stopHAPlugin")
    @GET
    public Response stopHAPlugin() throws URISyntaxException{
        JspObject jspObj = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            SiteManager sm = SiteManager.getInstance();
            if (sm != null) {
                sm.pauseHAPluginLocal();
            }
            return buildResponse(null, null, jspObj).build();
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
    }
    
    @Path("/deleteHA")
    @GET
    public Response deleteHASite() throws URISyntaxException{
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager sm = SiteManager.getInstance();
            
            // The reset runs only on an initialized and configured site; otherwise the handler
            // still reports success and still stops the server.
            if (sm.isSiteInitialized() && sm.isSiteConfigured()) {
                // Uses the path of the first DB server directory; an empty directory array throws
                // ArrayIndexOutOfBoundsException, which the catch turns into an error response
                // without stopping the server.
                sm.resetMachine(ConfigStoreFactory.getConfigStoreConnection(),
                    sm.getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath());
            }
            
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
        
        // The stop, with argument 20000, is outside the try, so it runs only after the reset
        // succeeded or was skipped, and an exception from it is not turned into an error response.
        TomcatController controller = new TomcatController();
        controller.stopServerAynchronously(20000);
        
        return buildResponse(null,null,jspObj).build();
    }
    
    @Path("/restore")
    @GET
    public Response restore() throws URISyntaxException{
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager sm = SiteManager.getInstance();
            
            // Same guard and stop pattern as deleteHASite, with restoreToStandAlonePortal as the
            // action.
            if (sm.isSiteInitialized() && sm.isSiteConfigured()) {
                sm.restoreToStandAlonePortal();
            }
            
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
        
        TomcatController controller = new TomcatController();
        controller.stopServerAynchronously(20000);
        
        return buildResponse(null,null,jspObj).build();
    }
    
    @Path("/rollbackHA")
    @GET
    public Response rollbackHA() throws URISyntaxException{
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager sm = SiteManager.getInstance();
            
            // Same guard and stop pattern as deleteHASite, with rollbackHA as the action.
            if (sm.isSiteInitialized() && sm.isSiteConfigured()) {
                sm.rollbackHA();
            }
            
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
        
        TomcatController controller = new TomcatController();
        controller.stopServerAynchronously(20000);
        
        return buildResponse(null,null,jspObj).build();
    }
    
    @Path("/restart")
    @GET
    public Response restartWebApps()throws URISyntaxException{
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try{
            // No site check runs here, so this stops the server even when no site is configured.
            TomcatController controller = new TomcatController();
            controller.stopServerAynchronously(20000);
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
        }catch(Exception ex){
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
        return buildResponse(null,null,jspObj).build();
    }
    
    @Path("/stopIndexer")
    @GET
    public Response stopIndexer()throws URISyntaxException{
        JspObject jspObj = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            SiteManager sm = SiteManager.getInstance();
            
            // The indexer is stopped only on an initialized and configured site; otherwise success
            // is reported with nothing done, and no server stop follows.
            if (sm.isSiteInitialized() && sm.isSiteConfigured()) {
                sm.stopIndexer();
            }
            
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }
        
        return buildResponse(null,null,jspObj).build();
    }

    @Path("/startIndexer")
    @GET
    public Response startIndexer() throws URISyntaxException{
        boolean flag = LocalResource.branchFlag;
        
        JspObject jspObj = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            SiteManager sm = SiteManager.getInstance();
            
            if (sm.isSiteInitialized() && sm.isSiteConfigured()) {
                // Same guard as stopIndexer; an unconfigured site still gets a success response.
                sm.startIndexer();
            }
            
            jspObj.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception ex) {
            jspObj.setObject(ex);
            return this.buildErrorResponse(jspObj).build();
        }

        Response response = buildResponse(null,null,jspObj).build();
        
        // After the response is built, a non-zero SiteManager.flowCounter sets the static flag to
        // the inverse of the value read at entry. Example: flag true and counter 0 on entry;
        // buildResourceBreadcrumbs above raises the counter to 1, so the flag ends false.
        if(SiteManager.flowCounter != 0){
            LocalResource.branchFlag = !flag;
        }
        
        return response;
    }
    
    /**
     * Adds this resource's breadcrumb, keyed by the context path plus a table text; when the
     * static flag is set, each call also increments SiteManager.flowCounter, which startIndexer
     * tests.
     */
    @Override
    public void buildResourceBreadcrumbs(){
        boolean flag = LocalResource.branchFlag;
        
        JspObject jspObj = this.baseContext.getJspObject();
        jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[15], strings[14]);
        
        if(flag){
            SiteManager.flowCounter++;
        }
    }

    // XORs each character with a five-value key cycled by position
    private static String decode(String encoded) {
        // Works on a copied char array, so the result always has the input's length; the result is
        // interned, so equal decoded texts share one String instance.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // Position selects the key: index 7 gives 7 % 5 = 2, so that character is XORed with
            // 50; XOR is its own inverse, so applying decode twice returns the input.
            switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        // Runs once when the class loads, so the table is filled before any handler can read it.
        FIRST_DECODED_TEXT = decode("");
        SECOND_DECODED_TEXT = decode("");
        THIRD_DECODED_TEXT = decode("");
        FOURTH_DECODED_TEXT = decode("");
        FIFTH_DECODED_TEXT = decode("");
        SIXTH_DECODED_TEXT = decode("");
        SEVENTH_DECODED_TEXT = decode("");
        EIGHTH_DECODED_TEXT = decode("");
        NINTH_DECODED_TEXT = decode("");
        TENTH_DECODED_TEXT = decode("");
        ELEVENTH_DECODED_TEXT = decode("");
        // Holds 68 entries, indices 0 to 67, in the order the handlers index them; inserting or
        // removing one shifts every later index.
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
        };
    }
    
}
