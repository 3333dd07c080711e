/*
 * Serves admin REST endpoints that list federated servers, federate a new server, validate all
 * servers or one, update a server's hosted flag, role and function, and unfederate a server. Each
 * handler takes the request's JspObject from baseContext and puts either a result or the caught
 * exception in its object slot. It then returns buildResponse for its view URI, or
 * buildErrorResponse from its catch block. GET handlers call buildResourceBreadcrumbs before
 * adding their own trail entries, while POST handlers add none and, for HTML format, answer with a
 * 303 redirect instead of a rendered page.
 */
package com.esri.arcgis.portal.admin.rest.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.federation.Server;
import com.esri.arcgis.portal.admin.core.federation.Servers;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Every URI, label and key string below is taken by index from TEXTS, so the indexes used here
 * must match the order of the encoded array.
 */
@Path("/federation/servers")
public class ServerFederationResource extends AdminBaseResource {

	/**
	 * These instance initialisers run after the class's static block has filled TEXTS, so each
	 * field already holds a decoded value when a handler reads it.
	 */
	private String serversUrl=TEXTS[15];
	private String federateUrl=TEXTS[14];
    private String validateAllUrl=TEXTS[20];
    private String serverUrl=TEXTS[19];
    private String validateServerUrl=TEXTS[18];
    private String unfederateUrl = TEXTS[17];
    private String updateUrl = TEXTS[16];

	/**
	 * Public mutable static shared by all instances and threads: constructors flip it while
	 * SiteManager.flowCounter is non-zero, and buildResourceBreadcrumbs increments flowCounter
	 * while it is true.
	 */
	public static boolean branchFlag  = false;

	private static final String[] TEXTS;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", ""
		};
		// Output keeps the input's length and positions, so an index used by a handler refers to
		// the same slot in both arrays.
		TEXTS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			TEXTS[index] = decode(encoded[index]);
		}
	}

	// XORs each character with a repeating five-value key.
	private static String decode(String text) {
		// The key depends only on the character's position modulo 5; for example, index 7 gives 7
		// % 5 = 2 and so key 70. The length never changes, and an empty input returns an empty
		// string.
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 104;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// intern returns the pooled instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}

	public ServerFederationResource() {
		super();
		// The flag is read first and its negation stored only when flowCounter is non-zero, so
		// each new instance flips the shared value; while the counter is zero, the flag stays as
		// it is.
		boolean flag = branchFlag;
		if (SiteManager.flowCounter != 0) {
			branchFlag = !flag;
		}
	}

	@GET
    public Response getRoot() throws URISyntaxException {
        JspObject jspObj=baseContext.getJspObject();
        buildResourceBreadcrumbs();

        // Only URISyntaxException is caught here, so any unchecked exception from
        // assertSiteConfigured or the federation manager leaves the method rather than becoming an
        // error response.
        try {
            SiteManager.getInstance().assertSiteConfigured();
            final Server[] registeredServers=SiteManager.getInstance().getServerFederationManager().getRegisteredServers();
            // Arrays.asList wraps the array as a fixed-size list view, which is handed to Servers
            // together with a label string.
            jspObj.setObject(new Servers(Arrays.asList(registeredServers),TEXTS[5]));
            return buildResponse(null,new URI(serversUrl),jspObj).build();
        } catch (URISyntaxException ex){
            jspObj.setObject(ex);
            return buildErrorResponse(jspObj).build();
        }
	}

	@Path("/federate")
    @GET
    public Response getFederateServer() throws URISyntaxException {
        JspObject jspObj=baseContext.getJspObject();
        buildResourceBreadcrumbs();

        // Renders the federate form page, with the post-only marker as its object; it catches only
        // URISyntaxException, like getRoot.
        try {
            SiteManager.getInstance().assertSiteConfigured();
            jspObj.setObject(AdminMacros.postOnlyRequest());
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[23],TEXTS[22]);
            return buildResponse(null,new URI(federateUrl),jspObj).build();
        } catch (URISyntaxException ex){
            jspObj.setObject(ex);
            return buildErrorResponse(jspObj).build();
        }
	}

    @Path("/federate")
    @POST
    public Response postFederateServer(@FormParam("url")  String url,
                                       @FormParam("adminUrl") String adminUrl,
                                       @FormParam("username") String username,
                                       @FormParam("password") String password) throws URISyntaxException,SiteCreationException {
        JspObject jspObj=baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            // The form values go through unchanged, so a missing field arrives as null; the
            // returned server's id is put into the success object.
            final Server registeredServer=SiteManager.getInstance().getServerFederationManager().federateServer(url, adminUrl, username, password);
            JSONObject successObj=AdminMacros.createOperationSuccessObject();
            successObj.put(TEXTS[1], registeredServer.getId());
            jspObj.setObject(successObj);
            // HTML clients are redirected to a fixed URI, and other formats get the success JSON
            // rendered against the servers view. The catch takes any Exception,
            // SiteCreationException included, so failures become error responses.
            if(baseContext.getFormat()==Format.HTML)
                return Response.seeOther(new URI(TEXTS[0])).build();
            else
                return buildResponse(null,new URI(serversUrl),jspObj).build();
        } catch (Exception ex){
            jspObj.setObject(ex);
            return buildErrorResponse(jspObj).build();
        }
	}

	@Path("/validate")
    @GET
    public Response getValidateAllServers() throws URISyntaxException {
        JspObject jspObj=baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            // This handler does not call assertSiteConfigured before validating all servers.
            jspObj.setObject(SiteManager.getInstance().getServerFederationManager().validateAllServers());
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[34],TEXTS[33]);
            return buildResponse(null,new URI(validateAllUrl),jspObj).build();
        } catch (Exception ex){
            jspObj.setObject(ex);
           return buildErrorResponse(jspObj).build();
        }
	}

	@Path("/{id}")
    @GET
    public Response getServer(@PathParam("id")  String serverId) throws URISyntaxException {
        JspObject jspObj=baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            final Server registeredServer=SiteManager.getInstance().getServerFederationManager().getServer(serverId);
            // A null lookup is turned into ResourceNotFoundException, which the catch below
            // renders as an error response like any other failure.
            if (registeredServer == null) 
                throw new ResourceNotFoundException();

            jspObj.setObject(registeredServer);
            // The breadcrumb key is the context path plus a prefix plus the raw path id, and the
            // id is also the label.
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[21]+serverId,serverId);
            return buildResponse(null,new URI(serverUrl),jspObj).build();
        } catch (Exception ex){
            jspObj.setObject(ex);
            return buildErrorResponse(jspObj).build();
        }
    }

	@Path("/{id}/validate")
    @GET
    public Response getValidateServer(@PathParam("id")  String serverId) throws URISyntaxException {
        JspObject jspObj=baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            final Server registeredServer=SiteManager.getInstance().getServerFederationManager().getServer(serverId);
            if(registeredServer==null)
                throw new ResourceNotFoundException();

            // The validation result, not the server, becomes the page object.
            jspObj.setObject(SiteManager.getInstance().getServerFederationManager().validateServer(registeredServer));

            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[25]+serverId,serverId);
            // Two trail entries are added, the server's own page and then its validate page built
            // from the same id.
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[27]+serverId+TEXTS[24],TEXTS[26]);
            return buildResponse(null,new URI(validateServerUrl),jspObj).build();
        } catch (Exception ex){
            jspObj.setObject(ex);            
            return buildErrorResponse(jspObj).build();
        }
    }

	@Path("/{id}/update")
    @GET
    public Response getUpdateFederatedServer(@PathParam("id")  String serverId) throws URISyntaxException{

        JspObject jspObj=baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            // The post-only marker is replaced by the server when the lookup succeeds. It stays
            // only if getServer itself throws, and even then the exception overwrites it in the
            // catch.
            jspObj.setObject(AdminMacros.postOnlyRequest());
            final Server registeredServer=SiteManager.getInstance().getServerFederationManager().getServer(serverId);
            if (registeredServer == null) 
                throw new ResourceNotFoundException();

            jspObj.setObject(registeredServer);
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[29]+serverId,serverId);
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[31]+serverId+TEXTS[28],TEXTS[30]);

            return buildResponse(null,new URI(updateUrl),jspObj).build();
        } catch (Exception ex){
            jspObj.setObject(ex);
            return buildErrorResponse(jspObj).build();
        }
    }

	@Path("/{id}/update")
    @POST
    public Response postUpdateFederatedServer(@PathParam("id")  String serverId,
                                              @FormParam("isHosted")  String isHosted,
                                              @FormParam("serverRole")  String serverRole,
                                              @FormParam("serverFunction")  String serverFunction) throws URISyntaxException {

        JspObject jspObj=baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            final Server registeredServer=SiteManager.getInstance().getServerFederationManager().getServer(serverId);
            if (registeredServer == null) 
                throw new ResourceNotFoundException();

            // replaceAll treats the TEXTS entry as a regular expression and removes every match. A
            // null value skips this step and reaches updateFederatedServer as null.
            if (serverFunction != null)
                serverFunction = serverFunction.replaceAll(TEXTS[4], "");

            // isHosted and serverRole are passed as raw strings, and any parsing or checking is
            // left to updateFederatedServer.
            SiteManager.getInstance().getServerFederationManager().updateFederatedServer(registeredServer,isHosted,serverRole, serverFunction);

            JSONObject successObj=AdminMacros.createOperationSuccessObject();
            successObj.put(TEXTS[3],registeredServer.getId());
            jspObj.setObject(successObj);

            // The HTML redirect goes back to the page of the same server id, while other formats
            // get the success object carrying that id.
            if(baseContext.getFormat()==Format.HTML)
                return Response.seeOther(new URI(TEXTS[2]+serverId)).build();
            else
                return buildResponse(null,new URI(serversUrl),jspObj).build();
        } catch (Exception ex){
            jspObj.setObject(ex);
            return buildErrorResponse(jspObj).build();
        }
    }

    @Path("/{id}/unfederate")
    @GET
    public Response getUnfederateServer(@PathParam("id")  String serverId) throws URISyntaxException {

        JspObject jspObj=baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            // Same pattern as the update form: the marker set first is replaced by the server once
            // it is found.
            jspObj.setObject(AdminMacros.postOnlyRequest());
            final Server registeredServer=SiteManager.getInstance().getServerFederationManager().getServer(serverId);
            if (registeredServer == null) 
                throw new ResourceNotFoundException();

            jspObj.setObject(registeredServer);	
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[6]+serverId,serverId);
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[9]+serverId+TEXTS[7],TEXTS[8]);
            return buildResponse(null,new URI(unfederateUrl),jspObj).build();
        } catch (Exception ex){
            jspObj.setObject(ex);
            return buildErrorResponse(jspObj).build();
        }
    }

    @Path("/{id}/unfederate")
    @POST
    public Response postUnfederateServer(@PathParam("id")  String serverId) throws URISyntaxException {
        JspObject jspObj=baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            // The server is looked up before unfederating so that an unknown id produces a
            // not-found error rather than a manager call.
            final Server registeredServer=SiteManager.getInstance().getServerFederationManager().getServer(serverId);
            if (registeredServer == null) 
                throw new ResourceNotFoundException();

            SiteManager.getInstance().getServerFederationManager().unfederateServer(registeredServer);
            // Unlike the federate and update posts, this success object carries no server id.
            jspObj.setObject(AdminMacros.createOperationSuccessObject());

            if(baseContext.getFormat()==Format.HTML)
                return Response.seeOther(new URI(TEXTS[32])).build();
            else
                return buildResponse(null,new URI(serversUrl),jspObj).build();

        } catch (Exception ex){
            jspObj.setObject(ex);
            return buildErrorResponse(jspObj).build();
        }        
    }

	@Override
	public void buildResourceBreadcrumbs(){
		// The flag is read before the two fixed breadcrumbs are added, and only that snapshot
		// decides whether the shared flowCounter is incremented.
		boolean flag  = branchFlag;
        // These two fixed entries come before each handler's own trail entries, because handlers
        // call this method before adding theirs.
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[11], TEXTS[10]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+TEXTS[13], TEXTS[12]);
        if(flag)
        	SiteManager.flowCounter += 1;  
	}
}
