/*
 * Collects licence data for display: a validity flag, user counts, an expiration string and at
 * most one Feature per LicenseLevel. Each Feature pairs the keycode entry (LicenseInfoFeature)
 * with the registered-user count for the same level (LicensedUserInfoFeature). It takes its level
 * from whichever of the two is present.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Summary of the portal licence: validity, one feature per user level, and the maximum and current
 * number of registered users. Features are kept by level, so adding a feature for a level already
 * present replaces it (callers add while iterating over getFeatures()).
 */
public class LicenseInfo {

    public enum LicenseLevel {
        LEVEL1,
        LEVEL2
    }

    public static class Feature {

        private final LicenseInfoFeature licenseInfoFeature;
        private final LicensedUserInfoFeature licensedUserInfoFeature;

        Feature(LicenseInfoFeature licenseInfoFeature, LicensedUserInfoFeature licensedUserInfoFeature) {
            this.licenseInfoFeature = licenseInfoFeature;
            this.licensedUserInfoFeature = licensedUserInfoFeature;
        }

        public LicenseLevel getLevel() {
            // The keycode level wins; the user-count level is used only when there is no keycode
            // entry, and the result is null when both are null.
            if (licenseInfoFeature != null) {
                return licenseInfoFeature.getLevel();
            }
            return licensedUserInfoFeature == null ? null : licensedUserInfoFeature.getLevel();
        }

        public LicenseInfoFeature getLicenseInfoFeature() {
            return licenseInfoFeature;
        }

        public LicensedUserInfoFeature getLicensedUserInfoFeature() {
            return licensedUserInfoFeature;
        }
    }

    /**
     * LinkedHashMap keeps levels in first-insertion order; adding a level again replaces the value
     * but keeps its original place.
     */
    private final Map<LicenseLevel, Feature> features = new LinkedHashMap<LicenseLevel, Feature>();
    private boolean valid;
    /**
     * -1 means not set, which keeps it distinct from a real count of zero.
     */
    private int maxRegisteredUsers = -1;
    private int currentRegisteredUsers = -1;
    private String expiration;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public List<Feature> getFeatures() {
        // Returns a copy of the values, so adding features while iterating over the result does
        // not disturb the map.
        return new ArrayList<Feature>(features.values());
    }

    public Feature getFeatureByLevel(LicenseLevel level) {
        return features.get(level);
    }

    public void addFeature(LicenseInfoFeature licenseInfoFeature, LicensedUserInfoFeature licensedUserInfoFeature) {
        Feature feature = new Feature(licenseInfoFeature, licensedUserInfoFeature);
        // The key comes from Feature.getLevel, so if LEVEL2 is added twice only the second one
        // remains.
        features.put(feature.getLevel(), feature);
    }

    public int getMaxRegisteredUsers() {
        return maxRegisteredUsers;
    }

    public void setMaxRegisteredUsers(int maxRegisteredUsers) {
        this.maxRegisteredUsers = maxRegisteredUsers;
    }

    public void setCurrentRegisteredUsers(int currentRegisteredUsers) {
        this.currentRegisteredUsers = currentRegisteredUsers;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
}
