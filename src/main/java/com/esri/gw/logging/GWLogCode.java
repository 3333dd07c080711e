package com.esri.gw.logging;

import java.text.MessageFormat;

/** Gateway log codes; params fills the code's message. */
public enum GWLogCode {
    UNABLE_TO_CLEAR_CACHE("Unable to clear the gateway cache: {0}");

    private final String message;

    GWLogCode(String message) {
        this.message = message;
    }

    public String params(Object... args) {
        return MessageFormat.format(message, args);
    }
}
