package com.esri.arcgis.discovery.persistence;

/** Lists the child containers and items of a container. */
public class GetAllRequest {

    private final String containerName;
    private final ConfigFilter filter;

    /** filter may be null to accept every item. */
    public GetAllRequest(String containerName, ConfigFilter filter) {
        this.containerName = containerName;
        this.filter = filter;
    }

    public String getContainerName() {
        return containerName;
    }

    public ConfigFilter getFilter() {
        return filter;
    }
}
