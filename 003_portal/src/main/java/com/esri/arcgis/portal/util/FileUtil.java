package com.esri.arcgis.portal.util;

import java.io.File;

/** File helpers. */
public class FileUtil {

  private FileUtil() {
  }

  /** True when {@code path} is an existing directory in which a file can actually be created. */
  public static boolean canWrite(String path) {
    if (path == null || path.isEmpty()) {
      return false;
    }
    File dir = new File(path);
    if (!dir.isDirectory() || !dir.canWrite()) {
      return false;
    }
    try {
      File probe = File.createTempFile("write", ".tmp", dir);
      probe.delete();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
