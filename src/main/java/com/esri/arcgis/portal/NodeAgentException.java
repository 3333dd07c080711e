package com.esri.arcgis.portal;

/**
 * Failure of a node-agent plug-in or observer step.
 */
public class NodeAgentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NodeAgentException(String message) {
        super(message);
    }

    public NodeAgentException(Throwable cause) {
        super(cause);
    }
}
