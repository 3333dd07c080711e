package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

/** The gateway's identity store provider; works from the site's security config, which holds the identity stores. */
public class GWIdentityStoreProviderImpl {

    private SecurityConfig securityConfig;

    /** Reloads the site's security config; null while there is none. */
    public void init() {
        securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
    }
}
