/*
 * Holds one stored item: its name, a content stream and an entity tag, on top of the container
 * name from AbstractItem. Every field is plain mutable state set through setters.
 */
package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

/** A named content stream inside a container. */
public class ConfigItem extends AbstractItem {

    private String configItemName;
    /**
     * The stream is kept as given and is not read here.
     */
    private InputStream content;
    /**
     * Entity tag of the stored version; null until set.
     */
    private String eTag;

    public String getConfigItemName() {
        return configItemName;
    }

    public void setConfigItemName(String configItemName) {
        this.configItemName = configItemName;
    }

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }
}
