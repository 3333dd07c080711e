/*
 * Checked base failure of IObjectStore calls; both constructors pass straight to Exception, and
 * the second keeps the underlying cause for stack traces.
 */
package com.esri.arcgis.discovery.persistence.objectstore;

/** An object store operation failed. */
public class ObjectStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectStoreException(String message) {
        super(message);
    }

    public ObjectStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
