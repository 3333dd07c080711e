package com.esri.arcgis.portal.util;

/** String helpers. */
public class StringUtil {

  private StringUtil() {
  }

  /** True for null or "". */
  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
