/*
 * Declares the operations a content store backend must offer: setting up initial and site content,
 * and reading and saving portal, node and HA configuration as properties or JSON. It also covers
 * backing up, exporting, importing and rolling back content, plus direct access to content paths
 * and to the underlying object store. SiteManager obtains an implementation through
 * ConfigUtil.validateAndCreateStore and uses it to delete HA configuration files.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.util.EnhancedProperties;
import java.util.List;
import java.util.Map;

/** Where the portal's content lives. */
public interface ContentStore {

    void configureInitialPortalContent(boolean overWrite);

    void configureInitialPortalContent();

    void configurePortalSiteContent();

    void configureSharingAPI();

    void storeArchivedPortalConfig();

    /**
     * Declares Exception, so callers such as SiteManager.deleteHAConfigFiles must propagate or
     * handle a failure.
     */
    void deleteHAConfigFiles() throws Exception;

    EnhancedProperties getPortalConfigProperties();

    void savePortalConfigProperties(EnhancedProperties portalConfigProperties);

    EnhancedProperties getNodesProperties();

    void saveNodesProperties(EnhancedProperties nodesProperties);

    JSONObject getPropertiesJson() throws Exception;

    void SavePropertiesJson(JSONObject propertiesJson) throws Exception;

    void updateHelperServices(String baseURL) throws Exception;

    void updateItemUrls(String baseUrl, Map<String, String> patterns) throws Exception;

    void validateSharedContent() throws Exception;

    void updateProductConfiguration() throws Exception;

    boolean validateContentStore();

    void savePortalHAConfigProperties(EnhancedProperties configProperties);

    EnhancedProperties getPortalHAConfigProperties();

    JSONObject getSiteKeyJson();

    void storeSiteKeyToContent(SiteConfig siteConfig);

    void rollbackContentStore(String backupKeyPrefix, JSONObject backupContentStoreJson) throws Exception;

    /**
     * The destination is another ContentStore, so an export runs between two implementations of
     * this interface.
     */
    void exportContentStore(ContentStore destContentStore, String prefix, List<String> updatedItemIds) throws Exception;

    /**
     * ImportSiteException is a RuntimeException, so this throws clause documents it without
     * forcing callers to catch it.
     */
    JSONObject preImportConfiguration(String backupPath, String objectStore, BackupRestoreMode mode,
            String contentStoreJson) throws ImportSiteException;

    /**
     * Exposes the object store itself, so callers can reach content without going through the
     * other methods here.
     */
    IObjectStore getObjectStore();

    JSONObject getUpgradeBackupPropertiesJson(String contentBackupLocation) throws Exception;

    JSONObject getUpgradeBackupAccountSettings(String contentBackupLocation) throws Exception;

    JSONObject getAccountSettings() throws Exception;

    void SaveAccountSettings(JSONObject accountSettingsJson) throws Exception;

    void putContent(String path, String content) throws Exception;

    JSONObject getContentStoreJson() throws Exception;

    void setContentStoreJson(JSONObject contentStoreJson) throws Exception;

    boolean isDirUpdateRequired(String backupPath);

    void importContentStore(String contentImportPath, String contentStoreJson);

    String getDBStagingDir() throws Exception;

    String getContent(String path) throws Exception;

    String backupContentStore(String contentBackupLocation, String srcContentStoreJson) throws Exception;
}
