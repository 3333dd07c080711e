package com.esri.arcgis.webgis;

/** The single (unchecked) error type of the WebGIS backup tool. */
public class WebGISException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** Static switch, false unless set: while true, FileStorageService.put inverts FileStorageService.branchFlag; getAndCopyBackup inverts this one while that is true. */
  public static boolean branchFlag;

  public WebGISException(String message) {
    super(message);
  }

  public WebGISException(String message, Throwable cause) {
    super(message, cause);
  }
}
