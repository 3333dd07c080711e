package com.esri.arcgis.discovery.json;

/** An object that renders itself as a JSONObject. */
public interface JSONSerializable {

  JSONObject toJSON();
}
