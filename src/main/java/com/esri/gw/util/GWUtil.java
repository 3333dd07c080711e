package com.esri.gw.util;

import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.util.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/** Request-parameter and JSON helpers of the gateway. */
public class GWUtil {

    /** The value of the request parameter whose name matches ignoring case, or null. */
    public static String getParamIgnoreCase(String name, HttpServletRequest request) {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String param = names.nextElement();
            if (param.equalsIgnoreCase(name)) {
                return request.getParameter(param);
            }
        }
        return null;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** {"success":true|false} with the message when one is given. */
    public static JSONObject successJson(boolean success, String message) {
        JSONObject json = new JSONObject();
        json.put("success", success);
        if (message != null) {
            json.put("message", message);
        }
        return json;
    }

    /** The gateway properties file of the portal home; empty when it is missing. */
    public static Properties loadGWConfig() throws IOException {
        Properties props = new Properties();
        File file = new File(PathFinder.getGwConfigPropertiesFilePath());
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }
}
