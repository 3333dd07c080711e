package com.esri.arcgis.webgis;

/** Kind of a site component; the JSON name is the key of its JSON array. */
public enum ComponentType {
  PORTAL(WebGISConstants.WEBGIS_PORTAL_JSON_NAME),
  SERVER(WebGISConstants.WEBGIS_SERVER_JSON_NAME),
  DATASTORE(WebGISConstants.WEBGIS_DATASTORE_JSON_NAME);

  private final String jsonName;

  ComponentType(String jsonName) {
    this.jsonName = jsonName;
  }

  public String getJSONName() {
    return jsonName;
  }
}
