package com.esri.arcgis.webgis.util;

import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.WebGISException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/** Helpers for backup files. */
public class WebGISUtil {

  private WebGISUtil() {
  }

  /**
   * Returns the backup archive to extract: {@code path} itself when it is a
   * file, otherwise the newest file in the directory {@code path} whose name
   * ends with {@code extension}.
   */
  public static String getBackupFilePath(String path, String extension) {
    File f = new File(path);
    if (f.isFile()) {
      return f.getPath();
    }
    File newest = null;
    File[] files = f.listFiles();
    if (files != null) {
      for (File candidate : files) {
        if (candidate.isFile() && candidate.getName().endsWith(extension == null ? "" : extension)
            && (newest == null || candidate.lastModified() > newest.lastModified())) {
          newest = candidate;
        }
      }
    }
    if (newest == null) {
      throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(path));
    }
    return newest.getPath();
  }

  /** Formats the time elapsed since {@code startMillis} (h:mm:ss.SSS plus {@code suffix}) through {@code msg}. */
  public static String getExecutionTime(long startMillis, Messages msg, String suffix) {
    long ms = Math.max(0, System.currentTimeMillis() - startMillis);
    String elapsed = String.format("%d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
    return msg.getMessage(elapsed + (suffix == null ? "" : suffix));
  }

  /** Returns the date as text fit for file names, e.g. 2026-12-19-07-30-00. */
  public static String normalizeDate(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(date);
  }

  /**
   * Writes the sites JSON (with backup name and time stamp added) to
   * {@code sourceDir/webgis-config.json} and returns its path, or "" when there
   * is nothing to write.
   */
  public static String storeWebGISConfig(String sourceDir, String prefix, JSONObject sitesJSON, long createTime)
      throws Exception {
    if (sitesJSON == null || sourceDir == null) {
      return "";
    }
    File dir = new File(sourceDir);
    dir.mkdirs();
    JSONObject json = new JSONObject(sitesJSON.toString());
    json.put(WebGISConstants.BACKUP_NAME, prefix);
    json.put(WebGISConstants.BACKUP_TIMESTAMP, createTime);
    json.put(WebGISConstants.WEBGIS_VERSION, WebGISConstants.CURRENT_VERSION);
    File file = new File(dir, WebGISConstants.WEBGIS_CONFIG_FILE);
    Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }
}
