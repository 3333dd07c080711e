package com.esri.gw;

/**
 * Key material for signing licences and verifying entitlement signatures. The keys belong to the
 * licensing service; this gateway holds none, so both lookups answer null and the licence check refuses.
 */
public class GWLicenseManager {

    public byte[] getPrivateKeyForSigningLicenses() {
        return null;
    }

    public byte[] getPublicKeyForEntitlementsSignatureVerification(String appId) {
        return null;
    }
}
