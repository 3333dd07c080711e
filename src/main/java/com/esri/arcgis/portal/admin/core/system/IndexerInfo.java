package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/** The search indexer settings of this machine, kept as given. */
public class IndexerInfo implements JSONSerializable {

    private final JSONObject info;

    public IndexerInfo(String json) {
        this.info = new JSONObject(json);
    }

    @Override
    public JSONObject toJSON() {
        return info;
    }
}
