package com.esri.arcgis.portal;

import java.util.Map;

/**
 * A unit of node-agent work. The PluginManager creates it by class name (so it
 * needs a public no-argument constructor), loads it with its settings and
 * drives it through install, start, stop and uninstall.
 */
public interface NodeAgentPlugin {

    String getName();

    void load(Map<String, String> config, NodeAgentContext context) throws NodeAgentException;

    void install() throws NodeAgentException;

    void start() throws NodeAgentException;

    void stop() throws NodeAgentException;

    void uninstall() throws NodeAgentException;

    /** True when the plug-in is a NodeAgentPeriodicTask to run on the PluginManager's timer. */
    boolean isPeriodicTask();

    /** The period of a periodic plug-in, in minutes. */
    long getPeriodicInterval();

    void pausePlugin(String pluginName) throws NodeAgentException;

    void resumePlugin(String pluginName) throws NodeAgentException;
}
