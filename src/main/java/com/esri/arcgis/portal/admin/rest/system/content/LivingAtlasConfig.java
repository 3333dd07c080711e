/*
 * Holds a single enabled flag and converts it to and from a JSON object under the key enabled.
 */
package com.esri.arcgis.portal.admin.rest.system.content;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/** Whether the curated content is enabled; stored in the config store as {"enabled":..}. */
public class LivingAtlasConfig implements JSONSerializable {

    private boolean enabled;

    public LivingAtlasConfig() {
    }

    public static LivingAtlasConfig fromJSON(JSONObject json) {
        LivingAtlasConfig config = new LivingAtlasConfig();
        // A missing enabled key counts as disabled. A new instance is also disabled, because the
        // boolean field defaults to false.
        config.setEnabled(json.optBoolean("enabled", false));
        return config;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("enabled", enabled);
        return json;
    }
}
