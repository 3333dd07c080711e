package com.esri.arcgis.discovery.persistence;

/** Result of a get; the item is null when nothing was found. */
public class GetResponse {

    private AbstractItem item;

    public AbstractItem getItem() {
        return item;
    }

    public void setItem(AbstractItem item) {
        this.item = item;
    }
}
