// Stand-in for the HTTP error exception of the maker's web library (not available here).
package com.esri.commons.web.rest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An error to answer with an HTTP status code, a message and a list of details. */
public class HttpException extends RuntimeException {

    private final int errorCode;
    private final List<String> details = new ArrayList<String>();

    public HttpException(String message) {
        this(500, message, null, null);
    }

    public HttpException(int errorCode, String message, Throwable cause, String[] details) {
        super(message, cause);
        this.errorCode = errorCode;
        if (details != null) {
            this.details.addAll(Arrays.asList(details));
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<String> getDetails() {
        return details;
    }

    /** {"error":{"code":..,"message":..,"details":[..]}} */
    public JSONObject toJSON() {
        JSONObject error = new JSONObject();
        error.put("code", errorCode);
        error.put("message", getMessage() == null ? "" : getMessage());
        error.put("details", new JSONArray(details));
        return new JSONObject().put("error", error);
    }
}
