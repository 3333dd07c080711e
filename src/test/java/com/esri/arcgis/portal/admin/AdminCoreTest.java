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
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasAccessCredential.Type;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasManager;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.PathFinder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import javax.crypto.spec.SecretKeySpec;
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

    private ConfigStore connect() throws Exception {
        TestSettings.connect(home.resolve("store"));
        return ConfigStoreFactory.getConfigStore();
    }

    @Test
    void siteStateFollowsTheConnectionAndTheSiteDocument() throws Exception {
        SiteManager sm = SiteManager.getInstance();
        assertFalse(sm.isSiteInitialized());
        assertFalse(sm.isSiteConfigured());
        assertNull(ConfigStoreFactory.getConfigStore());
        assertThrows(PortalException.class, sm::assertSiteConfigured);

        ConfigStore store = connect();
        assertTrue(sm.isSiteInitialized());
        assertFalse(sm.isSiteConfigured());
        assertThrows(PortalException.class, sm::assertSiteConfigured);

        store.putDocument(ConfigStore.SITE, new JSONObject("{\"siteKey\":\"k\",\"sitePassword\":\"p\"}"));
        assertTrue(sm.isSiteConfigured());
        sm.assertSiteConfigured();
    }

    @Test
    void configStoreKeepsEachDocumentAsAJsonFile() throws Exception {
        ConfigStore store = connect();
        assertNull(store.getDocument("indexer"));
        store.putDocument("indexer", new JSONObject("{\"port\":7120}"));
        assertTrue(home.resolve("store").resolve("indexer.json").toFile().isFile());
        assertEquals(7120, store.getDocument("indexer").getInt("port"));
        store.putDocument(ConfigStore.MACHINES, new JSONObject("{\"machines\":[{\"machineName\":\"a\"},{\"machineName\":\"b\"}]}"));
        assertEquals("b", store.getAllPortalMachines().get(1).getMachineName());
        store.removeDocument("indexer");
        assertNull(store.getDocument("indexer"));
    }

    @Test
    void logQueryKeepsLevelsAtOrAboveTheRequestAndPages() throws Exception {
        File log = new File(LogManager.getLogHomeDir(), "portal/portal.log");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), String.join(System.lineSeparator(),
                "2026-01-01T10:00:00,000 SEVERE [admin] disk full",
                "    at stack line",
                "2026-01-01T10:00:01,000 WARNING [admin] slow",
                "2026-01-01T10:00:02,000 INFO [admin] started",
                "2026-01-01T10:00:03,000 DEBUG [admin] detail", ""));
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
    void sslManagerListsTheKeystoreAliasesAndWritesTheConfig() throws Exception {
        SSLManager ssl = new SSLManager();
        assertTrue(ssl.listCertificates().isEmpty());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        KeyStore.ProtectionParameter password = new KeyStore.PasswordProtection("changeit".toCharArray());
        keyStore.setEntry("webserver", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")), password);
        new File(PathFinder.getConfigDir()).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(PathFinder.getConfigDir(), SSLManager.KEYSTORE_FILE))) {
            keyStore.store(out, "changeit".toCharArray());
        }
        assertEquals(List.of("webserver"), ssl.listCertificates());

        ssl.updateWebServerCertificateConfigLocal(Collections.singletonMap("keyAlias", "webserver"));
        String written = Files.readString(new File(PathFinder.getConfigDir(), SSLManager.WEBSERVER_SSL_FILE).toPath());
        assertEquals("webserver", new JSONObject(written).getString("keyAlias"));
    }

    @Test
    void haPauseFlagAndResetMachine() throws Exception {
        ConfigStore store = connect();
        SiteManager sm = SiteManager.getInstance();
        // The HA operations reach the file-system content store; its HA config file names are blank,
        // so the file it deletes is the (empty) content folder itself.
        File content = home.resolve("content").toFile();
        content.mkdirs();
        JSONObject contentStore = new JSONObject();
        contentStore.put("type", "FILESYSTEM");
        contentStore.put("connectionString", content.getPath());
        store.putDocument(SiteManager.CONTENT_STORE, contentStore);
        sm.restoreToStandAlonePortal();
        assertFalse(content.exists());

        File flag = new File(PathFinder.getConfigDir(), SiteManager.HA_PAUSED_FILE);
        sm.pauseHAPluginLocal();
        assertTrue(flag.exists());
        sm.resumeHAPluginLocal();
        assertFalse(flag.exists());

        sm.resetMachine(ConfigStoreFactory.getConfigStoreConnection(), home.toString());
        assertFalse(sm.isSiteInitialized());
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
    void livingAtlasCredentialsUpgradeFlagAndConfig() throws Exception {
        LivingAtlasManager manager = LivingAtlasManager.getInstance();
        manager.initialize(connect());

        manager.storeLivingAtlasAccessCredentials("subscriber", "user1", "secret");
        JSONObject credential = manager.getLivingAtlasAccessCredentials(Type.SUBSCRIBER).toJSON();
        assertEquals("user1", credential.getString("username"));
        assertEquals("secret", new Cryptographer().decrypt(credential.getString("password")));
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
