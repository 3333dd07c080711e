/*
 * Carries the boolean answer of an exists call; it is false until setExists is called.
 */
package com.esri.arcgis.discovery.persistence;

/** Result of an exists request. */
public class ExistsResponse {

    private boolean exists;

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }
}
