/*
 * Builds one site from a properties file and an optional JSON data file, then exports or imports
 * it. The portal entry is assembled from properties, and the data file adds the servers array.
 * Export runs exportSite on the portal and then on each child component, collects the results
 * under a status key, and hands them to storage with a temporary staging folder. Import first
 * copies the backup into staging, then runs importSite in the same component order. The staging
 * folder is removed in finally, whether the run succeeds or fails.
 */
package com.esri.arcgis.webgis.service.impl;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConfig;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISLogger;
import com.esri.arcgis.webgis.service.WebGISDRService;
import com.esri.arcgis.webgis.storageservice.ProviderType;
import com.esri.arcgis.webgis.storageservice.StorageService;
import com.esri.arcgis.webgis.storageservice.file.FileStorageService;
import com.esri.arcgis.webgis.util.PropertyUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs export/import of a site described by the tool's properties file: the
 * portal comes from the properties, its servers (and their data stores) from
 * the optional data file (a JSON object with a "servers" array).
 */
public class WebGISDRManager implements WebGISDRService {

  private static final WebGISLogger logger = WebGISLogger.LOGGER;

  private final WebGISConfig config;
  private final StorageService storage;
  private final BackupRestoreMode mode;

  WebGISDRManager(WebGISConfig config, StorageService storage, BackupRestoreMode mode) {
    this.config = config;
    this.storage = storage;
    this.mode = mode;
  }

  public static WebGISDRService getInstanceFromConfigFile(String configName, String dataFilePath) throws Exception {
    // Every property read below goes through this one resolved path.
    String cfg = new File(configName).getCanonicalPath();
    JSONObject portal = new JSONObject();
    portal.put(WebGISConstants.WEBGIS_ADMINURL, PropertyUtil.getProperty(cfg, WebGISConstants.PORTAL_ADMIN_URL, true));
    portal.put(WebGISConstants.PORTAL_USENAME, PropertyUtil.getProperty(cfg, WebGISConstants.PORTAL_ADMIN_USERNAME, true));
    portal.put(WebGISConstants.PORTAL_PASSWORD, PropertyUtil.getDecryptedProperty(cfg,
        WebGISConstants.PORTAL_ADMIN_PASSWORD, WebGISConstants.PORTAL_ADMIN_PASSWORD_ENCRYPTED, true));
    portal.put(WebGISConstants.WEBGIS_LOCATION, PropertyUtil.getProperty(cfg, WebGISConstants.SHARED_FOLDER, true));
    // A missing or blank mode property yields BACKUP through fromString, and an unknown value
    // throws WebGISException.
    BackupRestoreMode mode = BackupRestoreMode.fromString(
        PropertyUtil.getProperty(cfg, WebGISConstants.BACKUP_RESTORE_MODE, false));
    portal.put(WebGISConstants.WEBGIS_BACKUP_RESTORE_MODE, mode.name());

    // A null path, a missing file, an empty file, or a file without a servers array leaves the
    // portal with no servers.
    File dataFile = dataFilePath == null ? null : new File(dataFilePath);
    if (dataFile != null && dataFile.isFile() && dataFile.length() > 0) {
      JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
      JSONArray servers = data.optJSONArray(WebGISConstants.WEBGIS_SERVER_JSON_NAME);
      if (servers != null) {
        portal.put(WebGISConstants.WEBGIS_SERVER_JSON_NAME, servers);
      }
    }
    // The portal object becomes the single element of the portal array, so the config sees one
    // site.
    WebGISConfig config = WebGISConfig.fromJSONString(
        new JSONObject().put(WebGISConstants.WEBGIS_PORTAL_JSON_NAME, new JSONArray().put(portal)).toString());
    if (config == null) {
      throw new WebGISException("No site could be read from " + cfg);
    }

    ProviderType provider = ProviderType.fromValue(
        PropertyUtil.getProperty(cfg, WebGISConstants.BACKUP_STORE_PROVIDER, false));
    StorageService storage;
    // Any provider reaches file storage through default. fromValue has already rejected unknown
    // names and mapped blank ones to FileSystem.
    switch (provider) {
      case FileSystem:
      default:
        JSONObject store = new JSONObject();
        store.put(WebGISConstants.WEBGIS_LOCATION, PropertyUtil.getProperty(cfg, WebGISConstants.BACKUP_LOCATION, true));
        // The backup name is optional and is added only when the property is present.
        String backupName = PropertyUtil.getProperty(cfg, WebGISConstants.BACKUP_NAME, false);
        if (backupName != null) {
          store.put(WebGISConstants.BACKUP_NAME, backupName);
        }
        storage = new FileStorageService(store);
    }
    return new WebGISDRManager(config, storage, mode);
  }

  /**
   * The portal comes first, so it is always exported and imported before its children.
   */
  private List<WebGISComponent> components() {
    List<WebGISComponent> all = new ArrayList<WebGISComponent>();
    all.add(config.getComponent());
    all.addAll(config.getAllChildrenComponents(config.getComponent()));
    return all;
  }

  @Override
  public void exportWebGIS() throws Exception {
    storage.canPut();
    File staging = Files.createTempDirectory("webgis-export").toFile();
    try {
      JSONObject sites = config.toJSON();
      JSONArray results = new JSONArray();
      for (WebGISComponent component : components()) {
        System.out.println("Exporting " + component);
        logger.info("Exporting " + component);
        // An exception here stops the loop and skips putBackup, but finally still removes staging.
        results.put(component.exportSite());
      }
      sites.put(WebGISConstants.WEBGIS_STATUS, results);
      JSONObject result = storage.putBackup(staging.getPath(), sites, mode);
      System.out.println(result.toString(2));
    } finally {
      deleteTree(staging);
    }
  }

  @Override
  public void importWebGIS() throws Exception {
    File staging = Files.createTempDirectory("webgis-import").toFile();
    try {
      // The backup is fetched before any component is touched, so a failed fetch means no
      // importSite call runs.
      JSONObject restored = storage.getAndCopyBackup(staging.getPath(), mode);
      logger.info(restored.toString());
      for (WebGISComponent component : components()) {
        System.out.println("Importing " + component);
        logger.info("Importing " + component);
        System.out.println(component.importSite().toString(2));
      }
    } finally {
      deleteTree(staging);
    }
  }

  @Override
  public WebGISConfig getWebGISConfig() {
    return config;
  }

  /**
   * Children are deleted first because File.delete fails on a non-empty directory. Failed deletes
   * are ignored.
   */
  private static void deleteTree(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    f.delete();
  }
}
