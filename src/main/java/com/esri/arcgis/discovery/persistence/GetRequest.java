package com.esri.arcgis.discovery.persistence;

/** Reads a container or an item. */
public class GetRequest extends ItemRequest {

    public GetRequest(RequestType type, String containerName, String configItemName) {
        super(type, containerName, configItemName);
    }
}
