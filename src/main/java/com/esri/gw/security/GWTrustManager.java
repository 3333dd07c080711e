package com.esri.gw.security;

import com.esri.gw.util.GWUtil;

import java.util.HashSet;
import java.util.Set;

/** Handles the trust domain: the hosts the gateway trusts, from the gateway properties ("trustedDomains", comma separated). */
public class GWTrustManager {

    private Set<String> trustedDomains = new HashSet<String>();

    /** Reloads the trusted domains. */
    public void init() throws Exception {
        Set<String> domains = new HashSet<String>();
        for (String domain : GWUtil.loadGWConfig().getProperty("trustedDomains", "").split(",")) {
            if (!GWUtil.isEmpty(domain.trim())) {
                domains.add(domain.trim().toLowerCase());
            }
        }
        trustedDomains = domains;
    }
}
