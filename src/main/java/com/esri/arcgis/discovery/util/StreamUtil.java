/*
 * Reads a whole stream into memory, as bytes or as UTF-8 text. Neither method closes the stream,
 * which stays the caller's to close.
 */
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/** Stream helpers. */
public class StreamUtil {

    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    public static String readStringFromStream(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
}
