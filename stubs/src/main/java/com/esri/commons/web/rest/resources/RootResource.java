// Stand-in for the base JAX-RS resource of the maker's web library (not available here).
package com.esri.commons.web.rest.resources;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JsonConverterException;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.ContainerRequest;
import org.json.JSONException;

/**
 * Base of the rest resources. Jersey makes one instance per request and injects the request, from which
 * the format ("f", query or form), the JSONP callback ("callback") and a fresh JspObject are taken.
 */
public class RootResource {

    protected BaseContext baseContext;

    @Context
    protected HttpServletRequest httpServletRequest;

    public RootResource() {
    }

    @Context
    public void setRequestContext(HttpServletRequest request, ContainerRequest containerRequest) {
        this.httpServletRequest = request;
        // a form body read by the container no longer shows in the servlet parameters
        MultivaluedMap<String, String> form = null;
        if (MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(containerRequest.getMediaType())) {
            containerRequest.bufferEntity();
            form = containerRequest.readEntity(Form.class).asMap();
        }
        this.baseContext = new BaseContext(BaseContext.toFormat(parameter(request, form, "f")),
                parameter(request, form, "callback"), new JspObject());
    }

    /** HTML: a small page with the breadcrumbs and the object's JSON; otherwise the JSON text. */
    public Response.ResponseBuilder buildResponse(EntityTag etag, URI view, JspObject jspObject) {
        Response.ResponseBuilder builder;
        if (baseContext.getFormat() == Format.HTML) {
            builder = Response.ok(htmlPage(jspObject), MediaType.TEXT_HTML_TYPE.withCharset("UTF-8"));
        } else {
            String json;
            try {
                json = generateJsonString(jspObject);
            } catch (JsonConverterException e) {
                return errorResponse(new HttpException(500, e.getMessage(), e, null));
            }
            builder = Response.ok(json, jsonType());
        }
        if (etag != null) {
            builder.tag(etag);
        }
        return builder;
    }

    /** Answers the exception held in the JspObject, turned into an HttpException and stored back. */
    public Response.ResponseBuilder buildErrorResponse(JspObject jspObject) {
        HttpException error = toHttpException(jspObject.getObject());
        jspObject.setObject(error);
        String json;
        try {
            json = generateJsonString(jspObject);
        } catch (JsonConverterException e) {
            json = error.toJSON().toString();
        }
        return Response.status(error.getErrorCode()).entity(json).type(jsonType());
    }

    /** Serialises an HttpException as {"error":{"code":..,"message":..,"details":[..]}}. */
    protected String generateJsonString(JspObject jspObject) throws JsonConverterException {
        Object obj = jspObject.getObject();
        if (!(obj instanceof HttpException)) {
            throw new JsonConverterException("Cannot write " + (obj == null ? "null" : obj.getClass().getName())
                    + " as JSON", null);
        }
        try {
            Format format = baseContext.getFormat();
            String json = format == Format.PJSON || format == Format.TJSON
                    ? ((HttpException) obj).toJSON().toString(4) : ((HttpException) obj).toJSON().toString();
            String callback = baseContext.getCallbackFunctionName();
            return WebUtil.isBlank(callback) ? json : callback + "(" + json + ");";
        } catch (JSONException e) {
            throw new JsonConverterException(e.getMessage(), e);
        }
    }

    private static String parameter(HttpServletRequest request, MultivaluedMap<String, String> form, String name) {
        String value = request.getParameter(name);
        return value == null && form != null ? form.getFirst(name) : value;
    }

    private Response.ResponseBuilder errorResponse(HttpException error) {
        return Response.status(error.getErrorCode()).entity(error.toJSON().toString()).type(jsonType());
    }

    private MediaType jsonType() {
        return WebUtil.isBlank(baseContext.getCallbackFunctionName())
                ? MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")
                : new MediaType("application", "javascript", "UTF-8");
    }

    private static HttpException toHttpException(Object obj) {
        if (obj instanceof HttpException) {
            return (HttpException) obj;
        }
        Throwable cause = obj instanceof Throwable ? (Throwable) obj : null;
        String message = cause != null ? cause.getMessage() : String.valueOf(obj);
        int code = 500;
        if (cause != null && cause.getClass().getSimpleName().endsWith("NotFoundException")) {
            code = 404;
        } else if (cause instanceof IllegalArgumentException) {
            code = 400;
        }
        return new HttpException(code, message, cause, null);
    }

    private String htmlPage(JspObject jspObject) {
        // the JSON the pretty format would give, without a callback
        BaseContext requestContext = baseContext;
        String json;
        baseContext = new BaseContext(Format.PJSON, null, jspObject);
        try {
            json = generateJsonString(jspObject);
        } catch (JsonConverterException e) {
            json = e.getMessage();
        } finally {
            baseContext = requestContext;
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body>\n<p>");
        String separator = "";
        for (Map.Entry<String, String> crumb : jspObject.getBreadcrumbs().entrySet()) {
            page.append(separator).append("<a href=\"").append(escape(crumb.getKey())).append("\">")
                    .append(escape(crumb.getValue())).append("</a>");
            separator = " &gt; ";
        }
        page.append("</p>\n<pre>").append(escape(json)).append("</pre>\n</body></html>\n");
        return page.toString();
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
