package com.esri.arcgis.portal;

import java.util.TimerTask;

/**
 * Base of a plug-in that the PluginManager schedules on its timer every
 * getPeriodicInterval() minutes; run() does the periodic work.
 */
public abstract class NodeAgentPeriodicTask extends TimerTask {

    protected NodeAgentPeriodicTask() {
    }
}
