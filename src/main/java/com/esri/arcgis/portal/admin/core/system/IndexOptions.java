package com.esri.arcgis.portal.admin.core.system;

/** What a reindex covers: the search configuration, one content folder, or one group. */
public enum IndexOptions {
    SEARCH_MODE,
    FILE_MODE,
    GROUP_MODE
}
