package com.esri.arcgis.discovery.persistence;

/** A request naming a container or one item in it. */
public abstract class ItemRequest {

    private final RequestType type;
    private final String containerName;
    private final String configItemName;

    /** configItemName is null for a CONTAINER request. */
    protected ItemRequest(RequestType type, String containerName, String configItemName) {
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
