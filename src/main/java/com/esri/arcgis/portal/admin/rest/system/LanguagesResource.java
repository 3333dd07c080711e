/*
 * Serves the admin pages for viewing and changing the portal's language configuration. The GET
 * handlers put the full set of available languages into a request attribute and the saved
 * configuration into the shared JspObject, then render a view. The POST handler saves a new list
 * and reindexes. Each handler adds the two base breadcrumbs through buildResourceBreadcrumbs
 * before adding its own. Every handler turns any exception into an error response built from the
 * same JspObject. Attribute names, view paths and labels are read by fixed index from
 * resourceTexts, which the static block fills once when the class is loaded.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * A resource for managing languages
 */
@Path("/system/languages")
public class LanguagesResource extends AdminBaseResource {

    private static final String breadcrumbTitle;
    private static final String languagesLabel;
    /**
     * Filled once in the static block and only read afterwards; handlers use fixed indexes, so
     * moving an entry changes which attribute name, URI or label a handler uses.
     */
    private static final String[] resourceTexts;

    // Strings are kept XOR-encoded and decoded when the class is loaded
    static {
        String[] texts = new String[14];
        breadcrumbTitle = decode("");
        languagesLabel = decode("");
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
        resourceTexts = texts;
    }

    /**
     * Decodes a string stored XOR-encoded with a repeating five-value key.
     */
    private static String decode(String encoded) {
        // toCharArray gives a fresh array, so the input is left untouched, and the result is
        // interned so equal texts share one String instance.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        // a single character is decoded before the length is checked
        boolean decodeNext = length <= 1;
        // For two or more characters the first pass only sets decodeNext, so each later pass
        // decodes one character until index reaches the length; an empty input skips the loop and
        // returns at once.
        while (length > 0) {
            if (decodeNext) {
                int key;
                // The key cycles with the position: index 7 gives 7 % 5 = 2, so that character is
                // XORed with 17.
                switch (index % 5) {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 17;
                        break;
                    case 3:
                        key = 30;
                        break;
                    default:
                        key = 86;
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
        // Both the try and the catch assign response, so build() at the end always has a builder.
        Response.ResponseBuilder response = null;
        JspObject jspObject = baseContext.getJspObject();
        try {
            buildResourceBreadcrumbs();            
            // The available languages go to the request as an attribute, while the saved
            // configuration becomes the view's model object.
            httpServletRequest.setAttribute(resourceTexts[12],
                    SiteManager.getInstance().getSystemManager().getAllLanguages().entrySet());
            jspObject.setObject(SiteManager.getInstance().getSystemManager().getLanguagesConfig());
            response = buildResponse(null, new URI(resourceTexts[13]), jspObject);            
        } catch (Exception ex) {
            jspObject.setObject(ex);
            response = buildErrorResponse(jspObject);
        }
        return response.build();
    }    
    
    @GET
    @Path("/update")        
    public Response getUpdateLanguages() throws URISyntaxException { 
        Response.ResponseBuilder response = null;
        JspObject jspObject = baseContext.getJspObject();
        try {
            buildResourceBreadcrumbs();
            // HTML clients get the form data and an extra breadcrumb for the update page; other
            // formats only receive the object from AdminMacros.postOnlyRequest().
            if (baseContext.getFormat() == Format.HTML) {
                httpServletRequest.setAttribute(resourceTexts[2],
                        SiteManager.getInstance().getSystemManager().getAllLanguages().entrySet());
                jspObject.setObject(SiteManager.getInstance().getSystemManager().getLanguagesConfig());
                // Added after buildResourceBreadcrumbs so this page's entry comes after the two
                // base entries; its key joins the context path with two table texts.
                jspObject.getBreadcrumbs().put(
                        httpServletRequest.getContextPath() + 
                        resourceTexts[1] + resourceTexts[4], 
                        resourceTexts[0]);
                if (WebAdaptorsResource.branchFlag) {
                    jspObject.setObject(AdminMacros.postOnlyRequest());
                }
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }
            response = buildResponse(null, new URI(resourceTexts[3]), jspObject);
        } catch (Exception ex) {
            jspObject.setObject(ex);
            response = buildErrorResponse(jspObject);
        }
        return response.build();
    }
    
    @POST    
    public Response updateLanguages(@FormParam("languages") List<String> languagesList) throws URISyntaxException {
        Response.ResponseBuilder response = null;
        JspObject jspObject = baseContext.getJspObject();
        boolean breakLoop = WebAdaptorsResource.branchFlag;
        try {
            // Checked before the list is read, so an unconfigured site fails even for a valid
            // request.
            SiteManager.getInstance().assertSiteConfigured();
            // An empty list is rejected with an IllegalArgumentException that the catch turns into
            // an error response; a null list fails on this call and is handled the same way.
            if (languagesList.isEmpty()) {
                throw new IllegalArgumentException(resourceTexts[5]);
            }
            List<String> languages = new ArrayList<String>();
            // Each submitted value is sanitized before it is kept, and the new list keeps the
            // submitted order.
            for (String language : languagesList) {
                language = RequestUtil.xssSanitize(language);
                languages.add(language);
                if (breakLoop) {
                    break;
                }
            }
            // Reindexing runs only if the configuration update returned without throwing; a
            // failure in either call leaves no success object and yields an error response.
            SiteManager.getInstance().getSystemManager().updateLanguagesConfig(languages);
            SiteManager.getInstance().getSystemManager().reindex(IndexOptions.SEARCH_MODE, null, null, false);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            if (baseContext.getFormat() == Format.HTML) {
                // HTML form posts get a 303 See Other redirect, so the success object set above is
                // rendered only for other formats.
                response = Response.seeOther(new URI(resourceTexts[6]));
            } else {
                response = buildResponse(null, new URI(resourceTexts[7]), jspObject);
            }
        } catch (Exception ex) {
            jspObject.setObject(ex);
            response = buildErrorResponse(jspObject);
        }
        return response.build();
    }
    
    @Override
    public void buildResourceBreadcrumbs() {
        // Adds the two base breadcrumbs, each keyed by the context path plus a table path, with a
        // table label as the value; handlers call this before adding any page-specific entry.
        baseContext.getJspObject().getBreadcrumbs().put(
                httpServletRequest.getContextPath() + 
                resourceTexts[10], 
                resourceTexts[9]);
        baseContext.getJspObject().getBreadcrumbs().put(
                httpServletRequest.getContextPath() + 
                resourceTexts[8], 
                resourceTexts[11]);
    }
}
