package com.esri.gw;

import com.esri.gw.util.GWUtil;

import javax.servlet.http.HttpServletRequest;

/** A parsed gateway request. */
public class GWRequest {

    private final String format;

    public GWRequest(HttpServletRequest request) {
        this.format = GWUtil.getParamIgnoreCase("f", request);
    }

    /** The requested response format (the "f" parameter), or null when none was given. */
    public String getFormat() {
        return format;
    }
}
