/*
 * Serves the admin pages that list, register, show and edit the portal's server directories. Most
 * handlers get directories from the system manager through SiteManager. They put the result, a
 * success JSON object or a form marker into the shared JspObject and render a view picked by one
 * of four URI fields, or redirect after a successful HTML post. Breadcrumbs are built in two
 * layers: buildResourceBreadcrumbs adds the base entries, then a handler adds entries for the
 * named directory or form. Registering a directory also calls
 * TomcatController.stopServerAynchronously; editing does not.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryInfos;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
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
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * A resource for Portal's server directories
 */
@Path("/system/directories")
public class ServerDirectoriesResource extends AdminBaseResource {
    
    /**
     * These instance fields read the static resourceTexts table. The static block runs when the
     * class is loaded, before any instance exists, so the table is already filled even though it
     * is declared below them.
     */
    private String successUri = resourceTexts[16];
    private String registerUri = resourceTexts[19];
    private String directoryUri = resourceTexts[17];
    private String editUri = resourceTexts[18];  
    /**
     * Holds twenty-one entries by position. Changing an entry changes the breadcrumb, view URI,
     * redirect target or JSON key that uses its index.
     */
    private static final String[] resourceTexts;

    // Strings are kept XOR-encoded and decoded when the class is loaded
    static {
        String[] texts = new String[21];
        texts[0] = decode("");
        texts[1] = decode("");
        texts[2] = decode("");
        texts[3] = decode("");
        texts[4] = decode("");
        texts[5] = decode("");
        texts[6] = decode("");
        texts[7] = decode("");
        texts[8] = decode("");
        texts[9] = decode("");
        texts[10] = decode("");
        texts[11] = decode("");
        texts[12] = decode("");
        texts[13] = decode("");
        texts[14] = decode("");
        texts[15] = decode("");
        texts[16] = decode("");
        texts[17] = decode("");
        texts[18] = decode("");
        texts[19] = decode("");
        texts[20] = decode("");
        resourceTexts = texts;
    }

    /**
     * Decodes a string stored XOR-encoded with a repeating five-value key.
     */
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the argument is unchanged, and returns an interned
        // String.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        // a single character is decoded before the length is checked
        boolean decodeNext = length <= 1;
        // With two or more characters, the first pass only flips decodeNext and each later pass
        // decodes one position; the method returns once index reaches the length, and an empty
        // input skips the loop entirely.
        while (length > 0) {
            if (decodeNext) {
                int key;
                // Index 8 wraps to 8 % 5 = 3 and gets key 59, the same key used at index 1 and
                // index 3.
                switch (index % 5) {
                    case 0:
                        key = 81;
                        break;
                    case 1:
                        key = 59;
                        break;
                    case 2:
                        key = 87;
                        break;
                    case 3:
                        key = 59;
                        break;
                    default:
                        key = 43;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            if (length <= index) {
                return new String(chars).intern();
            }
            decodeNext = true;
        }
        return new String(chars).intern();
    }

    @GET
    public Response getRoot() throws URISyntaxException {
        Response.ResponseBuilder response = null;
        JspObject jspObject = baseContext.getJspObject();        
        // Called outside the try, so a failure here leaves the handler instead of becoming an
        // error response.
        buildResourceBreadcrumbs();
        // The catch covers only URISyntaxException, so exceptions from assertSiteConfigured or the
        // directory lookup propagate out of this method.
        try {
            SiteManager.getInstance().assertSiteConfigured();
            ServerDirectory[] directories = SiteManager.getInstance().getSystemManager().getAllServerDirectories();
            // The directory array is wrapped as a fixed-size list view and passed to
            // ServerDirectoryInfos together with a table text.
            jspObject.setObject(new ServerDirectoryInfos(Arrays.asList(directories), resourceTexts[6]));
            response = buildResponse(null, new URI(successUri), jspObject);
        } catch (URISyntaxException ex) {
            jspObject.setObject(ex);
            response = buildErrorResponse(jspObject);
        }
        return response.build();
    }    

    @GET
    @Path("/register")        
    public Response getRegisterDirectory() throws URISyntaxException {
        Response.ResponseBuilder response = null;
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Only the post-only marker is rendered; no directory is loaded, so no name is checked
            // for this form.
            jspObject.setObject(AdminMacros.postOnlyRequest());
            jspObject.getBreadcrumbs().put(
                    httpServletRequest.getContextPath() + 
                    resourceTexts[8] + 
                    resourceTexts[9], 
                    resourceTexts[7]);
            // An empty entity tag is passed here, while the list view passes null.
            response = buildResponse(new EntityTag(""), new URI(registerUri), jspObject);
        } catch (URISyntaxException ex) {
            jspObject.setObject(ex);
            response = buildErrorResponse(jspObject);
        }
        return response.build();
    }    
    
    @POST
    @Path("/register")
    public Response registerDirectory(
            @FormParam("name") String name,
            @FormParam("physicalPath") String physicalPath,
            @FormParam("directoryType") String directoryType,
            @FormParam("description") String description) throws URISyntaxException, SiteCreationException {
        Response.ResponseBuilder response = null;
        JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // All four form values are sanitized before use. The type must then pass
            // ServerDirectoryType.valueOf, and any exception it throws ends in the error response.
            name = sanitize(name);
            physicalPath = sanitize(physicalPath);
            directoryType = sanitize(directoryType);
            description = sanitize(description);    
            ServerDirectory directory = new ServerDirectory(name, physicalPath, ServerDirectoryType.valueOf(directoryType));
            directory.setDescription(description);
            // The controller call below runs only if registration returned without throwing.
            SiteManager.getInstance().getSystemManager().registerServerDirectory(directory);
            // Called with 10000L after the directory is saved; the success JSON then carries the
            // number 10 under a table key.
            new TomcatController().stopServerAynchronously(10000L);
            JSONObject json = AdminMacros.createOperationSuccessObject();
            json.put(resourceTexts[5], 10);
            jspObject.setObject(json);
            if (baseContext.getFormat() == Format.HTML) {
                // HTML posts get a 303 See Other redirect; other formats render the success JSON
                // through the same view URI as the list.
                response = Response.seeOther(new URI(resourceTexts[4]));
            } else {
                response = buildResponse(null, new URI(successUri), jspObject);
            }
        } catch (Exception ex) {
            jspObject.setObject(ex);
            response = buildErrorResponse(jspObject);
        }
        return response.build();
    }
    
    @GET
    @Path("/{name}")        
    public Response getDirectory(@PathParam("name") String name) throws URISyntaxException {
        Response.ResponseBuilder response = null;
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // A missing name raises ResourceNotFoundException, which the catch handles like any
            // other failure.
            ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
            if (directory == null) {
                throw new ResourceNotFoundException();
            }
            jspObject.setObject(directory);
            // The breadcrumb key is the context path, a table prefix and the raw name from the
            // URL; the name itself is the label.
            jspObject.getBreadcrumbs().put(
                    httpServletRequest.getContextPath() + 
                    resourceTexts[20] + name, 
                    name);
            response = buildResponse(null, new URI(directoryUri), jspObject);
        } catch (Exception ex) {
            jspObject.setObject(ex);
            response = buildErrorResponse(jspObject);
        }
        return response.build();
    }    
    
    @GET
    @Path("/{name}/edit")        
    public Response getEditDirectory(@PathParam("name") String name) throws URISyntaxException {
        Response.ResponseBuilder response = null;
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            jspObject.setObject(AdminMacros.postOnlyRequest());
            ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
            if (directory == null) {
                throw new ResourceNotFoundException();
            }
            jspObject.setObject(directory);
            jspObject.getBreadcrumbs().put(
                    httpServletRequest.getContextPath() + 
                    resourceTexts[15] + name, 
                    name);
            // Added after the directory's own entry; its key puts the name between two table
            // texts, and its label is a table text.
            jspObject.getBreadcrumbs().put(
                    httpServletRequest.getContextPath() + 
                    resourceTexts[13] + name + "" + resourceTexts[14], 
                    resourceTexts[12]);
            response = buildResponse(new EntityTag(""), new URI(this.editUri), jspObject);
        } catch (Exception ex) {
            jspObject.setObject(ex);
            response = buildErrorResponse(jspObject);
        }
        return response.build();
    }    
    
    @POST
    @Path("/{name}/edit")
    public Response editDirectory(
            @PathParam("name") String name,
            @FormParam("physicalPath") String directoryPath,
            @FormParam("description") String description) throws URISyntaxException {
        Response.ResponseBuilder response = null;
        JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Only the path and description come from the form; nothing here changes the name or
            // the type of the stored directory.
            directoryPath = sanitize(directoryPath);
            description = sanitize(description);
            ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
            if (directory == null) {
                throw new ResourceNotFoundException();
            }
            // The path is always replaced, whatever the sanitized form value is, while the
            // description changes only when a non-empty value is sent, so a null or empty one
            // keeps the stored text.
            directory.setDirectoryPath(directoryPath);
            if ((description != null) && (!description.isEmpty())) {
                directory.setDescription(description);
            }
            // The modified object is saved here, and unlike registration no server controller call
            // follows.
            SiteManager.getInstance().getSystemManager().editDirectory(directory);
            JSONObject json = AdminMacros.createOperationSuccessObject();
            // The success JSON gets the value 10 under a table key, as registration does.
            json.put(resourceTexts[10], 10);
            jspObject.setObject(json);
            if (baseContext.getFormat() == Format.HTML) {
                response = Response.seeOther(new URI(resourceTexts[11]));
            } else {
                response = buildResponse(null, new URI(successUri), jspObject);
            }
        } catch (Exception ex) {
            jspObject.setObject(ex);
            response = buildErrorResponse(jspObject);
        }
        return response.build();
    }    
    
    @Override
    public void buildResourceBreadcrumbs() {
        // Adds the two base breadcrumbs, each keyed by the context path plus a table path. The GET
        // handlers call this before adding their own entries; the POST handlers do not call it.
        baseContext.getJspObject().getBreadcrumbs().put(
                httpServletRequest.getContextPath() + 
                resourceTexts[0], 
                resourceTexts[2]);
        baseContext.getJspObject().getBreadcrumbs().put(
                httpServletRequest.getContextPath() + 
                resourceTexts[3], 
                resourceTexts[1]);
    }
}
