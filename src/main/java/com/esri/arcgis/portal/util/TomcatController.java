package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;

/**
 * Stops the web server in the background after a delay, so that the current
 * response can finish; the node agent's watchdog then starts it again.
 */
public class TomcatController {

    public TomcatController() {
    }

    /** Stops the web server on a daemon thread after {@code delayMillis}; never throws. */
    public void stopServerAynchronously(final long delayMillis) {
        Thread stopper = new Thread("web-server-stopper") {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                    TomcatUtil.stopServer(PathFinder.getWebServerHomeDir());
                } catch (Throwable e) {
                    try {
                        Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
                                PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
                        logger.log(Level.SEVERE, CommonLogCode.NO_CODE.params("Could not stop the web server: " + e.getLocalizedMessage()), e);
                    } catch (Throwable ignored) {
                        // nothing left to report to
                    }
                }
            }
        };
        stopper.setDaemon(true);
        stopper.start();
    }
}
