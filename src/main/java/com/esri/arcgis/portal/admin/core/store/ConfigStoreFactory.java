package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.util.PathFinder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Finds this machine's config store through the connection file in the config folder. */
public class ConfigStoreFactory {

    public static final String CONNECTION_FILE = "config-store-connection.json";

    private ConfigStoreFactory() {
    }

    public static File getConnectionFile() {
        return new File(PathFinder.getConfigDir(), CONNECTION_FILE);
    }

    /** The connection of this machine, or null when no site exists here. */
    public static ConfigStoreConnection getConfigStoreConnection() {
        File file = getConnectionFile();
        if (!file.isFile()) {
            return null;
        }
        try {
            return new ConfigStoreConnection(readConnectionFromDisk(file.getPath()));
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    /** The config store, or null when there is no connection. */
    public static ConfigStore getConfigStore() {
        ConfigStoreConnection connection = getConfigStoreConnection();
        return connection == null ? null : new ConfigStore(connection);
    }

    /** The site's config store; throws PortalException when the site has none. */
    public static ConfigStore requireConfigStore() {
        ConfigStore store = getConfigStore();
        if (store == null) {
            throw new PortalException("The site has no config store.");
        }
        return store;
    }

    public static JSONObject readConnectionFromDisk(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }
}
