package com.esri.arcgis.webgis;

/** The single (unchecked) error type of the WebGIS backup tool. */
public class WebGISException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** Obfuscator flag paired with FileStorageService.branchFlag. */
  public static boolean branchFlag;

  public WebGISException(String message) {
    super(message);
  }

  public WebGISException(String message, Throwable cause) {
    super(message, cause);
  }
}
