// Stand-in for the web utilities of the maker's web library (not available here).
package com.esri.commons.web.data.util;

public class WebUtil {

    /** True for null, empty or whitespace-only strings. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
