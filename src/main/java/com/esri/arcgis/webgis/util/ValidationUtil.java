package com.esri.arcgis.webgis.util;

import com.esri.arcgis.webgis.WebGISException;

import java.io.File;

/** Path checks. */
public class ValidationUtil {

  private ValidationUtil() {
  }

  /** Returns the directory, or throws when the path is not an existing directory. */
  public static File validateDirectory(String path) {
    File dir = path == null ? null : new File(path);
    if (dir == null || path.isEmpty() || !dir.isDirectory()) {
      throw new WebGISException("Not an existing directory: " + path);
    }
    return dir;
  }

  /** Returns the file, or throws when the path is not an existing file. */
  public static File validateFile(String path) {
    File file = path == null ? null : new File(path);
    if (file == null || path.isEmpty() || !file.isFile()) {
      throw new WebGISException("Not an existing file: " + path);
    }
    return file;
  }
}
