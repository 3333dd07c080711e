package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;

/**
 * This node's settings, from system properties with defaults under the home
 * folder: the local database's data folder ({@code portal.db.dir}, default
 * {@code <home>/framework/runtime/pgsql-data}), its port ({@code portal.db.port},
 * default 5432) and the log folder ({@code portal.log.dir}, default {@code <home>/logs}).
 */
public class ConfigManager {

    public String getDBDir() {
        return System.getProperty("portal.db.dir", PathFinder.getRuntimeDir() + File.separator + "pgsql-data");
    }

    public int getDBPort() {
        return Integer.parseInt(System.getProperty("portal.db.port", "5432"));
    }

    public String getLogDir() {
        return System.getProperty("portal.log.dir", PathFinder.getPortalHomeDir() + File.separator + "logs");
    }
}
