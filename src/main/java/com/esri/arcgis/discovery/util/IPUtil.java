package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Local host name lookup. */
public class IPUtil {

    public static String fqlocalhost = null;

    /** Returns the fully qualified name of this machine. */
    public static String getLocalIP() throws UnknownHostException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }
}
