package com.esri.arcgis.portal.admin.core.federation;

/** The role a federated server plays for the portal; its name is sent to the server. */
public enum ServerRole {
    FEDERATED_SERVER,
    FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING
}
