package com.esri.arcgis.discovery.persistence;

/** Asks whether a container or an item exists. */
public class ExistsRequest {

    private final RequestType type;
    private final String containerName;
    private final String configItemName;

    /** configItemName is null for a CONTAINER request. */
    public ExistsRequest(RequestType type, String containerName, String configItemName) {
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
