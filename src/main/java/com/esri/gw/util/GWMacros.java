package com.esri.gw.util;

import com.esri.commons.web.rest.HttpException;
import com.esri.gw.GWFormat;

/** Shortcuts for common request checks. */
public class GWMacros {

    /** Throws an HTTP 400 error unless the format is one of the allowed ones. */
    public static void throwInvalidFormatHE(String format, GWFormat[] allowed) {
        for (GWFormat f : allowed) {
            if (f.name().equalsIgnoreCase(format)) {
                return;
            }
        }
        throw new HttpException(400, "Invalid format: " + format, null, null);
    }
}
