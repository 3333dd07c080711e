// Stand-in for the data store's client library (outside code that cannot be had).
// It starts, stops and reports a local process the way TomcatUtil does for the web
// server: through the scripts bin/startup.sh and bin/shutdown.sh of the data store
// home, the running process's id being in logs/server.pid. The data store home is
// the system property portal.datastore.home, else <runtime dir>/datastore.
// stubs/webserver holds scripts that serve here too.
package com.esri.arcgis.datastore.portalclient;

import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.File;

public class PortalDSClient {

    private String getHome() {
        return System.getProperty("portal.datastore.home", PathFinder.getRuntimeDir() + File.separator + "datastore");
    }

    public boolean isElasticsearchRunningOnLocal() throws Exception {
        return TomcatUtil.isServerRunning(getHome());
    }

    /** Starts the local data store; the argument (options) is not used. */
    public void startDataStore(Object options) throws Exception {
        TomcatUtil.startServer(getHome());
    }

    /** Stops the local data store; the argument (options) is not used. */
    public void stopDataStore(Object options) throws Exception {
        TomcatUtil.stopServer(getHome());
    }
}
