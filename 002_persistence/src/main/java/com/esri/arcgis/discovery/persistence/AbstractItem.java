package com.esri.arcgis.discovery.persistence;

/** A node of the configuration store: a container or an item inside one. */
public abstract class AbstractItem {

    /** Shared flag read by the file lock layer; must start at 0. */
    public static int counter = 0;

    private String containerName;

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }
}
