package com.esri.gw.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

/** The gateway's security request handler for the portal; works from the site's security properties. */
public class GWSecurityRequestHandlerPortalImpl {

    public static boolean r;

    private JSONObject securityProperties = new JSONObject();

    /** Reloads the site's security properties; none while the site has no security config. */
    public void init() {
        SecurityConfig config = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        securityProperties = config == null ? new JSONObject() : config.getProperties();
    }
}
