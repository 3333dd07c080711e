/*
 * Hands out one shared file logger per name and log home. The logger is built on the first
 * request, and any level and age saved in the etc folder are applied at that moment only. Later
 * requests for the same pair return the cached logger, even if they pass a different etcDir or the
 * settings file has changed since.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.FileLogger;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class LoggerFactory {
  /** The file in the etc folder that holds the saved log settings: logLevel, maxLogFileAge and logDir. */
  public static final String LOG_SETTINGS_FILE = "log-settings.json";

  /**
   * Keyed by name|logHome and guarded by the synchronized getLogger, so concurrent first requests
   * still create just one logger.
   */
  private static final Map<String, Logger> LOGGERS = new HashMap<String, Logger>();

  private LoggerFactory() {
  }

  /**
   * Portal loggers are named "portal" and admin ones "server", so the two keep separate files even
   * under the same log home.
   */
  public static Logger getPortalAdminLogger(String logHomeDir, String etcDir, String statsDir) {
    return getLogger("portal", logHomeDir, etcDir);
  }

  public static Logger getAdminLogger(String logHomeDir, String etcDir, String statsDir) {
    return getLogger("server", logHomeDir, etcDir);
  }

  /** The log settings saved in {@code <etcDir>/log-settings.json}, or null when there are none or they cannot be read. */
  public static JSONObject readSavedSettings(String etcDir) {
    File settings = etcDir == null ? null : new File(etcDir, LOG_SETTINGS_FILE);
    if (settings == null || !settings.isFile()) {
      // A missing etc folder or settings file gives null, and the logger keeps its defaults.
      return null;
    }
    try {
      return new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
    } catch (Exception e) {
      // Unreadable or malformed JSON is treated the same as no saved settings.
      return null;
    }
  }

  private static synchronized Logger getLogger(String name, String logHomeDir, String etcDir) {
    String key = name + "|" + logHomeDir;
    Logger logger = LOGGERS.get(key);
    if (logger == null) {
      logger = new FileLogger(name, logHomeDir);
      JSONObject saved = readSavedSettings(etcDir);
      if (saved != null) {
        // A saved logLevel with an unknown name makes Level.parse throw, so the call fails and
        // nothing is cached; absent keys keep the current defaults.
        logger.getConfig().setLogLevel(Level.parse(saved.optString("logLevel", logger.getConfig().getLogLevel().name())));
        logger.getConfig().setMaxLogFileAge(saved.optInt("maxLogFileAge", logger.getConfig().getMaxLogFileAge()));
      }
      LOGGERS.put(key, logger);
    }
    return logger;
  }
}
