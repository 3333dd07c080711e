package com.esri.arcgis.webgis;

/** The three operations of the tool. */
public enum WebGISRequestType {
  IMPORT, EXPORT, CONFIG
}
