package com.esri.arcgis.portal.util;

/** Argument checks. */
public class Args {

    private Args() {
    }

    /** Throws NullPointerException when any argument is null. */
    public static void checkForNull(Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                throw new NullPointerException("Argument " + (i + 1) + " is null");
            }
        }
    }
}
