/*
 * Tests the gateway pieces: a clear-cache servlet served by embedded Jetty, a Hazelcast-backed
 * distributed cache with and without a configured site, and a DistributedMap with no machines. It
 * also covers picking signature verifiers by licence type, the initializer's failures, and an
 * Azure object store tree delete against a local Azurite emulator. Before each test, portal.home
 * points into the temporary folder. After each test, every Hazelcast instance is shut down and the
 * settings are restored, so a cluster member started by one test cannot leak into the next. Tests
 * that need a site call configureSite, which writes site and machines documents into a config
 * store under the temporary folder.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.TestSettings;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.gw.cache.DistributedMap;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.content.objectstore.azure.AzureObjectStore;
import com.esri.gw.pro.GWProConfigPortalImpl;
import com.esri.gw.pro.GWProConfigPortalInitializer;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobListingDetails;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatewayTest {

    @TempDir
    Path tmp;

    /**
     * JUnit creates a new test instance for each test, so each test has its own set-and-restore
     * pair.
     */
    private final TestSettings settings = new TestSettings();

    @BeforeEach
    void setHome() {
        settings.set("portal.home", tmp.resolve("home").toString());
    }

    @AfterEach
    void restoreHome() {
        // This shutdown must come first; the test without a site asserts that no Hazelcast
        // instance exists, which only holds once earlier members are stopped.
        Hazelcast.shutdownAll();
        settings.restore();
    }

    /** A site whose one machine is loopback, with a config store in the temp folder. */
    private void configureSite() throws Exception {
        TestSettings.connect(tmp.resolve("store"));
        put("site", "{\"siteKey\":\"gwtest\",\"sitePassword\":\"gwtest-pw\"}");
        put("machines", "{\"machines\":[{\"machineName\":\"127.0.0.1\"}]}");
    }

    private void put(String doc, String json) {
        ConfigStoreFactory.getConfigStore().putDocument(doc, new JSONObject(json));
    }

    private static String get(HttpClient client, String url) throws Exception {
        HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        // The servlet reports failure in the body with status 200, so every call here asserts 200
        // and compares the body.
        assertEquals(200, resp.statusCode());
        return resp.body();
    }

    @Test
    void clearCacheOverHttp() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port, and getLocalPort reads it back after start.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(ClearCacheServlet.class, "/gateway/clearCache");
        server.setHandler(context);
        server.start();
        try {
            String base = "http://127.0.0.1:" + connector.getLocalPort() + "/gateway/clearCache";
            HttpClient client = HttpClient.newHttpClient();
            // no selection parameter, and a wrong format: both answer the failure JSON
            assertEquals("{\"success\":false,\"message\":\"\"}", get(client, base + "?f=json"));
            assertEquals("{\"success\":false,\"message\":\"\"}", get(client, base + "?f=html&selection=x"));
            // the parameter name is blank: a parameter named "" carries the selection, which matches no action
            assertEquals("", get(client, base + "?f=json&=%7B%22%22:%7B%22%22:%22cache%22%7D%7D"));
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void distributedCacheWithSite() throws Exception {
        configureSite();
        // With a site configured, creating the cache starts a Hazelcast member, which the next
        // line picks up as the only instance.
        PortalDistributedHashImpl cache = new PortalDistributedHashImpl("gw-test");
        HazelcastInstance member = Hazelcast.getAllHazelcastInstances().iterator().next();
        assertTrue(member.getCluster().getLocalMember().getAddress().getInetAddress().isLoopbackAddress());
        // The cluster group name is the site password from the site document.
        assertEquals("gwtest-pw", member.getConfig().getGroupConfig().getName());

        cache.set("a", "one");
        cache.set("b", 5, "two");
        assertEquals("one", cache.get("a"));
        cache.delete("a");
        assertNull(cache.get("a"));
        // The first increment of a missing key returns 3, the second returns 3 + 4 = 7, and the
        // value is stored as the text "7".
        assertEquals(3, cache.incr("n", 3, 0, 60));
        assertEquals(7, cache.incr("n", 4, 0, 60));
        assertEquals("7", cache.get("n"));
        // a value that is not a number is not incremented: the number itself comes back
        cache.set("s", "abc");
        assertEquals(2, cache.incr("s", 2, 0, 60));
        // A single clear removes every key, whichever set call stored it.
        cache.clear();
        assertNull(cache.get("b"));
        assertNull(cache.get("n"));
    }

    @Test
    void distributedCacheWithoutSiteIsNoOp() {
        // With no site configured nothing is cached; incr returns its delta 4, not the 9 passed as
        // the third argument.
        PortalDistributedHashImpl cache = new PortalDistributedHashImpl("gw-test");
        cache.set("a", "one");
        assertNull(cache.get("a"));
        assertEquals(4, cache.incr("n", 4, 9, 60));
        cache.delete("a");
        cache.clear();
        // This confirms that no call along this path started a Hazelcast member.
        assertTrue(Hazelcast.getAllHazelcastInstances().isEmpty());
    }

    @Test
    void distributedMapWithoutMachinesHoldsNothing() {
        // no machines: no map is created
        DistributedMap<String, Object> map = new DistributedMap<String, Object>("gw-test", new ArrayList<String>(), new Properties());
        map.putAll(Collections.singletonMap("a", "one"));
        assertEquals(0, map.size());
        assertTrue(map.values().isEmpty());
    }

    /** Verifiers over two public keys of the JDK's trusted CA certificates (no key is made). */
    private static List<GWSignatureVerifier> caVerifiers() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            // A null password loads the JDK's CA store without checking its integrity.
            ks.load(in, null);
        }
        List<GWSignatureVerifier> verifiers = new ArrayList<GWSignatureVerifier>();
        for (String alias : Collections.list(ks.aliases())) {
            Certificate cert = ks.getCertificate(alias);
            // Takes the first two RSA public keys; no private key exists, so the test checks only
            // which verifier is chosen, never a signature.
            if (verifiers.size() < 2 && cert.getPublicKey().getAlgorithm().equals("RSA")) {
                verifiers.add(new GWSignatureVerifier("RSA", "SHA256withRSA", cert.getPublicKey().getEncoded()));
            }
        }
        return verifiers;
    }

    @Test
    void proConfigPicksVerifierAndInitializerStopsAtLicence() throws Exception {
        configureSite();
        put("licensedapps", "{\"appA\":{\"licenseType\":\"AUTHORIZATION\"},\"appE\":{\"licenseType\":\"ENTITLEMENT\"}}");
        List<GWSignatureVerifier> v = caVerifiers();
        // The first verifier serves apps whose licenseType is AUTHORIZATION and the second serves
        // ENTITLEMENT apps, as set in the licensedapps document above.
        GWProConfigPortalImpl config = new GWProConfigPortalImpl(v.get(0), v.get(1), null);
        assertSame(v.get(0), config.getOrgEntitlementsSignatureVerifier("appA"));
        assertSame(v.get(1), config.getOrgEntitlementsSignatureVerifier("appE"));

        GWProConfigPortalInitializer init = new GWProConfigPortalInitializer();
        // Before any setter is called, both getters throw a RuntimeException that has no cause.
        assertNull(assertThrows(RuntimeException.class, init::getProAppSigner).getCause());
        assertNull(assertThrows(RuntimeException.class, () -> init.getCustomerServiceSignatureVerifier("appA")).getCause());
        init.setLicenseManager(new GWLicenseManager());
        init.setProAppKeyPairAlgorithm("RSA");
        init.setProAppSignatureAlgorithm("SHA256withRSA");
        init.setCustomerServiceKeyPairAlgorithm("RSA");
        init.setCustomerServiceSignatureAlgorithm("SHA256withRSA");
        // the licence manager gives no key: both end at the null-key check, before any key is built
        assertEquals(RuntimeException.class, assertThrows(RuntimeException.class, init::getProAppSigner).getCause().getClass());
        assertEquals(RuntimeException.class,
                assertThrows(RuntimeException.class, () -> init.getCustomerServiceSignatureVerifier("appA")).getCause().getClass());
    }

    /** Runs only when -Dazurite.bin names the azurite-blob launcher (npm package azurite). */
    @Test
    void azureDeleteTreeAgainstAzurite() throws Exception {
        String bin = System.getProperty("azurite.bin");
        // The test is skipped, not failed, when no Azurite launcher is given.
        Assumptions.assumeTrue(bin != null);
        int port;
        // Binding port 0 and closing the socket at once finds a free port to hand to Azurite.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        byte[] key = new byte[32];
        // A random 32-byte key is Base64-encoded and registered through AZURITE_ACCOUNTS as the
        // key of account gwtest; the client below signs with the same key.
        new SecureRandom().nextBytes(key);
        String keyText = Base64.getEncoder().encodeToString(key);
        ProcessBuilder pb = new ProcessBuilder(bin, "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port),
                "--location", tmp.resolve("azurite").toString(), "--silent", "--skipApiVersionCheck");
        pb.environment().put("AZURITE_ACCOUNTS", "gwtest:" + keyText);
        Process azurite = pb.redirectErrorStream(true).redirectOutput(tmp.resolve("azurite.log").toFile()).start();
        try {
            // Polls up to 100 times, 200 ms apart (about 20 seconds), until a TCP connection
            // succeeds; if the emulator never opens, the storage calls below fail instead.
            for (int i = 0; i < 100 && !open(port); i++) {
                Thread.sleep(200);
            }
            CloudStorageAccount account = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=gwtest;AccountKey="
                    + keyText + ";BlobEndpoint=http://127.0.0.1:" + port + "/gwtest");
            CloudBlobContainer container = account.createCloudBlobClient().getContainerReference("gwtest");
            container.create();
            for (String name : new String[] {"tree/a.txt", "tree/sub/b.txt", "keep/c.txt"}) {
                container.getBlockBlobReference(name).uploadText(name);
            }
            // A snapshot of tree/a.txt must also be removed, since the listing below includes
            // snapshots and only keep/c.txt may remain.
            container.getBlockBlobReference("tree/a.txt").createSnapshot();

            new AzureObjectStore(container).deleteTree("tree/");
            List<String> left = new ArrayList<String>();
            // A flat listing (true) that includes snapshots returns every blob, however deeply
            // nested.
            for (ListBlobItem item : container.listBlobs("", true, EnumSet.of(BlobListingDetails.SNAPSHOTS), null, null)) {
                left.add(((CloudBlockBlob) item).getName());
            }
            assertEquals(List.of("keep/c.txt"), left);
        } finally {
            // The emulator process is destroyed even when the test fails.
            azurite.destroy();
        }
    }

    /**
     * Returns true once a TCP connection to the port on loopback succeeds, and false on any
     * exception.
     */
    private static boolean open(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
