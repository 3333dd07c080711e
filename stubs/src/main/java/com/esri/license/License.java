// Stand-in for the maker's licensing library (not available here). It always refuses:
// it reads no keycodes file, offers no features and never answers with a success status.
package com.esri.license;

import java.util.ArrayList;

public class License {

    public enum EsriApplication {
        esriArcGISPortal
    }

    public enum EsriFeatureCode {
        esriPortalLvl1, esriPortalLvl2
    }

    public enum esriLicenseStatus {
        licenseStatusSuccess, licenseStatusNotLicensed
    }

    public License(String keycodesPath, EsriApplication application, int version) {
    }

    /** No feature is ever available. */
    public ArrayList<EsriFeatureCode> getAllAvailableFeatures() {
        return new ArrayList<EsriFeatureCode>();
    }

    public int getVersion() {
        return 0;
    }

    /** Millisecond timestamp 0: expired long ago. */
    public String getExpirationDate(EsriFeatureCode feature) {
        return "0";
    }

    public String getFeatureDisplayName(EsriFeatureCode feature) {
        return feature.name();
    }

    public int getFeatureUserCount(EsriFeatureCode feature) {
        return 0;
    }

    public esriLicenseStatus canIRun(EsriFeatureCode feature) {
        return esriLicenseStatus.licenseStatusNotLicensed;
    }
}
