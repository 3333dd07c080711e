/*
 * Messages logged when the Windows domain controller is looked up. Each text is a pattern that
 * LogCode.params fills in, with quotes kept literal, so DC_ATTR_LOOKUP_FAIL.params("cn") gives
 * "The domain controller has no attribute 'cn'."
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/** Server-admin log codes for the domain-controller lookup. */
public enum AgsadminLogCode implements LogCode {
    DC_LIB_LOAD_ERROR("The library that queries the Windows domain could not be loaded."),
    DC_LOOKUP_FAILED("The domain controller returned no attributes for its root entry."),
    DC_ATTR_LOOKUP_FAIL("The domain controller has no attribute '{0}'."),
    /**
     * Takes three arguments in order: the address, the failure text and the addresses currently
     * being skipped.
     */
    AD_LDAP_BAD_IP_DURING_CONNECT("Could not connect to the domain controller at {0}: {1}. It is skipped for a while. Addresses skipped now: {2}.");

    private final String text;

    AgsadminLogCode(String text) {
        this.text = text;
    }

    public String message() {
        return text;
    }
}
