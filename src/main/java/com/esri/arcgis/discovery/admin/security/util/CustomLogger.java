/*
 * Sends log calls to one of two backends picked once in the constructor: the admin logger, built
 * from the default log, etc and stats directories, or an Apache Commons Log. Each later call
 * checks the stored mode by reference to choose the backend; a mode matching neither constant
 * leaves both loggers null, so every logging call then does nothing.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomLogger
{
  public static final String SERVER = "";
  public static final String PORTAL = "";
  public static final String APPLICATION_MODE = "";

  private Logger adminLogger = null;
  private Log commonsLogger = null;
  private String mode = "";

  public CustomLogger()
  {
	 this(APPLICATION_MODE);
  }
  public CustomLogger(final String applicationMode)
  {
    // The mode is compared with == here and in each logging method, so only a string identical to
    // one of the constants selects a backend.
    this.mode = applicationMode;
    if(applicationMode == SERVER)
    {
  	  String logHome = PathLocator.getDefaultLogHomeDir();
  	  String etc = PathLocator.getEtcDir(false);
  	  String stat = PathLocator.getDefaultStatsDir();
  	  this.adminLogger = LoggerFactory.getAdminLogger(logHome, etc, stat);
    }
    else if(applicationMode == PORTAL)
    {
      this.commonsLogger = LogFactory.getLog(CustomLogger.class);
    }
  }

  public void log(Level level, LogCode code)
  {
    log(level, code, "");
  }

  public void log(Level level, LogCode code, Throwable exception)
  {
    // A null exception logs just the code's message; otherwise the exception's message is appended
    // after a single space.
    log(level, code, (exception!=null) ? " " + exception.getMessage() : "");
  }

  public void log(Level level, LogCode code, String message)
  {
	  if(this.mode == SERVER)
	    this.adminLogger.log(level, code, new String[]{ message });

	  else if(this.mode == PORTAL)
	  {
	    // The code's message is prefixed to the text, with no separator.
	    String s = code.message() + message;
	    switch (level)
	    {
        // VERBOSE, FINE and DEBUG all map to debug; OFF and any unlisted level log nothing.
        case VERBOSE:
         this.commonsLogger.debug(s); 
         break;
        case FINE:
         this.commonsLogger.debug(s);
         break;
        case DEBUG:  
          this.commonsLogger.debug(s);
          break;
        case INFO:
          this.commonsLogger.info(s);
          break;
        case WARNING:
          this.commonsLogger.warn(s);
          break;
        case SEVERE:
          this.commonsLogger.error(s);
          break;
        case OFF:
        default:
          break;
	    }
	  }
  }

  public void debug(String message)
  {
	if(this.mode == SERVER)
      this.adminLogger.debug(message);
	else if(this.mode == PORTAL)
	  this.commonsLogger.debug(message);
  }

  public void debug(Throwable e)
  {
	if(this.mode == SERVER)
      this.adminLogger.debug(e);
	else if(this.mode == PORTAL)
	  this.commonsLogger.debug(e.getLocalizedMessage());
  }

  @SuppressWarnings("unused")
  private java.util.logging.Level toJavaLevel(Level level)
  {
    switch (level)
    {
    case VERBOSE:
      return java.util.logging.Level.FINER;
    case FINE:
      return java.util.logging.Level.FINE;
    case DEBUG:
      return java.util.logging.Level.FINEST;
    case INFO:
      return java.util.logging.Level.INFO;
    case WARNING:
      return java.util.logging.Level.WARNING;
    case SEVERE:
      return java.util.logging.Level.SEVERE;
    case OFF:
    default:
      return java.util.logging.Level.OFF;
    }
  }
}
