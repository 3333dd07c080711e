package com.esri.arcgis.discovery.persistence;

/** A node of the configuration store: a container or an item inside one. */
public abstract class AbstractItem {

    /** Counter that the file lock layer raises for each write lock while FSLock.breakLoops is set. */
    public static int counter = 0;

    private String containerName;

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }
}
