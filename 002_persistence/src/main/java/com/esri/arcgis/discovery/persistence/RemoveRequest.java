package com.esri.arcgis.discovery.persistence;

/** Removes a container or an item. */
public class RemoveRequest {

    private final RequestType type;
    private final String containerName;
    private final String configItemName;

    /** configItemName is null for a CONTAINER request. */
    public RemoveRequest(RequestType type, String containerName, String configItemName) {
        this.type = type;
        this.containerName = containerName;
        this.configItemName = configItemName;
    }

    public RequestType getType() {
        return type;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getConfigItemName() {
        return configItemName;
    }
}
