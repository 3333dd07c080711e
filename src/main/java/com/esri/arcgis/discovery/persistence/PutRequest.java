/*
 * Pairs what a put addresses, a container or an item, with the item to store.
 * Util.validatePutRequest checks that pairing.
 */
package com.esri.arcgis.discovery.persistence;

/** Stores a container or an item. */
public class PutRequest {

    private final RequestType type;
    private final AbstractItem item;

    public PutRequest(RequestType type, AbstractItem item) {
        this.type = type;
        this.item = item;
    }

    public RequestType getType() {
        return type;
    }

    public AbstractItem getItem() {
        return item;
    }
}
