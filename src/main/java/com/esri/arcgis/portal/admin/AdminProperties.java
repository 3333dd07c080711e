package com.esri.arcgis.portal.admin;

import com.esri.arcgis.portal.util.PathFinder;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** Admin settings: the config folder's admin.properties, else the system properties. */
public class AdminProperties {

    public static final String FILE_NAME = "admin.properties";

    private AdminProperties() {
    }

    /** The value of {@code key}, or null when it is set nowhere. */
    public static String get(String key) {
        File file = new File(PathFinder.getConfigDir(), FILE_NAME);
        if (file.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                // an unreadable file gives no values
            }
            String value = props.getProperty(key);
            if (value != null) {
                return value;
            }
        }
        return System.getProperties().getProperty(key);
    }
}
