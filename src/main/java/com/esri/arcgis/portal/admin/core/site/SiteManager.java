package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.federation.ServerFederationManager;
import com.esri.arcgis.portal.admin.core.log.LogManager;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.ProcessUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** The site as seen from this machine: its state, its managers and the local HA and indexer operations. */
public class SiteManager {

    public static int flowCounter;
    public static int filterFlowCounter;
    public static int socketFlowCounter;

    /** Config store document holding the content store JSON ({"type":..,"connectionString":"<content dir>"}). */
    public static final String CONTENT_STORE = "contentstore";
    public static final String INDEX_CREDENTIALS = "index-credentials";
    public static final String HA_PAUSED_FILE = "ha-paused";
    public static final String INDEXER_STOPPED_FILE = "indexer-stopped";

    private static final SiteManager instance = new SiteManager();

    public static SiteManager getInstance() {
        return instance;
    }

    /** True when this machine knows a config store. */
    public boolean isSiteInitialized() {
        return ConfigStoreFactory.getConfigStoreConnection() != null;
    }

    /** True when a site has been created or joined. */
    public boolean isSiteConfigured() {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        return store != null && store.getSiteConfig() != null;
    }

    public void assertSiteConfigured() {
        if (!isSiteConfigured()) {
            throw new PortalException("The portal site has not been configured on this machine.");
        }
    }

    public SystemManager getSystemManager() {
        return new SystemManager();
    }

    public SiteSecurityManager getSiteSecurityManager() {
        return new SiteSecurityManager();
    }

    public ServerFederationManager getServerFederationManager() {
        return new ServerFederationManager();
    }

    public SSLManager getSSLManager() {
        return new SSLManager();
    }

    public LogManager getLogManager() {
        return new LogManager();
    }

    /** Removes the HA pause flag of this machine. */
    public void resumeHAPluginLocal() {
        new File(PathFinder.getConfigDir(), HA_PAUSED_FILE).delete();
    }

    /** Writes the HA pause flag of this machine. */
    public void pauseHAPluginLocal() throws Exception {
        writeFlag(HA_PAUSED_FILE);
    }

    /** Deletes the HA config files of the content store and this machine's config store connection file. */
    public void resetMachine(ConfigStoreConnection connection, String dbDirectoryPath) throws Exception {
        deleteHAConfigFiles(new ConfigStore(connection));
        ConfigStoreFactory.getConnectionFile().delete();
    }

    /** Deletes the HA config files of the content store, so the portal runs alone. */
    public void restoreToStandAlonePortal() throws Exception {
        deleteHAConfigFiles(ConfigStoreFactory.getConfigStore());
    }

    /** Deletes the HA config files of the content store and clears the HA pause flag. */
    public void rollbackHA() throws Exception {
        deleteHAConfigFiles(ConfigStoreFactory.getConfigStore());
        resumeHAPluginLocal();
    }

    /** Kills the indexer processes recorded in the pid files and writes the indexer stop flag. */
    public void stopIndexer() throws Exception {
        writeFlag(INDEXER_STOPPED_FILE);
        ProcessUtil.killProcessesFromPidFiles("indexer");
    }

    /** Removes the indexer stop flag, so the watchdog starts the indexer again. */
    public void startIndexer() {
        new File(PathFinder.getConfigDir(), INDEXER_STOPPED_FILE).delete();
    }

    /** Creates the index credentials document (password encrypted) when missing and writes it for this machine's indexer. */
    public void updateIndexCredentials() {
        try {
            ConfigStore store = ConfigStoreFactory.getConfigStore();
            JSONObject credentials = store.getDocument(INDEX_CREDENTIALS);
            if (credentials == null) {
                credentials = new JSONObject();
                credentials.put("username", "portal_index");
                credentials.put("password", new Cryptographer().encrypt(UUID.randomUUID().toString()));
                store.putDocument(INDEX_CREDENTIALS, credentials);
            }
            File file = new File(PathFinder.getConfigDir(), INDEX_CREDENTIALS + ".json");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), credentials.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    private static void deleteHAConfigFiles(ConfigStore store) throws Exception {
        JSONObject contentStore = store == null ? null : store.getDocument(CONTENT_STORE);
        if (contentStore != null) {
            ContentStore content = ConfigUtil.validateAndCreateStore(contentStore.optString("type"), contentStore.toString());
            content.deleteHAConfigFiles();
        }
    }

    private static void writeFlag(String name) throws Exception {
        File file = new File(PathFinder.getConfigDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
    }
}
