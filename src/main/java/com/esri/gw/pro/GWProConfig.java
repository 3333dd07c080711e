package com.esri.gw.pro;

import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

/** Signature setup of the pro apps: the verifier of an app's org entitlements and the user-entitlement signer. */
public interface GWProConfig {

    GWSignatureVerifier getOrgEntitlementsSignatureVerifier(String appId);

    GWSigner getUserEntitlementsSigner();
}
