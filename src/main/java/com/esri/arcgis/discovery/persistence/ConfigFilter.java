package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

/** Chooses which items a GetAllRequest returns. */
public interface ConfigFilter {

    boolean accept(String itemName, InputStream content);
}
