package com.esri.arcgis.discovery.persistence;

/** Removes a container or an item. */
public class RemoveRequest extends ItemRequest {

    public RemoveRequest(RequestType type, String containerName, String configItemName) {
        super(type, containerName, configItemName);
    }
}
