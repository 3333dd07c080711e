/*
 * Plain mutable holder for an object's entity tag, size and last-modified time; size defaults to 0
 * and the others to null until set.
 */
package com.esri.arcgis.discovery.persistence.objectstore;

import java.util.Date;

/** Metadata of a stored object. */
public class ObjectStoreObjectInfo {

    private String etag;
    private long size;
    private Date lastModified;

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    /**
     * The Date is stored by reference, so later changes the caller makes to it show here.
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
