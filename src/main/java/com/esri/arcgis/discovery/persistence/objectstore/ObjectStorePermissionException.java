package com.esri.arcgis.discovery.persistence.objectstore;

/** The store cannot be written. */
public class ObjectStorePermissionException extends Exception {

    private static final long serialVersionUID = 1L;
}
