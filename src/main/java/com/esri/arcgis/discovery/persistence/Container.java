package com.esri.arcgis.discovery.persistence;

/** A folder-like container of items. */
public class Container extends AbstractItem {
}
