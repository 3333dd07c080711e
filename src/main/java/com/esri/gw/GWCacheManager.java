package com.esri.gw;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The gateway's cache-admin operation: re-initializes gateway components or clears the cache. */
public interface GWCacheManager {

    void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest);
}
