package com.esri.arcgis.discovery.json;

/**
 * org.json's JSONArray whose nested objects come back as this package's
 * JSONObject, put back into the array so that changes show in it.
 */
public class JSONArray extends org.json.JSONArray {

  public JSONArray() {
  }

  JSONArray(org.json.JSONArray source) {
    for (int i = 0; i < source.length(); i++) {
      put(source.get(i));
    }
  }

  static JSONArray wrap(org.json.JSONArray value) {
    return value == null || value instanceof JSONArray ? (JSONArray) value : new JSONArray(value);
  }

  @Override
  public JSONObject getJSONObject(int index) {
    JSONObject value = JSONObject.wrap(super.getJSONObject(index));
    put(index, value);
    return value;
  }

  @Override
  public JSONObject optJSONObject(int index) {
    JSONObject value = JSONObject.wrap(super.optJSONObject(index));
    if (value != null) {
      put(index, value);
    }
    return value;
  }
}
