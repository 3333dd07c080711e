package com.esri.arcgis.portal.util;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/** A .properties file, loaded from and saved back to its path. */
public class EnhancedProperties extends PropertiesConfiguration {

    public EnhancedProperties(String path) throws ConfigurationException {
        super(path);
    }
}
