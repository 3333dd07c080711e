/*
 * General log codes whose text serves as a MessageFormat pattern; NO_CODE is the bare pattern {0},
 * so params(text).message() gives back exactly that text as the whole message.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

public enum CommonLogCode implements LogCode {
  NO_CODE("{0}"),
  STORE_IN_USE_ERR("The store is in use by another process and could not be locked. Try again later.");

  private final String text;

  CommonLogCode(String text) {
    this.text = text;
  }

  public String message() {
    return text;
  }
}
