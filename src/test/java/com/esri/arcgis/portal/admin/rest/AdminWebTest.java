package com.esri.arcgis.portal.admin.rest;

import static java.net.http.HttpResponse.BodyHandlers.ofString;
import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.TestSettings;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.*;
import com.esri.arcgis.portal.util.Cryptographer;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.*;
import java.io.OutputStream;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.spec.SecretKeySpec;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The admin web app (its web.xml) in Jetty on loopback, driven over HTTP. */
class AdminWebTest {

    @TempDir
    static Path home;

    /**
     * Static because the properties are set once in start and restored once in stop.
     */
    static final TestSettings settings = new TestSettings();
    static String base;
    static Server jetty;
    static Path etc, store;
    /**
     * Path prefixes appended to base; L ends in a slash because local operation names are appended
     * straight to it.
     */
    static final String WA = "/system/webadaptors";
    static final String SD = "/system/directories";
    static final String FS = "/federation/servers";
    static final String SC = "/security/config";
    static final String L = "/local/";
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        settings.set("portal.home", home.toString());
        etc = home.resolve("framework/etc");
        store = Files.createDirectories(home.resolve("store"));
        TestSettings.connect(store);
        Files.writeString(store.resolve("site.json"), "{\"siteKey\":\"k1\",\"sitePassword\":\"p1\"}");
        jetty = new Server();
        // No port is set, so Jetty binds a free one, which getLocalPort reads back after start.
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        WebAppContext app = new WebAppContext("src/main/webapp", "/admin");
        app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // Parent-first class loading makes the app use the test's own classes, so the SiteManager
        // instance read by system() is the one the endpoints change.
        app.setParentLoaderPriority(true);
        jetty.setHandler(app);
        jetty.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/admin";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        settings.restore();
    }

    static HttpResponse<String> get(String path) throws Exception {
        // Adds f=json with ? or & as the path needs, e.g. L + "logQuery?level=FINE&pageSize=10"
        // gets "&f=json".
        URI uri = URI.create(base + path + (path.contains("?") ? "&" : "?") + "f=json");
        return http.send(HttpRequest.newBuilder(uri).build(), ofString());
    }

    static HttpResponse<String> post(String path, String... form) throws Exception {
        // form holds name then value pairs and must have an even length; values are URL-encoded
        // and names are not, e.g. ("id", "a b") gives f=json&id=a+b.
        String body = "f=json";
        for (int i = 0; i < form.length; i += 2) {
            body += "&" + form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8);
        }
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/x-www-form-urlencoded").build(), ofString());
    }

    static JSONObject json(HttpResponse<String> response) {
        return new JSONObject(response.body());
    }

    static String error(int code, HttpResponse<String> response) {
        // The HTTP status and the code inside the body's error object must both equal code; the
        // message is returned for further checks, and the body is shown on failure.
        assertEquals(code, response.statusCode(), response.body());
        assertEquals(code, json(response).getJSONObject("error").getInt("code"));
        return json(response).getJSONObject("error").getString("message");
    }

    static void success(HttpResponse<String> response) {
        // Checks only the status field, not the HTTP status code.
        assertEquals("success", json(response).getString("status"), response.body());
    }

    static SystemManager system() {
        return SiteManager.getInstance().getSystemManager();
    }

    static String register(String path, String machine) throws Exception {
        // The id is not taken from the registering response: the adaptors are scanned for the
        // first one with this machine name, and null is returned if none matches.
        success(post(path, "webAdaptorURL", "https://" + machine + ".example/portal", "machineName", machine,
                "machineIP", "127.0.0.1", "httpPort", "80", "httpsPort", "443"));
        for (WebAdaptor adaptor : system().getAllWebAdaptors()) {
            if (machine.equals(adaptor.toJSON().optString("machineName"))) {
                return adaptor.getId();
            }
        }
        return null;
    }

    @Test
    void webAdaptors() throws Exception {
        String id = register(WA + "/register", "wa1");
        String key = system().getWebAdaptorConfig().getSharedKey();
        String id2 = register(WA + "/register", "wa2");
        assertNotNull(key);
        assertEquals(key, system().getWebAdaptorConfig().getSharedKey());
        assertTrue(get(WA).body().contains("wa2.example"));
        assertEquals("https://wa1.example/portal", json(get(WA + "/" + id)).getString("webAdaptorURL"));
        success(post(WA + "/" + id + "/edit", "machineName", "wa1", "machineIP", "127.0.0.3",
                "URL", "https://wa1b.example/p"));
        assertEquals("https://wa1b.example/p", system().getWebAdaptor(id).toJSON().getString("webAdaptorURL"));

        success(post(WA + "/config/update", "webAdaptorsConfig", "{\"sharedKey\":\"k2\"}"));
        assertEquals("k2", json(get(WA + "/config")).getString("sharedKey"));

        success(post(WA + "/" + id2 + "/unregister"));
        assertNull(system().getWebAdaptor(id2));
        HttpResponse<String> unknown = get(WA + "/none");
        assertEquals(200, unknown.statusCode());
        assertEquals(404, json(unknown).getInt("code"));
        error(500, post(WA + "/none/unregister"));
    }

    @Test
    void serverDirectories() throws Exception {
        String path = "/srv/c1";
        success(post(SD + "/register", "name", "c1", "physicalPath", path, "directoryType", "CONTENT"));
        assertTrue(get(SD).body().contains("\"c1\""));
        assertEquals(path, json(get(SD + "/c1")).getString("physicalPath"));
        success(post(SD + "/c1/edit", "physicalPath", path, "description", "d2"));
        assertEquals("d2", system().getServerDirectory("c1").toJSON().getString("description"));

        error(400, post(SD + "/register", "name", "c2", "physicalPath", path, "directoryType", ""));
        error(500, post(SD + "/register", "name", "c1", "physicalPath", "/srv/other", "directoryType", "CONTENT"));
        error(404, get(SD + "/none"));
    }

    @Test
    void languages() throws Exception {
        success(post("/system/languages", "languages", "de"));
        assertEquals("de", json(get("/system/languages")).getJSONArray("languages").getString(0));
        assertTrue(ConfigStoreFactory.getConfigStore().getDocument("reindex").toString().contains("SEARCH_MODE"));
        error(400, post("/system/languages"));
    }

    @Test
    void federatedServers() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer gis = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Counts each request and closes the exchange without an answer.
        gis.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.close();
        });
        gis.start();
        try {
            String url = "http://127.0.0.1:" + gis.getAddress().getPort() + "/gis";
            ConfigStoreFactory.getConfigStore().putDocument("servers", new JSONObject("{\"s1\":{\"id\":\"s1\",\"url\":\"" + url
                    + "\",\"adminUrl\":\"" + url + "/admin\",\"serverRole\":\"FEDERATED_SERVER\",\"username\":\"admin\","
                    + "\"password\":\"" + new Cryptographer().encrypt("pw") + "\"}}"));

            assertTrue(get(FS).body().contains("\"s1\""));
            assertEquals(url, json(get(FS + "/s1")).getString("url"));
            // ServerClient calls System.getProperty(""), which throws before any request
            assertTrue(get(FS + "/validate").body().contains("\"status\":\"error\""));
            assertEquals("error", json(get(FS + "/s1/validate")).getString("status"));
            assertTrue(error(500, post(FS + "/s1/update", "isHosted", "false")).contains("key can't be empty"));
            error(500, post(FS + "/federate", "url", url, "adminUrl", url + "/admin",
                    "username", "admin", "password", "pw"));
            assertEquals(0, hits.get());
            success(post(FS + "/s1/unfederate"));
            assertNull(SiteManager.getInstance().getServerFederationManager().getServer("s1"));
        } finally {
            gis.stop(0);
        }
    }

    @Test
    void securityConfig() throws Exception {
        assertEquals(200, get(SC).statusCode());
        success(post(SC + "/update", "securityConfig", "{\"proxy\":\"a\"}"));

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        try {
            String ldapStore = "{\"type\":\"LDAP\",\"properties\":{\"ldapURL\":\"ldap://127.0.0.1:" + ldap.getListenPort()
                    + "/dc=example,dc=com\",\"user\":\"cn=admin\",\"userPassword\":\"secret\"}}";
            success(post(SC + "/testIdentityStore", "userStoreConfig", ldapStore));
            assertTrue(error(500, post(SC + "/testIdentityStore", "groupStoreConfig",
                    ldapStore.replace("secret", "wrong"))).contains("error code 49"));
            // a given store is read under blank keys and refused; blank = built-in
            error(500, post(SC + "/updateIdentityStore", "userStoreConfig", ldapStore));
            success(post(SC + "/updateIdentityStore", "userStoreConfig", "", "groupStoreConfig", ""));
        } finally {
            // true also closes any client connections still open.
            ldap.shutDown(true);
        }
        JSONObject stored = json(get(SC));
        assertEquals("BUILTIN", stored.getJSONObject("userStore").getString("type"));
        assertEquals("a", stored.getJSONObject("properties").getString("proxy"));
    }

    @Test
    void localSettings() throws Exception {
        String id = register(L + "registerWebAdaptor", "local1");
        success(post(L + "editWebAdaptor", "id", id, "machineName", "local1", "machineIP", "127.0.0.1",
                "URL", "https://l2.example/p"));
        assertEquals("https://l2.example/p", system().getWebAdaptor(id).toJSON().getString("webAdaptorURL"));
        success(post(L + "unregisterWebAdaptor", "id", id));
        assertNull(system().getWebAdaptor(id));

        system().registerServerDirectory(new ServerDirectory("index1", "/tmp", ServerDirectoryType.INDEX));
        success(post(L + "editDirectory", "serverDirectory",
                "{\"name\":\"index1\",\"physicalPath\":\"/tmp\",\"directoryType\":\"INDEX\",\"description\":\"moved\"}"));
        assertEquals("moved", system().getServerDirectory("index1").toJSON().getString("description"));
        error(500, post(L + "editDirectory", "serverDirectory", "{\"name\":\"none\",\"physicalPath\":\"/tmp\",\"directoryType\":\"INDEX\"}"));
        // the alphanumeric pattern is blank: every non-empty value fails matches("")
        error(500, post(L + "updateDataBaseAdminAccount", "username", "bad user!", "password", "p"));
        error(500, post(L + "updateDataBaseAdminAccount", "username", "admin1", "password", "p1"));

        success(post(L + "updateIdentityStore"));
        success(post(L + "updateSecurityConfig", "securityConfig", "{\"a\":1}"));
        success(post(L + "updateTokenConfig", "tokenConfig", "{\"sharedKey\":\"k\"}"));
        assertEquals("k", SiteManager.getInstance().getSiteSecurityManager().getTokenConfiguration().getSharedKey());
        success(post(L + "updateIndexConfig", "indexerConfig", "{}"));
        success(post(L + "updateLicenseManager", "licenseManagerInfo", "{}"));
        success(post(L + "updateSystemProperties", "properties", "{\"p\":1}"));

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading from null gives an empty keystore to add the entry to.
        keyStore.load(null, null);
        keyStore.setEntry("web", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection(password));
        try (OutputStream out = Files.newOutputStream(etc.resolve("keystore.p12"))) {
            keyStore.store(out, password);
        }
        error(500, post(L + "updateWebServerCertificateConfig", "keyAlias", "nosuch"));
        success(post(L + "updateWebServerCertificateConfig", "keyAlias", "web", "cipherSuites", "c1"));
        // the three keys are blank: only the last value (cipher suites) is kept
        assertEquals("{\"\":\"c1\"}", Files.readString(etc.resolve("webserver-ssl.json")));
    }

    @Test
    void localLogs() throws Exception {
        String logs = home.resolve("logs").toString();
        success(post(L + "logEdit", "logDir", logs, "logLevel", "FINE", "maxLogFileAge", "5"));
        error(400, post(L + "logEdit", "logDir", logs, "logLevel", "LOUD", "maxLogFileAge", "5"));
        // the filter is re-encoded with a blank charset name: every query fails
        assertEquals("{}", error(500, get(L + "logQuery?level=FINE&pageSize=10")));
        success(post(L + "logClean"));
    }

    @Test
    void unconfiguredSiteIsRefused() throws Exception {
        Path site = store.resolve("site.json");
        String saved = Files.readString(site);
        Files.delete(site);
        try {
            // List.of sends all four requests before any of them is checked.
            for (HttpResponse<String> response : List.of(get(WA), get(SC), get(FS), post(L + "logClean"))) {
                assertTrue(error(500, response).contains("not been configured"));
            }
            success(get(L + "stopIndexer"));
        } finally {
            Files.writeString(site, saved);
        }
    }

    @Test
    void localHAAndIndexer() throws Exception {
        Path connection = etc.resolve("config-store-connection.json");
        String saved = Files.readString(connection);
        try {
            // no answer object is set: the base resource answers its error object
            assertEquals("error", json(get(L + "stopHAPlugin")).getString("status"));
            assertTrue(Files.exists(etc.resolve("ha-paused")));
            assertEquals("error", json(get(L + "resumeHAPlugin")).getString("status"));
            assertFalse(Files.exists(etc.resolve("ha-paused")));
            success(get(L + "stopIndexer"));
            assertTrue(Files.exists(etc.resolve("indexer-stopped")));
            success(get(L + "startIndexer"));
            assertFalse(Files.exists(etc.resolve("indexer-stopped")));
            // with blank HA config file names, the file the content store deletes is its (empty) folder itself
            Path content = Files.createDirectories(home.resolve("content"));
            ConfigStoreFactory.getConfigStore().putDocument(SiteManager.CONTENT_STORE,
                    new JSONObject("{\"type\":\"FILESYSTEM\",\"connectionString\":\"" + content + "\"}"));
            success(get(L + "restore"));
            assertFalse(Files.exists(content));
            success(get(L + "rollbackHA"));
            success(get(L + "restart"));
            system().registerServerDirectory(new ServerDirectory("db1", "/tmp", ServerDirectoryType.DB));
            success(get(L + "deleteHA"));
            assertFalse(Files.exists(connection));
        } finally {
            Files.writeString(connection, saved);
        }
    }
}
