package com.esri.arcgis.portal;

import java.util.Map;

/**
 * Hooks that the node agent runs around its life-cycle steps. An observer
 * whose beforeStart returns false stops the node agent from starting.
 */
public interface NodeAgentObserver {

    String getName();

    void load(Map<String, String> config, NodeAgentContext context) throws NodeAgentException;

    void install(String[] args) throws NodeAgentException;

    boolean beforeStart() throws NodeAgentException;

    void afterStart() throws NodeAgentException;

    void beforeStop() throws NodeAgentException;

    void afterStop() throws NodeAgentException;

    void uninstall(String[] args) throws NodeAgentException;

    void upgrade() throws NodeAgentException;
}
