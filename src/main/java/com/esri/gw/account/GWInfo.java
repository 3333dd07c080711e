package com.esri.gw.account;

import com.esri.gw.util.GWUtil;

import java.util.Properties;

/** Gateway info: the gateway properties of this instance. */
public class GWInfo {

    private Properties info = new Properties();

    /** Re-reads the gateway properties file. */
    public void init() throws Exception {
        info = GWUtil.loadGWConfig();
    }
}
