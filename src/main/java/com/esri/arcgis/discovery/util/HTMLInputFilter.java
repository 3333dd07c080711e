package com.esri.arcgis.discovery.util;

import java.util.regex.Pattern;

/** Strips HTML tags from input, leaving all other text (including JSON syntax) untouched. */
public class HTMLInputFilter {

    private static final Pattern SCRIPT = Pattern.compile("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");

    /** @param debug kept for callers; it has no effect */
    public HTMLInputFilter(boolean debug) {
    }

    /** Removes script/style elements with their content, then every remaining tag. */
    public String filter(String input) {
        if (input == null) {
            return null;
        }
        return TAG.matcher(SCRIPT.matcher(input).replaceAll("")).replaceAll("");
    }
}
