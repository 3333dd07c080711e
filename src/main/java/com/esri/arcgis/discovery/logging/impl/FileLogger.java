/*
 * Writes each accepted message as one line holding a timestamp, the level and the calling thread's
 * user name. The file is opened and closed on every write. The level check reads the logger's
 * LogConfig at write time, so a level changed through getConfig takes effect on the next call.
 */
package com.esri.arcgis.discovery.logging.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.UserContext;

/**
 * A logger that appends coded messages to {@code <logHome>/<name>/<name>.log}
 * (the system's temporary folder when no log home is set). Messages below the
 * configured level are dropped; debug lines are written at DEBUG.
 */
public class FileLogger implements Logger {

  private final File file;
  private final LogConfig config = new LogConfig();

  public FileLogger(String name, String logHomeDir) {
    // With no log home the file goes to <tmp>/<name>/<name>.log, and getConfig reports that folder
    // as the log directory.
    String home = logHomeDir != null ? logHomeDir : System.getProperty("java.io.tmpdir");
    File dir = new File(home, name);
    config.setLogDir(dir.getPath());
    this.file = new File(dir, name + ".log");
  }

  public void log(Level level, LogCode code) {
    write(level, code.message());
  }

  public void log(Level level, LogCode code, String... args) {
    String text = code.message();
    // With no arguments the message text is written as it stands, so its {0} placeholders stay
    // literal.
    if (args != null && args.length > 0) {
      text = code.params((Object[]) args).message();
    }
    write(level, text);
  }

  public void log(Level level, LogCode code, Throwable t) {
    write(level, code.message() + " " + stackTrace(t));
  }

  public void debug(String message) {
    write(Level.DEBUG, message);
  }

  public void debug(Throwable t) {
    write(Level.DEBUG, stackTrace(t));
  }

  public LogConfig getConfig() {
    return config;
  }

  private static String stackTrace(Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  private synchronized void write(Level level, String text) {
    // A lower ordinal means more severe: with WARNING configured, SEVERE (1) and WARNING (2) pass
    // and INFO (3) is dropped; OFF on either side drops the message.
    if (level == Level.OFF || config.getLogLevel() == Level.OFF
        || level.ordinal() > config.getLogLevel().ordinal()) {
      return;
    }
    // The folder is created on demand, so a missing log directory is made by the first line
    // written.
    file.getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(file, true)) {
      out.write(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSS").format(new Date()) + " " + level + " ["
          + UserContext.getUserName() + "] " + text + System.lineSeparator());
    } catch (Exception e) {
      // If the file cannot be written, the line goes to standard error with the failure's stack
      // frames instead.
      System.err.println(level + " " + text + " " + Arrays.toString(e.getStackTrace()));
    }
  }
}
