/*
 * The logging calls used across the server: coded messages at a level, optionally with arguments
 * or a throwable, plus debug lines.
 */
package com.esri.arcgis.discovery.logging;

public interface Logger {
  void log(Level level, LogCode code);

  void log(Level level, LogCode code, String... args);

  void log(Level level, LogCode code, Throwable t);

  void debug(String message);

  void debug(Throwable t);

  LogConfig getConfig();
}
