package com.esri.gw.content;

/** The gateway's content component; it serves content under the proxy base URLs. */
public class GWContent {

    private String proxyServerBaseUrl;
    private String proxyServerBaseUrlHttps;

    public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
        this.proxyServerBaseUrl = proxyServerBaseUrl;
    }

    public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps) {
        this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
    }
}
