package com.esri.arcgis.webgis.service;

import com.esri.arcgis.webgis.WebGISConfig;

/** The tool's operations on a configured site. */
public interface WebGISDRService {

  void importWebGIS() throws Exception;

  void exportWebGIS() throws Exception;

  WebGISConfig getWebGISConfig();
}
