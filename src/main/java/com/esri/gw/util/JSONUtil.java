/*
 * Writes a JSON object as the response body with content type application/json in UTF-8, then
 * flushes it.
 */
package com.esri.gw.util;

import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Writes JSON responses. */
public class JSONUtil {

    public static void jsonObjectResponse(JSONObject json, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Type and encoding are set before getWriter is first called, because the servlet writer's
        // charset is fixed at that call.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json.toString());
        response.getWriter().flush();
    }
}
