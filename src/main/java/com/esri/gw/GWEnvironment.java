package com.esri.gw;

import com.esri.gw.util.GWUtil;

import java.net.InetAddress;
import java.util.Properties;

/** The gateway environment, read from the gateway properties: host name, proxy base URLs, service-directory flag. */
public class GWEnvironment {

    private String hostname;
    private String proxyServerBaseUrl;
    private String proxyServerBaseHttpsUrl;
    private boolean serviceDirectoryDisabled;

    /** Reloads the settings from the gateway properties file. */
    public void init() throws Exception {
        Properties props = GWUtil.loadGWConfig();
        hostname = props.getProperty("hostname", InetAddress.getLocalHost().getCanonicalHostName());
        proxyServerBaseUrl = props.getProperty("proxyServerBaseUrl");
        proxyServerBaseHttpsUrl = props.getProperty("proxyServerBaseHttpsUrl");
        serviceDirectoryDisabled = Boolean.parseBoolean(props.getProperty("serviceDirectoryDisabled"));
    }

    public String getHostname() {
        return hostname;
    }

    public String getProxyServerBaseUrl() {
        return proxyServerBaseUrl;
    }

    public String getProxyServerBaseHttpsUrl() {
        return proxyServerBaseHttpsUrl;
    }

    public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled) {
        this.serviceDirectoryDisabled = serviceDirectoryDisabled;
    }
}
