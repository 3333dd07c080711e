package com.esri.gw;

import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.content.GWContent;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.hazelcast.core.Hazelcast;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts the gateway's cache manager and serves its clear-cache operation. Init parameter
 * "mapName" names the distributed cache map (default "gw-cache").
 */
public class ClearCacheServlet extends HttpServlet {

    private PortalCacheManager cacheManager;

    @Override
    public void init() throws ServletException {
        try {
            GWEnvironment environment = new GWEnvironment();
            environment.init();
            GWInfo gwInfo = new GWInfo();
            gwInfo.init();
            GWAccounts accounts = new GWAccounts();
            accounts.setPortalHostname(environment.getHostname());
            GWContent content = new GWContent();
            content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
            content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
            GWTrustManager trustManager = new GWTrustManager();
            trustManager.init();
            GWSecurityRequestHandlerPortalImpl securityRequestHandler = new GWSecurityRequestHandlerPortalImpl();
            securityRequestHandler.init();
            GWIdentityStoreProviderImpl identityStoreProvider = new GWIdentityStoreProviderImpl();
            identityStoreProvider.init();
            String mapName = getInitParameter("mapName");

            cacheManager = new PortalCacheManager();
            cacheManager.setEnvironment(environment);
            cacheManager.setGwInfo(gwInfo);
            cacheManager.setAccounts(accounts);
            cacheManager.setContent(content);
            cacheManager.setTrustManager(trustManager);
            cacheManager.setSecurityRequestHandler(securityRequestHandler);
            cacheManager.setIdentityStoreProvider(identityStoreProvider);
            cacheManager.setCache(new PortalDistributedHashImpl(mapName == null ? "gw-cache" : mapName));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        cacheManager.clearCache(request, response, new GWRequest(request));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        cacheManager.clearCache(request, response, new GWRequest(request));
    }

    /** Stops the cache's Hazelcast member. */
    @Override
    public void destroy() {
        Hazelcast.shutdownAll();
    }
}
