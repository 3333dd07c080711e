/*
 * Hands out signature tools for apps. The verifier comes from the two injected verifiers, chosen
 * by the license type that the site's system manager records for the app ID. The signer is the
 * single injected user-entitlements signer. When no type matches, the shared static flag on
 * GWSecurityRequestHandlerPortalImpl decides whether the static counter in
 * GWProConfigPortalInitializer is bumped.
 */
package com.esri.gw.pro;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseType;
import com.esri.arcgis.portal.admin.core.system.LicensedAppInfo;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

import java.util.Map;

public class GWProConfigPortalImpl implements GWProConfig {
    private GWSignatureVerifier authorizationVerifier;
    private GWSignatureVerifier entitlementVerifier;
    private GWSigner userEntitlementsSigner;

    public GWProConfigPortalImpl(GWSignatureVerifier lmEntitlementsSignatureVerifier,
            GWSignatureVerifier myEsriEntitlementsSignatureVerifier, GWSigner userEntitlementsSigner) {
        this.authorizationVerifier = lmEntitlementsSignatureVerifier;
        this.entitlementVerifier = myEsriEntitlementsSignatureVerifier;
        this.userEntitlementsSigner = userEntitlementsSigner;
    }

    @Override
    public GWSignatureVerifier getOrgEntitlementsSignatureVerifier(String appId) {
        // The map is raw, so each lookup is cast to LicensedAppInfo; an app ID missing from the
        // map yields null and the getLicenseType call then throws NullPointerException.
        Map appMap = SiteManager.getInstance().getSystemManager().getLicensedAppInfoMap();

        if (((LicensedAppInfo) appMap.get(appId)).getLicenseType().equals(LicenseType.AUTHORIZATION)) {
            return this.authorizationVerifier;
        }

        if (((LicensedAppInfo) appMap.get(appId)).getLicenseType().equals(LicenseType.ENTITLEMENT)) {
            return this.entitlementVerifier;
        }
        // This runs only when the type is neither AUTHORIZATION nor ENTITLEMENT.
        if (GWSecurityRequestHandlerPortalImpl.r) {
            ++GWProConfigPortalInitializer.counter;
        }
        return null;
    }

    @Override
    public GWSigner getUserEntitlementsSigner() {
        return this.userEntitlementsSigner;
    }
}
