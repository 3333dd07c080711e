/*
 * Log levels from OFF down to DEBUG, each paired with a java.util.logging level; FileLogger
 * filters by declaration order, so reordering the constants changes which messages are kept.
 */
package com.esri.arcgis.discovery.logging;

public enum Level {
  OFF(java.util.logging.Level.OFF),
  SEVERE(java.util.logging.Level.SEVERE),
  WARNING(java.util.logging.Level.WARNING),
  INFO(java.util.logging.Level.INFO),
  FINE(java.util.logging.Level.FINE),
  VERBOSE(java.util.logging.Level.FINER),
  DEBUG(java.util.logging.Level.FINEST);

  private final java.util.logging.Level javaLevel;

  Level(java.util.logging.Level javaLevel) {
    this.javaLevel = javaLevel;
  }

  /**
   * Trims and upper-cases the name, so " info " gives INFO; an unknown name makes valueOf throw
   * IllegalArgumentException.
   */
  public static Level parse(String name) {
    if (name == null) {
      throw new IllegalArgumentException("Log level is null");
    }
    return valueOf(name.trim().toUpperCase());
  }
}
