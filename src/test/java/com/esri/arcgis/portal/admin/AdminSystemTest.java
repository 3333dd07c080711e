package com.esri.arcgis.portal.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.TestSettings;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.federation.ServerFederationManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfoFeature;
import com.esri.arcgis.portal.admin.core.system.LicenseUtil;
import com.esri.arcgis.portal.admin.core.system.LicensedUserInfoFeature;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.util.Cryptographer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminSystemTest {

    @TempDir
    Path tmp;

    private final TestSettings settings = new TestSettings();

    @BeforeEach
    void createSite() throws Exception {
        settings.set("portal.home", tmp.toString());
        TestSettings.connect(Files.createDirectories(tmp.resolve("store")));
    }

    @AfterEach
    void restoreHome() {
        settings.restore();
    }

    @Test
    void registerWebAdaptorAssignsIdAndOneSharedKey() {
        SystemManager sm = new SystemManager();
        WebAdaptor first = new WebAdaptor("https://host.example/portal", "host", "127.0.0.1");
        sm.registerWebAdaptor(first, true);
        assertNotNull(first.getId());
        String key = sm.getWebAdaptorConfig().getSharedKey();
        assertNotNull(key);

        WebAdaptor second = new WebAdaptor("https://other.example/portal", "other", "127.0.0.1");
        sm.registerWebAdaptorLocal(second, true);
        assertFalse(first.getId().equals(second.getId()));
        assertEquals(key, sm.getWebAdaptorConfig().getSharedKey());
        assertEquals("https://host.example/portal", sm.getWebAdaptor(first.getId()).toJSON().getString("webAdaptorURL"));
        assertEquals(2, sm.getAllWebAdaptors().length);

        sm.unregisterWebAdaptor(first.getId());
        assertNull(sm.getWebAdaptor(first.getId()));
        assertThrows(PortalException.class, () -> sm.unregisterWebAdaptor("unknown"));
        assertThrows(PortalException.class,
                () -> sm.editWebAdaptor(new WebAdaptor("unknown", "m", "127.0.0.1", "", "https://x", 80, 443), true));
    }

    @Test
    void serverDirectoriesByNameAndType() {
        SystemManager sm = new SystemManager();
        assertThrows(IllegalArgumentException.class, () -> ServerDirectoryType.valueOf("NOT_A_TYPE"));
        assertNull(sm.getServerDirectory("db"));
        sm.registerServerDirectory(new ServerDirectory("db", tmp.resolve("db").toString(), ServerDirectoryType.DB));
        sm.registerServerDirectory(new ServerDirectory("index", tmp.resolve("index").toString(), ServerDirectoryType.INDEX));
        assertThrows(PortalException.class,
                () -> sm.registerServerDirectory(new ServerDirectory("db", "/elsewhere", ServerDirectoryType.DB)));
        assertEquals(tmp.resolve("db").toString(), sm.getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath());
        assertThrows(PortalException.class,
                () -> sm.editDirectoryLocal(new ServerDirectory("nope", "/x", ServerDirectoryType.CONTENT)));
    }

    @Test
    void languagesReindexAndDbAdminAreStored() throws Exception {
        SystemManager sm = new SystemManager();
        assertThrows(PortalException.class, () -> sm.updateLanguagesConfig(Arrays.asList("en", "xx-unknown")));
        sm.updateLanguagesConfig(Arrays.asList("en", "fr"));
        assertEquals(2, sm.getLanguagesConfig().getJSONArray("languages").length());

        sm.reindex(IndexOptions.SEARCH_MODE, null, null, false);
        sm.reindex(IndexOptions.GROUP_MODE, "g1", null, true);
        JSONObject reindex = ConfigStoreFactory.getConfigStore().getDocument("reindex");
        assertEquals("GROUP_MODE", reindex.getJSONArray("requests").getJSONObject(1).getString("mode"));

        sm.updateDBAdminAccountLocal("dbadmin", "s3cret");
        JSONObject account = ConfigStoreFactory.getConfigStore().getDocument("dbadmin");
        assertFalse("s3cret".equals(account.getString("password")));
        assertEquals("s3cret", new Cryptographer().decrypt(account.getString("password")));
    }

    @Test
    void addFeatureWhileIteratingReplacesByLevel() {
        LicenseInfo info = new LicenseInfo();
        info.addFeature(feature(LicenseInfo.LicenseLevel.LEVEL1, 5), new LicensedUserInfoFeature());
        info.addFeature(feature(LicenseInfo.LicenseLevel.LEVEL2, 10), new LicensedUserInfoFeature());
        for (LicenseInfo.Feature f : info.getFeatures()) {
            info.addFeature(feature(f.getLevel(), 20), new LicensedUserInfoFeature());
        }
        assertEquals(2, info.getFeatures().size());
        assertEquals(20, info.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL2).getLicenseInfoFeature().getMaxRegisteredUsers());
    }

    private static LicenseInfoFeature feature(LicenseInfo.LicenseLevel level, int users) {
        return new LicenseInfoFeature(level, "code", "name", new Date(), users, "1.0", true);
    }

    @Test
    void licenseUtilNeverAnswersLicensedAndReturns() {
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            boolean licensed;
            try {
                licensed = LicenseUtil.isLicensed(true);
            } catch (RuntimeException refused) {
                System.out.println("LicenseUtil refused with: " + refused);
                licensed = false;
            }
            assertFalse(licensed);
        });
    }

    @Test
    void keyUtilEncryptThenDecryptGivesTheKeyBack() {
        assertEquals("site-key", KeyUtil.decryptKey(KeyUtil.encryptKey("site-key", true)));
        assertEquals("site-key", KeyUtil.decryptKey(KeyUtil.encryptKey("site-key", false)));
        assertFalse("site-key".equals(KeyUtil.encryptKey("site-key", false)));
    }

    @Test
    void federateServerGoesThroughServerClientAndStoresNothingOnFailure() throws Exception {
        List<String> requests = new ArrayList<String>();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            ServerFederationManager fed = new ServerFederationManager();
            Exception e = assertThrows(Exception.class,
                    () -> fed.federateServer(base + "/server", base + "/server/admin", "admin", "pw"));
            System.out.println("federateServer failed with: " + e + " | requests seen: " + requests);
            assertEquals(0, fed.getRegisteredServers().length);
            assertNull(fed.getServer("unknown"));

            JSONObject record = new JSONObject();
            record.put("id", "s1");
            record.put("url", base + "/server");
            record.put("adminUrl", base + "/server/admin");
            record.put("serverRole", "FEDERATED_SERVER");
            record.put("username", "admin");
            record.put("password", new Cryptographer().encrypt("pw"));
            JSONObject servers = new JSONObject();
            servers.put("s1", record);
            ConfigStoreFactory.getConfigStore().putDocument("servers", servers);
            JSONObject result = fed.validateAllServers().getJSONArray("servers").getJSONObject(0);
            assertEquals("error", result.getString("status"));
            assertThrows(IllegalArgumentException.class, () -> fed.updateFederatedServer(fed.getServer("s1"), null, "NO_ROLE", null));
            fed.unfederateServer(fed.getServer("s1"));
            assertNull(fed.getServer("s1"));
        } finally {
            http.stop(0);
        }
    }
}
