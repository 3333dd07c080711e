package com.esri.arcgis.portal.util;

import java.io.File;

/**
 * The paths of the portal install, all under one home folder: the system property
 * {@code portal.home}, else the environment variable {@code PORTAL_HOME}, else
 * {@code <java.io.tmpdir>/portal-home}.
 */
public class PathFinder {

    private PathFinder() {
    }

    public static String getPortalHomeDir() {
        String home = System.getProperty("portal.home");
        if (home == null || home.isEmpty()) {
            home = System.getenv("PORTAL_HOME");
        }
        if (home == null || home.isEmpty()) {
            home = System.getProperty("java.io.tmpdir") + File.separator + "portal-home";
        }
        return home;
    }

    private static String under(String... parts) {
        StringBuilder path = new StringBuilder(getPortalHomeDir());
        for (String part : parts) {
            path.append(File.separator).append(part);
        }
        return path.toString();
    }

    public static String getConfigDir() {
        return under("framework", "etc");
    }

    public static String getRuntimeDir() {
        return under("framework", "runtime");
    }

    public static String getTemplateDir() {
        return under("framework", "templates");
    }

    /** The tokenized copies of the template files; created when {@code create} is true. */
    public static String getTokenizedFilesDir(boolean create) {
        String dir = under("framework", "templates", "tokenized");
        if (create) {
            new File(dir).mkdirs();
        }
        return dir;
    }

    public static String getWebAppsDir() {
        return under("framework", "webapps");
    }

    /** The database binaries home: the property {@code portal.db.home}, else the bundled copy. */
    public static String getDBHomeDir() {
        String dir = System.getProperty("portal.db.home");
        return dir == null || dir.isEmpty() ? under("framework", "runtime", "pgsql") : dir;
    }

    /** The web server home: the property {@code portal.webserver.home}, else the bundled copy. */
    public static String getWebServerHomeDir() {
        String dir = System.getProperty("portal.webserver.home");
        return dir == null || dir.isEmpty() ? under("framework", "runtime", "tomcat") : dir;
    }

    public static String getGwConfigPropertiesFilePath() {
        return under("framework", "etc", "gw-config.properties");
    }

    public static String getGWConfigPortalXmlFilePath() {
        return under("framework", "etc", "gw-portal.xml");
    }

    /** Exists while an uninstall is part of an upgrade. */
    public static File getUpgradeFile() {
        return new File(under("framework", "etc", "upgrade.flag"));
    }

    /** One process name per line; read and deleted by the node agent's watchdog. */
    public static File getProcessTerminationFile() {
        return new File(under("framework", "etc", "terminate-processes.txt"));
    }
}
