package com.esri.arcgis.portal.util;

import java.util.Locale;

/** String helpers. */
public class StringUtil {

  /** How {@link #normalize} changes a string. */
  public enum NormalizationType {
    LOWER, UPPER
  }

  /** The same constant as {@code NormalizationType.LOWER}. */
  public static final NormalizationType LOWER = NormalizationType.LOWER;

  private StringUtil() {
  }

  /** True for null or "". */
  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /** Changes the case without locale effects; null stays null. */
  public static String normalize(String value, NormalizationType type) {
    if (value == null) {
      return null;
    }
    return type == NormalizationType.UPPER ? value.toUpperCase(Locale.ROOT) : value.toLowerCase(Locale.ROOT);
  }
}
