package com.esri.arcgis.discovery.json;

/** Unchecked JSON error; extends org.json's so that either kind is caught alike. */
public class JSONException extends org.json.JSONException {

  public JSONException(String message) {
    super(message);
  }
}
