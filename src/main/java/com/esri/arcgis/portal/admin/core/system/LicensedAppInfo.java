package com.esri.arcgis.portal.admin.core.system;

/** A licensed app of the site and the way it is licensed. */
public class LicensedAppInfo {

    private final String appId;
    private final LicenseType licenseType;

    public LicensedAppInfo(String appId, LicenseType licenseType) {
        this.appId = appId;
        this.licenseType = licenseType;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }
}
