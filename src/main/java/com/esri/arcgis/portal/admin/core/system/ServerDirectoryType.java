package com.esri.arcgis.portal.admin.core.system;

/** What a server directory holds. */
public enum ServerDirectoryType {
    CONTENT,
    INDEX,
    DB,
    TEMP
}
