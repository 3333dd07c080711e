/*
 * A mutable pair of a level and a registered-user count, filled through setters. Until they are
 * set, the count is 0 and the level is null. LicenseInfo.Feature uses this level only when there
 * is no keycode entry.
 */
package com.esri.arcgis.portal.admin.core.system;

/** How many users are registered at one licensed level. */
public class LicensedUserInfoFeature {

    private int currentRegisteredUsers;
    private LicenseInfo.LicenseLevel level;

    public int getCurrentRegisteredUsers() {
        return currentRegisteredUsers;
    }

    public void setCurrentRegisteredUsers(int currentRegisteredUsers) {
        this.currentRegisteredUsers = currentRegisteredUsers;
    }

    public LicenseInfo.LicenseLevel getLevel() {
        return level;
    }

    public void setLevel(LicenseInfo.LicenseLevel level) {
        this.level = level;
    }
}
