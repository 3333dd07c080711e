/*
 * Wraps licence manager JSON without parsing any fields. fromJSONString parses a string first, and
 * SystemManager.updateLicenseManagerLocal stores toJSON as the document.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/** Where the licence manager of the site runs, kept as given. */
public class LicenseManagerInfo implements JSONSerializable {

    private final JSONObject info;

    public LicenseManagerInfo(JSONObject info) {
        this.info = info;
    }

    public static LicenseManagerInfo fromJSONString(String json) {
        return new LicenseManagerInfo(new JSONObject(json));
    }

    @Override
    public JSONObject toJSON() {
        // Returns the held object itself, so changes made to it also change this instance.
        return info;
    }
}
