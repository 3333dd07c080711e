package com.esri.arcgis.discovery.persistence.objectstore;

import java.util.Date;

/** Metadata of a stored object. */
public class ObjectStoreObjectInfo {

    private String etag;
    private long size;
    private Date lastModified;

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
