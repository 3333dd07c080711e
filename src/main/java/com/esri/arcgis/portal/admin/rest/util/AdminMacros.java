package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.HttpException;

/** Small JSON answers shared by the rest resources. */
public class AdminMacros {

    /** {"status":"success"}; callers add their own entries. */
    public static JSONObject createOperationSuccessObject() {
        JSONObject json = new JSONObject();
        json.put("status", "success");
        return json;
    }

    /** The answer to a GET on an operation that only supports POST. */
    public static Object postOnlyRequest() {
        return createJSONErrorObject("This operation supports POST requests only.", 405, null);
    }

    /** {"status":"error","messages":[..]} */
    public static JSONObject createJSONErrorObject(String[] messages) {
        JSONObject json = new JSONObject();
        json.put("status", "error");
        json.put("messages", toArray(messages));
        return json;
    }

    /** {"status":"error","messages":[message],"code":code}, plus "details" when given. */
    public static Object createJSONErrorObject(String message, int code, String[] details) {
        JSONObject json = createJSONErrorObject(new String[] { message });
        json.put("code", code);
        if (details != null) {
            json.put("details", toArray(details));
        }
        return json;
    }

    /** The value as an integer, the default when blank; a value that is not an integer is a bad request. */
    public static int getValidInteger(String value, String paramName, int defaultValue) {
        if (WebUtil.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new HttpException(400, "Invalid value for parameter '" + paramName + "': " + value, e, null);
        }
    }

    private static JSONArray toArray(String[] values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }
}
