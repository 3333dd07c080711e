/*
 * Immutable settings object with a single flag, read from and written to the post-upgrade-config
 * document through toJSON and fromJSON.
 */
package com.esri.arcgis.portal.admin.core.site.migration;

import com.esri.arcgis.discovery.json.JSONObject;

/** Settings applied after an upgrade; each update gives a new instance. */
public class PostUpgradeConfig {

    /**
     * Shared default with the Living Atlas upgrade flag off; because no field can change, one
     * instance serves every caller.
     */
    private static final PostUpgradeConfig instance = new PostUpgradeConfig(false);

    private final boolean upgradeLivingAtlasEnabled;

    private PostUpgradeConfig(boolean upgradeLivingAtlasEnabled) {
        this.upgradeLivingAtlasEnabled = upgradeLivingAtlasEnabled;
    }

    /** The default config. */
    public static PostUpgradeConfig getInstance() {
        return instance;
    }

    public boolean isUpgradeLivingAtlasEnabled() {
        return upgradeLivingAtlasEnabled;
    }

    /**
     * Returns a new instance and leaves this one unchanged, so callers must keep the result:
     * getInstance().updateUpgradeLivingAtlasEnabled(true) reports true, while getInstance() still
     * reports false.
     */
    public PostUpgradeConfig updateUpgradeLivingAtlasEnabled(boolean enabled) {
        return new PostUpgradeConfig(enabled);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("upgradeLivingAtlasEnabled", upgradeLivingAtlasEnabled);
        return json;
    }

    public static PostUpgradeConfig fromJSON(JSONObject json) {
        // A missing key reads as false, the same as the default instance.
        return new PostUpgradeConfig(json.optBoolean("upgradeLivingAtlasEnabled", false));
    }
}
