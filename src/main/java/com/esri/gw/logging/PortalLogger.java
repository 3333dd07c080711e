/*
 * Sends gateway log calls to the java.util.logging logger named com.esri.gw, mapping each gateway
 * level to its JUL level; throwables go out at FINE.
 */
package com.esri.gw.logging;

import java.util.logging.Logger;

/** The gateway logger. */
public class PortalLogger {

    private static final Logger logger = Logger.getLogger("com.esri.gw");

    public static void debug(Throwable t) {
        logger.log(java.util.logging.Level.FINE, t.getMessage(), t);
    }

    public static void log(Level level, String message) {
        logger.log(level.julLevel, message);
    }
}
