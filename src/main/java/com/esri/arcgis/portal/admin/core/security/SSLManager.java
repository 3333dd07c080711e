package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.util.PathFinder;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The web server's certificates of this machine. */
public class SSLManager {

    public static final String KEYSTORE_FILE = "keystore.p12";
    public static final String KEYSTORE_PASSWORD = "portal.keystore.password";
    public static final String WEBSERVER_SSL_FILE = "webserver-ssl.json";

    /** The aliases of the PKCS12 keystore in the config folder; none when it is missing. */
    public List<String> listCertificates() throws Exception {
        File file = new File(PathFinder.getConfigDir(), KEYSTORE_FILE);
        if (!file.isFile()) {
            return new ArrayList<String>();
        }
        String password = AdminProperties.get(KEYSTORE_PASSWORD);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, (password == null ? "changeit" : password).toCharArray());
        }
        return Collections.list(keyStore.aliases());
    }

    /** Writes the web server's certificate alias, protocols and cipher suites for this machine. */
    public void updateWebServerCertificateConfigLocal(Map<String, String> properties) throws Exception {
        File file = new File(PathFinder.getConfigDir(), WEBSERVER_SSL_FILE);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new org.json.JSONObject(properties).toString().getBytes(StandardCharsets.UTF_8));
    }
}
