/*
 * Declares the back end for backup archives. putBackup and getAndCopyBackup move a whole backup
 * through a local folder, while put and getAsInputStream handle single keyed files.
 */
package com.esri.arcgis.webgis.storageservice;

import com.esri.arcgis.webgis.BackupRestoreMode;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/** Back end that stores backup archives. */
public interface StorageService {

  void put(String key, File srcFile);

  InputStream getAsInputStream(String key);

  JSONObject getAndCopyBackup(String destination, BackupRestoreMode mode) throws Exception;

  JSONObject putBackup(String sourceDir, JSONObject sitesJSON, BackupRestoreMode mode) throws Exception;

  boolean canPut();
}
