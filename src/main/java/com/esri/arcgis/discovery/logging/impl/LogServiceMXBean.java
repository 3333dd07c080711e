package com.esri.arcgis.discovery.logging.impl;

/** The log service's management interface. */
public interface LogServiceMXBean {

  /** Closes the current log file so that the next message starts it again. */
  void resetCurrentLog();

  /** The number of days log files are kept; -1 keeps them for ever. */
  int getMaxLogFileAge();

  void setMaxLogFileAge(int days);
}
