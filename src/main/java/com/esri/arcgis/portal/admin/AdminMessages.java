/*
 * Holds fixed administrator message texts; message returns the raw text, while getMessage fills
 * the {0}, {1}, {2} placeholders from its arguments in order.
 */
package com.esri.arcgis.portal.admin;

import java.text.MessageFormat;

/** Messages shown to administrators. */
public enum AdminMessages {
    SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS("The server refused the credentials while generating a token."),
    FAILED_GENERATE_TOKEN_FOR_SERVER("Failed to generate a token from {0} for the user {1}: {2}"),
    FAILED_TO_GET_URL("Failed to get the URL {0}."),
    FAILED_TO_POST_URL("Failed to post to the URL {0}.");

    private final String text;

    AdminMessages(String text) {
        this.text = text;
    }

    public String message() {
        return text;
    }

    public String getMessage(String... args) {
        return MessageFormat.format(text.replace("'", "''"), (Object[]) args);
    }
}
