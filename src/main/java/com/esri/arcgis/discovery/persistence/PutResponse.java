/*
 * Carries the entity tag of what a put stored.
 */
package com.esri.arcgis.discovery.persistence;

/** Result of a put. */
public class PutResponse {

    private String eTag;

    public String getETag() {
        return eTag;
    }

    /**
     * Returns this so a response can be built and filled in one expression.
     */
    public PutResponse setETag(String eTag) {
        this.eTag = eTag;
        return this;
    }
}
