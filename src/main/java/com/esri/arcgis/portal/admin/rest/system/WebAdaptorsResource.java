package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorInfos;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * The administration Web adapter resources and endpoints.
 */
@Path("/system/webadaptors")
public class WebAdaptorsResource extends AdminBaseResource
{
    /** The response URI for the Web adapters root resource. */
    private String
    rootUrl = stringTable[21],

    /** The response URI for the register Web adapter operation. */
    registerUrl = stringTable[16],

    /** The response URI for the Web adapter resource. */
    webAdaptorPageUrl = stringTable[18],

    /** The response URI for the edit Web adapter page. */
    editPageUrl = stringTable[19],

    /** The response URI for the unregister Web adapter page. */
    unregisterPageUrl = stringTable[17],

    /** The response URI for the Web adapters configuration resource. */
    configUrl = stringTable[15],

    /** The response URI for the update Web adapters configuration page. */
    updateConfigUrl = stringTable[20];

    /**
     * Computes and returns the complete list of Web adapter resources registered to the administration site.
     *
     * {@code GET /system/webadaptors}
     *
     * @return registered Web adapter resources list
     * @throws URISyntaxException if regular URI construction fails
     */
    @GET public Response
    getRoot() throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            WebAdaptor[] allWebAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
            jspObject.setObject(new WebAdaptorInfos(Arrays.asList(allWebAdaptors), stringTable[14]));
            return buildResponse(null, new URI(rootUrl), jspObject).build();
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Computes and returns the complete list of Web adapter resources registered to the administration site.
     *
     * {@code POST /system/webadaptors}
     *
     * @return registered Web adapter resources list
     * @throws URISyntaxException if regular URI construction fails
     */
    @POST public Response
    getRootForm() throws URISyntaxException
    {
        return getRoot();
    }

    /**
     * Computes and returns the register Web adapter operation page of the administration site.
     *
     * {@code GET /system/webadaptors/register}
     *
     * @return register Web adapter operation web page
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/register")
    @GET public Response
    getRegisterWebAdaptor() throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            jspObject.setObject(AdminMacros.postOnlyRequest());
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[1] + stringTable[2],
            stringTable[3]);
            return buildResponse(new EntityTag(""), new URI(registerUrl), jspObject).build();
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Registers a new Web Adapter with the administration site.
     *
     * {@code POST /system/webadaptors/register}
     *
     * @param webAdaptorUrl a fully qualified URL with which the Web Adaptor is accessed
     * @param machineName the name of the machine on which this Web Adaptor is installed
     * @param machineIP IP address of the machine on which this Web Adaptor is configured
     * @param description a description of this Web Adaptor
     * @param httpPort port number on which the Web Adaptor is listening for HTTP requests
     * @param httpsPort port number on which the Web Adaptor is listening for HTTPS requests
     *
     * @return the register Web adapter operation output
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/register")
    @POST public Response
    registerWebAdaptor(
    @FormParam("webAdaptorURL") String webAdaptorUrl,
    @FormParam("machineName") String machineName,
    @FormParam("machineIP") String machineIP,
    @FormParam("description") String description,
    @FormParam("httpPort") int httpPort,
    @FormParam("httpsPort") int httpsPort) throws URISyntaxException, SiteCreationException
    {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            webAdaptorUrl = sanitize(webAdaptorUrl);
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);

            WebAdaptor webAdaptor = new WebAdaptor(webAdaptorUrl, machineName, machineIP);
            webAdaptor.setHttpPort(httpPort);
            webAdaptor.setHttpsPort(httpsPort);
            webAdaptor.setDescription(description);

            SiteManager.getInstance().getSystemManager().registerWebAdaptor(webAdaptor, true);

            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(stringTable[22])).build();
            } else {
                StringBuffer url = httpServletRequest.getRequestURL();
                if ((url != null) && (url.length() > 0)) {
                    try {
                        // for a matching request protocol the shared key and the adaptor are sent in the response body
                        if (new URL(url.toString()).getProtocol().equalsIgnoreCase(stringTable[24])) {
                            WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                            if (webAdaptorConfig == null) {
                                throw new ResourceNotFoundException();
                            }
                            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
                            jsonObject.put(stringTable[23], webAdaptorConfig.getSharedKey());
                            jsonObject.put(stringTable[25], webAdaptor.getId());
                            jsonObject.put(stringTable[26], webAdaptor.toJSON());
                            jspObject.setObject(jsonObject);
                            return buildResponse(null, new URI(rootUrl), jspObject).build();
                        }
                    } catch (Exception e) {
                        // any failure here falls back to the plain success response
                    }
                }
                return buildResponse(null, new URI(rootUrl), jspObject).build();
            }
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Computes and returns the registered Web Adapter configuration page of the administration site.
     *
     * {@code GET /system/webadaptors/config}
     *
     * @return Web Adapter configuration information
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/config")
    @GET public Response
    getWebAdaptorConfig() throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
            if (webAdaptorConfig == null) {
                throw new ResourceNotFoundException();
            }

            jspObject.setObject(webAdaptorConfig);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[39], stringTable[40]);
            return buildResponse(null, new URI(configUrl), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Computes and returns the registered Web Adapter resource page of the administration site.
     *
     * {@code GET /system/webadaptors/{id}}
     *
     * @return configured Web Adapter resource web page
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/{id}")
    @GET public Response
    webAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorId);
            if (webAdaptor == null) {
                throw new ResourceNotFoundException();
            }

            jspObject.setObject(webAdaptor);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[0] + webAdaptorId,
            webAdaptorId);
            return buildResponse(null, new URI(webAdaptorPageUrl), jspObject).build();
        } catch (Exception e) {
            if (baseContext.getFormat() == Format.JSON) {
                jspObject.setObject(AdminMacros.createJSONErrorObject(e.getMessage(), 404, null));
                return buildResponse(null, new URI(webAdaptorPageUrl), jspObject).build();
            } else {
                jspObject.setObject(e);
                return buildErrorResponse(jspObject).build();
            }
        }
    }

    /**
     * Computes and returns the registered Web Adapter resource page of the administration site.
     *
     * {@code POST /system/webadaptors/{id}}
     *
     * @return configured Web Adapter resource web page
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/{id}")
    @POST public Response
    getWebAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException
    {
        return webAdaptor(webAdaptorId);
    }

    /**
     * Computes and returns the web page to edit Web Adaptors shared key and connection configuration.
     *
     * {@code GET /system/webadaptors/config/update}
     *
     * @return edit Web Adaptors shared key and connection configuration web page
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/config/update")
    @GET public Response
    getUpdateConfig() throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            if (baseContext.getFormat() == Format.HTML) {
                WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                jspObject.setObject(webAdaptorConfig);
                if (branchFlag) {
                    jspObject.setObject(AdminMacros.postOnlyRequest());
                }
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[36], stringTable[34]);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[37] + stringTable[35],
            stringTable[38]);
            return buildResponse(null, new URI(updateConfigUrl), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Allows the administrator to update the shared key and connection configuration of the Web Adaptors.
     *
     * {@code POST /system/webadaptors/config/update}
     *
     * @param webAdaptorConfig Web Adaptors shared key and connection configuration
     * @return the edit Web Adaptor shared key and connection configuration operation output
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/config/update")
    @POST public Response
    updateConfig(@FormParam("webAdaptorsConfig") String webAdaptorConfig) throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            webAdaptorConfig = sanitize(webAdaptorConfig);
            WebAdaptorConfig config = WebAdaptorConfig.fromJSONString(webAdaptorConfig);
            SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(config);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(stringTable[33])).build();
            } else {
                return buildResponse(null, new URI(configUrl), jspObject).build();
            }
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Computes and returns the web page to edit a Web Adaptors resource registered with the administration site.
     *
     * {@code GET /system/webadaptors/{id}/edit}
     *
     * @return edit Web Adaptors resource web page
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/{id}/edit")
    @GET public Response
    getEditWebAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            if (baseContext.getFormat() == Format.HTML) {
                WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorId);
                if (webAdaptor == null) {
                    throw new ResourceNotFoundException();
                }
                jspObject.setObject(webAdaptor);
                jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[6] + webAdaptorId,
                webAdaptorId);
                jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[5] + webAdaptorId
                + "" + stringTable[7], stringTable[4]);
                if (branchFlag) {
                    jspObject.setObject(AdminMacros.postOnlyRequest());
                }
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }
            return buildResponse(new EntityTag(""), new URI(editPageUrl), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Edits a Web Adaptor resource registered with the administration site.
     *
     * {@code POST /system/webadaptors/{id}/edit}
     *
     * @param webAdaptorId Unique Web Adaptor identifier
     * @param machineName Name of the Web server machine
     * @param machineIP IP address of Web server machine
     * @param description Description of the web adaptor
     * @param webAdaptorUrl Web adaptor web access URL prefix
     * @param machineHttpPort HTTP port of machine hosting the web adaptor
     * @param machineHttpsPort HTTPS port of machine hosting the web adaptor
     *
     * @return the edit Web Adaptors resource operation output
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/{id}/edit")
    @POST public Response
    editWebAdaptor(
    @PathParam("id") String webAdaptorId,
    @FormParam("machineName") String machineName,
    @FormParam("machineIP") String machineIP,
    @FormParam("description") String description,
    @FormParam("URL") String webAdaptorUrl,
    @FormParam("httpPort") int machineHttpPort,
    @FormParam("httpsPort") int machineHttpsPort) throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            webAdaptorUrl = sanitize(webAdaptorUrl);

            WebAdaptor webAdaptor = new WebAdaptor(webAdaptorId, machineName, machineIP, description, webAdaptorUrl, machineHttpPort, machineHttpsPort);
            SiteManager.getInstance().getSystemManager().editWebAdaptor(webAdaptor, true);

            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(stringTable[27], 15);
            jspObject.setObject(jsonObject);

            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(stringTable[28])).build();
            } else {
                return buildResponse(null, new URI(rootUrl), jspObject).build();
            }
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Computes and returns the web page to unregister a Web Adaptor resource registered with the administration site.
     *
     * {@code GET /system/webadaptors/{id}/unregister}
     *
     * @return unregister Web Adaptor resource web page
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/{id}/unregister")
    @GET public Response
    getUnregisterWebAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            jspObject.setObject(AdminMacros.postOnlyRequest());
            WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorId);
            if (webAdaptor == null) {
                throw new ResourceNotFoundException();
            }
            jspObject.setObject(webAdaptor);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[8] + webAdaptorId,
            webAdaptorId);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[10] + webAdaptorId
            + "" + stringTable[9], stringTable[11]);

            return buildResponse(new EntityTag(""), new URI(unregisterPageUrl), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Removes a Web Adaptor resource registered with the administration site.
     *
     * {@code POST /system/webadaptors/{id}/unregister}
     *
     * @param webAdaptorId Unique Web Adaptor identifier
     *
     * @return the unregister Web Adaptor resource operation output
     * @throws URISyntaxException if regular URI construction fails
     */
    @Path("/{id}/unregister")
    @POST public Response
    unregisterWebAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptor(webAdaptorId);

            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(stringTable[12], 10);
            jspObject.setObject(jsonObject);

            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(stringTable[13])).build();
            } else {
                return buildResponse(null, new URI(rootUrl), jspObject).build();
            }
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Guard flag; while true, the HTML pages answer POST-only and a languages update keeps only the first language.
     */
    public static boolean branchFlag = false;

    /**
     * Builds the resource breadcrumbs.
     */
    @Override public void
    buildResourceBreadcrumbs()
    {
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[31],
        stringTable[30]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[32],
        stringTable[29]);
    }

    private static final String[] stringTable;

    // Entries are stored XOR-masked and unmasked once when the class is loaded.
    static {
        String[] strings = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 109;
                        break;

                    case 1:
                        mask = 13;
                        break;

                    case 2:
                        mask = 97;
                        break;

                    case 3:
                        mask = 49;
                        break;

                    default:
                        mask = 34;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            strings[index] = new String(chars).intern();
        }
        stringTable = strings;
    }
}
