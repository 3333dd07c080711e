/*
 * Tests admin core classes without the web layer. It covers LogManager's level filter, paging and
 * cleanup on a portal.log, and ConfigUtil's copy exclusions and content-folder check. It also
 * covers a file-system ContentStore's full pre-import and LivingAtlasManager's credentials and
 * flags kept in a config store. setHome points portal.home at a fresh temporary folder before each
 * test, and restoreHome puts it back.
 */
package com.esri.arcgis.portal.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.portal.TestSettings;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.log.LogManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasAccessCredential;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasAccessCredential.Type;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasManager;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCoreTest {

    @TempDir
    Path home;

    private final TestSettings settings = new TestSettings();

    @BeforeEach
    void setHome() {
        settings.set("portal.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        settings.restore();
    }

    /**
     * Writes the connection file for a file-system store in home/store, and only then asks the
     * factory for the store, so that the factory finds that file.
     */
    private ConfigStore connect() throws Exception {
        TestSettings.connect(home.resolve("store"));
        return ConfigStoreFactory.getConfigStore();
    }

    @Test
    void logQueryKeepsLevelsAtOrAboveTheRequestAndPages() throws Exception {
        File log = new File(LogManager.getLogHomeDir(), "portal/portal.log");
        // The parent folders do not exist in the fresh home, so they are made before writing.
        log.getParentFile().mkdirs();
        // The empty last element ends the final entry with a line separator.
        Files.writeString(log.toPath(), String.join(System.lineSeparator(),
                "2026-01-01T10:00:00,000 SEVERE [admin] disk full",
                "    at stack line",
                "2026-01-01T10:00:01,000 WARNING [admin] slow",
                "2026-01-01T10:00:02,000 INFO [admin] started",
                "2026-01-01T10:00:03,000 DEBUG [admin] detail", ""));
        // An empty JSON filter for portal logs, so only the level limits the result.
        LogQueryFilter filter = new LogQueryFilter("{}", LogQueryType.PORTAL);
        LogManager logs = new LogManager();

        JSONObject result = (JSONObject) logs.queryLocal(new LogQueryRequest(null, null, Level.WARNING, filter, 1000, false));
        JSONArray messages = result.getJSONArray("logMessages");
        assertEquals(2, messages.length());
        assertEquals("SEVERE", messages.getJSONObject(0).getString("type"));
        assertTrue(messages.getJSONObject(0).getString("message").contains("at stack line"));
        assertFalse(result.getBoolean("hasMore"));

        result = (JSONObject) logs.queryLocal(new LogQueryRequest(null, null, Level.DEBUG, filter, 1, true));
        assertEquals("DEBUG", result.getJSONArray("logMessages").getJSONObject(0).getString("type"));
        assertTrue(result.getBoolean("hasMore"));

        logs.cleanAllLogsLocal();
        assertFalse(log.exists());
    }

    @Test
    void copyDirLeavesOutExcludedPathsAndFileNames() throws Exception {
        Path src = home.resolve("src");
        Files.createDirectories(src.resolve("items/a"));
        Files.createDirectories(src.resolve("temp"));
        Files.writeString(src.resolve("items/a/data.json"), "{}");
        Files.writeString(src.resolve("items/write.lock"), "");
        Files.writeString(src.resolve("temp/x"), "");
        Path dst = home.resolve("dst");
        ConfigUtil.copyDir(src.toString(), dst.toString(), true, new HashSet<Path>(Arrays.asList(src.resolve("temp"))),
                Arrays.asList("write.lock"));
        assertTrue(dst.resolve("items/a/data.json").toFile().isFile());
        assertFalse(dst.resolve("items/write.lock").toFile().exists());
        assertFalse(dst.resolve("temp").toFile().exists());
        ConfigUtil.validateContentDir(dst.toString());
        assertThrows(PortalException.class, () -> ConfigUtil.validateContentDir(home.resolve("none").toString()));
    }

    @Test
    void fullImportSetsTheContentAsideForItsRollback() throws Exception {
        Path content = home.resolve("content");
        Files.writeString(Files.createDirectories(content.resolve("items")).resolve("a.json"), "{}");
        ContentStore store = ConfigUtil.validateAndCreateStore("FILESYSTEM",
                new JSONObject().put("connectionString", content.toString()).toString());
        // every key of the result is a blank hidden string: the last one put, the rollback folder, is kept
        String rollback = store.preImportConfiguration(null, null, BackupRestoreMode.FULL, null).getString("");
        assertEquals("{}", Files.readString(Path.of(rollback, "items", "a.json")));
        assertFalse(Files.exists(content));
        // with the content folder gone nothing can be set aside, and the import is refused
        assertThrows(ImportSiteException.class, () -> store.preImportConfiguration(null, null, BackupRestoreMode.FULL, null));
    }

    @Test
    void livingAtlasCredentialsUpgradeFlagAndConfig() throws Exception {
        // The manager is a shared instance, so it is pointed at this test's fresh store before
        // use.
        LivingAtlasManager manager = LivingAtlasManager.getInstance();
        manager.initialize(connect());

        manager.storeLivingAtlasAccessCredentials("subscriber", "user1", "secret");
        LivingAtlasAccessCredential credential = manager.getLivingAtlasAccessCredentials(Type.SUBSCRIBER);
        assertEquals("user1", credential.getUsername());
        assertEquals("secret", credential.getPassword());
        assertNull(manager.getLivingAtlasAccessCredentials(Type.PREMIUM));
        manager.removeLivingAtlasAccessCredentials("subscriber");
        assertNull(manager.getLivingAtlasAccessCredentials(Type.SUBSCRIBER));

        assertFalse(manager.isUpgradeLivingAtlasEnabled());
        manager.setUpgradeLivingAtlasEnabled(true);
        assertTrue(manager.isUpgradeLivingAtlasEnabled());

        assertNull(manager.getLivingAtlasConfig());
        manager.setLivingAtlasConfig(true);
        assertTrue(manager.getLivingAtlasConfig().isEnabled());
        manager.setLivingAtlasConfig(false);
        assertFalse(manager.getLivingAtlasConfig().isEnabled());
    }
}
