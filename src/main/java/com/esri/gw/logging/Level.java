package com.esri.gw.logging;

/** Log levels of the gateway. */
public enum Level {
    WARNING(java.util.logging.Level.WARNING);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
