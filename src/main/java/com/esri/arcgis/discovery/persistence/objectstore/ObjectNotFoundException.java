/*
 * Signals a missing object. Because it extends ObjectStoreException, a handler for that type also
 * catches it unless an earlier catch targets this one.
 */
package com.esri.arcgis.discovery.persistence.objectstore;

/** The requested object does not exist. */
public class ObjectNotFoundException extends ObjectStoreException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
