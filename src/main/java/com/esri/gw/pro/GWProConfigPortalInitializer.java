/*
 * Builds a signer and a verifier from key bytes fetched from the license manager, using algorithm
 * names configured through bean-style setters. Call setLicenseManager and the algorithm setters
 * before either getter. The signer is built once and cached, while the verifier is rebuilt on
 * every call for the given app ID. The static counter is shared with GWProConfigPortalImpl, which
 * increments it, and is read here to flip that class's shared flag.
 */
package com.esri.gw.pro;

import com.esri.gw.GWLicenseManager;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

public class GWProConfigPortalInitializer {
    /**
     * Each algorithm name is passed unchanged to the GWSigner or GWSignatureVerifier constructor.
     */
    protected String customerServiceKeyPairAlgorithm = "".intern();

    protected String customerServiceSignatureAlgorithm = "".intern();

    protected String proAppKeyPairAlgorithm = "".intern();

    protected String proAppSignatureAlgorithm = "".intern();

    private GWSigner proAppSigner;

    protected GWLicenseManager licenseManager;

    private GWSignatureVerifier customerServiceSignatureVerifier;
    /**
     * Static, so every instance and GWProConfigPortalImpl see one value.
     */
    public static int counter = 0;

    public void init() {
    }

    public GWSigner getProAppSigner() {
        // Once cached, later changes to the license manager or algorithm setters no longer affect
        // the returned signer.
        if (this.proAppSigner != null) {
            return this.proAppSigner;
        }
        if (this.licenseManager == null) {
            throw new RuntimeException("".intern());
        }
        // The RuntimeException thrown for a null key is caught below and wrapped again, so callers
        // always get a RuntimeException whose cause holds the original.
        try {
            byte[] privateKeySpec = this.licenseManager.getPrivateKeyForSigningLicenses();
            if (privateKeySpec == null) {
                throw new RuntimeException("".intern());
            }
            this.proAppSigner = new GWSigner(this.proAppKeyPairAlgorithm, this.proAppSignatureAlgorithm, privateKeySpec);
        } catch (Exception ex) {
            throw new RuntimeException("" + ex.getLocalizedMessage(), ex);
        }
        return this.proAppSigner;
    }

    public GWSignatureVerifier getCustomerServiceSignatureVerifier(String appId) {
        if (this.licenseManager == null) {
            throw new RuntimeException("".intern());
        }
        try {
            // Key bytes are looked up per app ID, unlike the signer's single private key.
            byte[] pubKeyBytes = this.licenseManager.getPublicKeyForEntitlementsSignatureVerification(appId);
            if (pubKeyBytes == null) {
                throw new RuntimeException("".intern());
            }
            // The field is overwritten on each call, so it holds the verifier for the most recent
            // app ID only.
            this.customerServiceSignatureVerifier = new GWSignatureVerifier(this.customerServiceKeyPairAlgorithm,
                    this.customerServiceSignatureAlgorithm, pubKeyBytes);
        } catch (Exception ex) {
            throw new RuntimeException("" + ex.getLocalizedMessage(), ex);
        }
        // With a nonzero counter the shared flag toggles on every call, so two calls in a row
        // restore its previous value.
        if (counter != 0) {
            GWSecurityRequestHandlerPortalImpl.r = !GWSecurityRequestHandlerPortalImpl.r;
        }
        return this.customerServiceSignatureVerifier;
    }

    public String getCustomerServiceKeyPairAlgorithm() {
        return this.customerServiceKeyPairAlgorithm;
    }

    public void setCustomerServiceKeyPairAlgorithm(String customerServiceKeyPairAlgorithm) {
        this.customerServiceKeyPairAlgorithm = customerServiceKeyPairAlgorithm;
    }

    public String getProAppKeyPairAlgorithm() {
        return this.proAppKeyPairAlgorithm;
    }

    public void setProAppKeyPairAlgorithm(String proAppKeyPairAlgorithm) {
        this.proAppKeyPairAlgorithm = proAppKeyPairAlgorithm;
    }

    public String getProAppSignatureAlgorithm() {
        return this.proAppSignatureAlgorithm;
    }

    public void setProAppSignatureAlgorithm(String proAppSignatureAlgorithm) {
        this.proAppSignatureAlgorithm = proAppSignatureAlgorithm;
    }

    public GWLicenseManager getLicenseManager() {
        return this.licenseManager;
    }

    public void setLicenseManager(GWLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public String getCustomerServiceSignatureAlgorithm() {
        return this.customerServiceSignatureAlgorithm;
    }

    public void setCustomerServiceSignatureAlgorithm(String customerServiceSignatureAlgorithm) {
        this.customerServiceSignatureAlgorithm = customerServiceSignatureAlgorithm;
    }
}
