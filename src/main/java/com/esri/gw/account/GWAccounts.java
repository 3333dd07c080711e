package com.esri.gw.account;

/** Gateway account handling for the portal host. */
public class GWAccounts {

    private String portalHostname;

    public void setPortalHostname(String portalHostname) {
        this.portalHostname = portalHostname;
    }
}
