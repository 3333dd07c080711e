// Stand-in for the per-request context of the maker's web library (not available here).
package com.esri.commons.web.rest.resources;

import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

/** Format, JSONP callback and view model of one request. */
public class BaseContext {

    private final Format format;
    private final String callbackFunctionName;
    private final JspObject jspObject;

    public BaseContext(Format format, String callbackFunctionName, JspObject jspObject) {
        this.format = format;
        this.callbackFunctionName = callbackFunctionName;
        this.jspObject = jspObject;
    }

    public JspObject getJspObject() {
        return jspObject;
    }

    public Format getFormat() {
        return format;
    }

    public String getCallbackFunctionName() {
        return callbackFunctionName;
    }

    /** The format named by the "f" parameter: json, pjson, tjson; anything else is HTML. */
    public static Format toFormat(String f) {
        if ("json".equalsIgnoreCase(f)) {
            return Format.JSON;
        } else if ("pjson".equalsIgnoreCase(f)) {
            return Format.PJSON;
        } else if ("tjson".equalsIgnoreCase(f)) {
            return Format.TJSON;
        }
        return Format.HTML;
    }
}
