package com.esri.arcgis.discovery.util;

import java.util.Objects;

/** Argument checks. */
public class Args {

    /** Throws NullPointerException if any argument is null. */
    public static void checkForNull(Object... args) {
        Objects.requireNonNull(args, "arguments");
        for (int i = 0; i < args.length; i++) {
            Objects.requireNonNull(args[i], "argument " + i + " is null");
        }
    }
}
