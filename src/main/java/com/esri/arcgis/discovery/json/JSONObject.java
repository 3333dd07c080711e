package com.esri.arcgis.discovery.json;

/**
 * org.json's JSONObject whose nested objects and arrays come back as this
 * package's types. A nested value is wrapped once and put back into its parent,
 * so changes made through the returned object show in the parent.
 */
public class JSONObject extends org.json.JSONObject {

  public JSONObject() {
  }

  public JSONObject(String json) {
    super(json);
  }

  JSONObject(org.json.JSONObject source) {
    super(source, org.json.JSONObject.getNames(source) == null ? new String[0] : org.json.JSONObject.getNames(source));
  }

  static JSONObject wrap(org.json.JSONObject value) {
    return value == null || value instanceof JSONObject ? (JSONObject) value : new JSONObject(value);
  }

  @Override
  public JSONObject getJSONObject(String key) {
    JSONObject value = wrap(super.getJSONObject(key));
    put(key, value);
    return value;
  }

  @Override
  public JSONArray getJSONArray(String key) {
    JSONArray value = JSONArray.wrap(super.getJSONArray(key));
    put(key, value);
    return value;
  }

  @Override
  public JSONArray optJSONArray(String key) {
    JSONArray value = JSONArray.wrap(super.optJSONArray(key));
    if (value != null) {
      put(key, value);
    }
    return value;
  }
}
