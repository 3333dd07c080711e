package com.esri.arcgis.portal.admin.core.util;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** HTTPS scheme socket factory built from a given SSL context. */
public class ContextSocketFactory extends SSLSocketFactory {

    public ContextSocketFactory(SSLContext sslContext) {
        super(sslContext);
    }
}
