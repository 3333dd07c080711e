package com.esri.arcgis.discovery.persistence.objectstore;

/** Parameter of IObjectStore.copyContents; no store here reads any field of it. */
public class CopyRequest {
}
