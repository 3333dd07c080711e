package com.esri.arcgis.discovery.persistence;

/** What a request addresses. */
public enum RequestType {
    CONTAINER, ITEM
}
