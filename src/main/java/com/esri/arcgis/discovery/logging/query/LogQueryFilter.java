package com.esri.arcgis.discovery.logging.query;

import org.json.JSONObject;

/** A log query's filter, parsed from its JSON text. */
public class LogQueryFilter {

  private final JSONObject filter;
  private final LogQueryType type;

  public LogQueryFilter(String filterJson, LogQueryType type) {
    this.filter = new JSONObject(filterJson == null || filterJson.isEmpty() ? "{}" : filterJson);
    this.type = type;
  }
}
