package com.esri.arcgis.discovery.persistence;

/** Reads a container or an item. */
public class GetRequest {

    private final RequestType type;
    private final String containerName;
    private final String configItemName;

    /** configItemName is null for a CONTAINER request. */
    public GetRequest(RequestType type, String containerName, String configItemName) {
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
