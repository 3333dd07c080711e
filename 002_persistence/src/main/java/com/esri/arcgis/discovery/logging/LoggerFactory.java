package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.logging.impl.FileLogger;
import java.util.HashMap;
import java.util.Map;

public final class LoggerFactory {
  private static final Map<String, Logger> LOGGERS = new HashMap<String, Logger>();

  private LoggerFactory() {
  }

  public static Logger getPortalAdminLogger(String logHomeDir, String etcDir, String statsDir) {
    return getLogger("portal", logHomeDir);
  }

  public static Logger getAdminLogger(String logHomeDir, String etcDir, String statsDir) {
    return getLogger("server", logHomeDir);
  }

  private static synchronized Logger getLogger(String name, String logHomeDir) {
    String key = name + "|" + logHomeDir;
    Logger logger = LOGGERS.get(key);
    if (logger == null) {
      logger = new FileLogger(name, logHomeDir);
      LOGGERS.put(key, logger);
    }
    return logger;
  }
}
