package com.esri.arcgis.discovery.persistence;

import java.util.List;

/** Result of a getAll: Container and ConfigItem entries. */
public class GetAllResponse {

    private List<AbstractItem> itemsList;

    public List<AbstractItem> getItemsList() {
        return itemsList;
    }

    public void setItemsList(List<AbstractItem> itemsList) {
        this.itemsList = itemsList;
    }
}
