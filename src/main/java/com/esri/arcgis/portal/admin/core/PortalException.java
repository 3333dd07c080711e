/*
 * An unchecked exception for failed portal administration operations, built from a LogCode, a
 * message, a cause, or a message and cause.
 */
package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.discovery.logging.LogCode;

/** A failure of a portal administration operation. */
public class PortalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PortalException(LogCode code) {
        // Only the code's message text is kept, not the LogCode itself.
        super(code.message());
    }

    public PortalException(String message) {
        super(message);
    }

    public PortalException(String message, Throwable cause) {
        super(message, cause);
    }

    public PortalException(Throwable cause) {
        super(cause);
    }
}
