/*
 * Mutable settings that each logger owns and reads on every write; the defaults are level WARNING
 * and a maximum file age of 90, and the directory stays null until a logger sets it.
 */
package com.esri.arcgis.discovery.logging;

public class LogConfig {
  private String logDir;
  private Level logLevel = Level.WARNING;
  private int maxLogFileAge = 90;

  public String getLogDir() {
    return logDir;
  }

  public void setLogDir(String logDir) {
    this.logDir = logDir;
  }

  public Level getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(Level logLevel) {
    this.logLevel = logLevel;
  }

  public int getMaxLogFileAge() {
    return maxLogFileAge;
  }

  public void setMaxLogFileAge(int maxLogFileAge) {
    this.maxLogFileAge = maxLogFileAge;
  }
}
