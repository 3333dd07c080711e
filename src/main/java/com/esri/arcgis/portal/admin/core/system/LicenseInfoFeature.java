/*
 * Holds one keycode feature with every value fixed at construction. It exposes only the level,
 * expiration, user count and active flag.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.Date;

/** One licensed feature (user level) as read from the keycodes. */
public class LicenseInfoFeature {

    private final LicenseInfo.LicenseLevel level;
    private final String featureCode;
    private final String displayName;
    private final Date expiration;
    private final int userCount;
    private final String version;
    private final boolean active;

    public LicenseInfoFeature(LicenseInfo.LicenseLevel level, String featureCode, String displayName, Date expiration,
            int userCount, String version, boolean active) {
        this.level = level;
        this.featureCode = featureCode;
        this.displayName = displayName;
        this.expiration = expiration;
        this.userCount = userCount;
        this.version = version;
        this.active = active;
    }

    public LicenseInfo.LicenseLevel getLevel() {
        return level;
    }

    public Date getExpiration() {
        return expiration;
    }

    /**
     * Exposes the keycode user count as the maximum number of registered users for this level.
     */
    public int getMaxRegisteredUsers() {
        return userCount;
    }

    /**
     * Validity is just the active flag passed to the constructor; the expiration date is not
     * consulted here.
     */
    public boolean isValid() {
        return active;
    }
}
