package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Resolves install directories under the home folder named by the system
 * property {@code portal.home} or else the environment variable {@code PORTAL_HOME}.
 * Each method returns null when neither is set.
 */
public class PathLocator {

    private static String home() {
        String home = System.getProperty("portal.home");
        if (home == null || home.isEmpty()) {
            home = System.getenv("PORTAL_HOME");
        }
        return home == null || home.isEmpty() ? null : home;
    }

    private static String under(String... parts) {
        String home = home();
        if (home == null) {
            return null;
        }
        StringBuilder path = new StringBuilder(home);
        for (String part : parts) {
            path.append(File.separator).append(part);
        }
        return path.toString();
    }

    public static String getDefaultLogHomeDir() {
        return under("logs");
    }

    /** @param create if true, the folder is created when missing */
    public static String getEtcDir(boolean create) {
        String dir = under("framework", "etc");
        if (dir != null && create) {
            new File(dir).mkdirs();
        }
        return dir;
    }

    public static String getDefaultStatsDir() {
        return under("usr", "stats");
    }
}
