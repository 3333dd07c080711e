/*
 * Carries only a machine's name. The name is read from the required machineName key of a JSON
 * object, and toJSON writes it back under the same key.
 */
package com.esri.arcgis.portal.admin.rest.machines;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/** A machine of the portal site. */
public class PortalMachine implements JSONSerializable {

    private final String machineName;

    public PortalMachine(JSONObject json) {
        this.machineName = json.getString("machineName");
    }

    public String getMachineName() {
        return machineName;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("machineName", machineName);
        return json;
    }
}
