package com.esri.arcgis.discovery.persistence;

/** Asks whether a container or an item exists. */
public class ExistsRequest extends ItemRequest {

    public ExistsRequest(RequestType type, String containerName, String configItemName) {
        super(type, containerName, configItemName);
    }
}
