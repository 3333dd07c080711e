package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.portal.admin.core.store.ConfigStore;

/** A manager of site resources kept in the config store. */
public interface ResourceManager {

    void initialize(ConfigStore configStore);
}
