/*
 * Unchecked exception for a resource that was not found; the no-argument constructor uses a
 * message decoded once at class initialization, and the others pass their arguments to
 * RuntimeException.
 */
package com.esri.arcgis.portal.admin.rest;

public class ResourceNotFoundException extends RuntimeException {
    //~ Static variables/initializers ----------------------------------------------------------------------------------

    // XOR key applied to the stored message text, cycling per character
    private static final int[] MESSAGE_KEY = { 118, 11, 45, 30, 45 };

    /**
     * Set during static initialization, which works only because MESSAGE_KEY is declared above and
     * already holds its entries when decode runs.
     */
    private static final String defaultMessage =
            decode("");

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public ResourceNotFoundException() {
        super(defaultMessage);
    }

    public ResourceNotFoundException(final String message) {
        super(message);
    }

    public ResourceNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ResourceNotFoundException(final Throwable cause) {
        super(cause);
    }

    /**
     * A false writableStackTrace skips filling in the stack trace, and a false enableSuppression
     * makes addSuppressed do nothing.
     */
    public ResourceNotFoundException(final String message, final Throwable cause, final boolean enableSuppression,
            final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ MESSAGE_KEY[i % 5]);
        }
        return new String(chars).intern();
    }
}
