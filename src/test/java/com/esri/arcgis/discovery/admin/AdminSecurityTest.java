/*
 * Tests the discovery admin security helpers against an in-memory LDAP server that is started
 * fresh for each test. setUp points portal.home at a JUnit temp folder, generates a self-signed
 * PKCS12 certificate, and starts UnboundID's directory with a plain LDAP listener and an LDAPS
 * listener on loopback, recording every access-log message. tearDown stops the server and restores
 * the settings. The tests check Util's key encryption and string helpers, CustomLogger's file
 * output, DCUtil's JNDI controller lookup with its cache of failed addresses, and
 * AcceptAllSSLSocketFactory, asserting the exact outcome of each call.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore;
import com.esri.arcgis.discovery.admin.security.util.CustomLogger;
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.admin.util.AcceptAllSSLSocketFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.portal.TestSettings;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import javax.naming.CommunicationException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.InvalidSearchFilterException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminSecurityTest {

    /**
     * JNDI environment property names for the initial context factory and the provider URL; the
     * DCUtil test sets them through TestSettings so tearDown undoes them.
     */
    private static final String FACTORY = "java.naming.factory.initial";
    private static final String PROVIDER = "java.naming.provider.url";

    @TempDir
    Path home;

    /**
     * Holds the settings changed during a test; restore() in tearDown puts them back, so
     * portal.home and the JNDI properties do not carry over into the next test.
     */
    private final TestSettings settings = new TestSettings();
    private InMemoryDirectoryServer ldap;
    /**
     * Filled by the server's access-log handler and read by disconnects(); it is synchronized
     * because the handler may run on server threads while the test thread counts.
     */
    private final List<String> ldapAccess = Collections.synchronizedList(new ArrayList<String>());
    private final InetAddress loopback = InetAddress.getLoopbackAddress();

    @BeforeEach
    void setUp() throws Exception {
        // CustomLogger writes under this home, and the logger test reads the result back from
        // logs/server/server.log.
        settings.set("portal.home", home.toString());

        Path keystore = home.resolve("tls.p12");
        // Generates a self-signed certificate for CN=localhost into a PKCS12 keystore; the tool's
        // output and error text go to throwaway buffers, and only the result code is checked.
        ResultCode rc = ManageCertificates.main(null, new ByteArrayOutputStream(), new ByteArrayOutputStream(),
                "generate-self-signed-certificate", "--keystore", keystore.toString(), "--keystore-password", "changeit",
                "--keystore-type", "PKCS12", "--alias", "server", "--subject-dn", "CN=localhost");
        assertEquals(ResultCode.SUCCESS, rc);
        // Builds TLS from that key pair with only a key manager for alias server; it supplies the
        // LDAPS listener's server socket factory below.
        SSLUtil tls = new SSLUtil(new KeyStoreKeyManager(keystore.toFile(), "changeit".toCharArray(), "PKCS12", "server"), null);

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Keeps each access-log record's message so that disconnects() can count closed
        // connections.
        config.setAccessLogHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                ldapAccess.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Port 0 lets the system pick free ports; ldapUrl() and the TLS test read them back by
        // listener name.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0, tls.createSSLServerSocketFactory(), null));
        ldap = new InMemoryDirectoryServer(config);
        // The ports are assigned only once listening starts, so getListenPort is usable from here
        // on.
        ldap.startListening();
    }

    @AfterEach
    void tearDown() {
        // true also closes connections that are still open, so a test that leaves one behind does
        // not keep the server running.
        ldap.shutDown(true);
        settings.restore();
    }

    private String ldapUrl() {
        return "ldap://" + loopback.getHostAddress() + ":" + ldap.getListenPort("ldap");
    }

    @Test
    void utilLoadsAndRoundTripsKeysThroughCryptographer() {
        // A mutable copy, because encryptKey and decryptKey replace the entry's value in place.
        Map<String, String> map = new HashMap<String, String>(Collections.singletonMap("password", "s3cret"));
        // The same Cryptographer instance encrypts and decrypts, so the round trip must give back
        // s3cret.
        Cryptographer crypto = new Cryptographer("site-key");
        // the string table's state machine must reach its exit, or this first use hangs in class init
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Util.encryptKey(map, "password", crypto));
        // After encryption the stored value is no longer the clear text.
        assertNotEquals("s3cret", map.get("password"));
        Util.decryptKey(map, "password", crypto);
        assertEquals("s3cret", map.get("password"));

        // Decrypting a key that is absent adds nothing, and the map still holds only password.
        Util.decryptKey(map, "missing", crypto);
        assertEquals(1, map.size());
    }

    @Test
    void utilStringJobsFollowTheBlankStrings() throws Exception {
        // blank separators: the URL is cut at index 2..3 instead of at its server list
        assertEquals(Collections.singletonList("bc:postgresql://h1,h2/db"),
                Util.splitJDBCUrlsIntoServers("jdbc:postgresql://h1,h2/db"));
        // blank output-property names are refused by the transformer
        assertThrows(StringIndexOutOfBoundsException.class, () -> Util.transformXML("<a><b>x</b></a>", null));
        // A null XML input yields null rather than an exception.
        assertEquals(null, Util.transformXML(null, null));

        // the temp-file suffix is blank: the file is truncated while read, then copied onto itself
        Path file = home.resolve("text.txt");
        // Writes 8 bytes of two-line text, then asks for two to be replaced by TWO.
        Files.write(file, "one\ntwo\n".getBytes("UTF-8"));
        // The call must throw exactly Exception, not a subclass, with the file path at the start
        // of the message; afterwards the file is 0 bytes instead of 8.
        Exception e = assertThrowsExactly(Exception.class, () -> Util.replaceTextInFile(file.toString(), "two", "TWO"));
        assertTrue(e.getMessage().startsWith(file.toString()));
        assertEquals(0, Files.size(file));
    }

    @Test
    void customLoggerLogsThroughTheDiscoveryServerLogger() throws Exception {
        // SERVER, PORTAL and APPLICATION_MODE are the same blank, so every mode takes the SERVER branch
        new CustomLogger().log(Level.SEVERE, CommonLogCode.NO_CODE, "first");
        // Also covers PORTAL mode and the Throwable overload of log; the exception's message must
        // still reach the file.
        new CustomLogger(CustomLogger.PORTAL).log(Level.WARNING, CommonLogCode.NO_CODE, new IllegalStateException("second"));
        new CustomLogger().debug("below the level");

        // Reads the server log under portal.home and checks for the SEVERE entry, the exception's
        // message, and the absence of the debug line.
        String log = new String(Files.readAllBytes(home.resolve("logs/server/server.log")), "UTF-8");
        assertTrue(log.contains("SEVERE") && log.contains("first"));
        assertTrue(log.contains("second"));
        assertTrue(!log.contains("below the level"));
    }

    @Test
    void dcUtilLooksUpDomainControllersOverJndi() throws Exception {
        // the library path is built from blank property names; the error is swallowed
        assertDoesNotThrow(() -> DCUtil.initialize());
        // The lookup is not linked in the test JVM, so the call fails with UnsatisfiedLinkError.
        assertThrows(UnsatisfiedLinkError.class, () -> DCUtil.getDCInfo());

        // The plain listener as host:port, the form that controller list entries take.
        String address = loopback.getHostAddress() + ":" + ldap.getListenPort("ldap");
        // the JNDI keys are blank, so the environment names no context factory
        assertThrows(NoInitialContextException.class, () -> DCUtil.getDCLdapURL(Arrays.asList(address)));

        // factory and URL from the system properties: connects, then the blank search filter is refused
        settings.set(FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        settings.set(PROVIDER, ldapUrl());
        assertThrows(InvalidSearchFilterException.class, () -> DCUtil.getDCLdapURL(Arrays.asList("first", address)));
        // both connections are closed again
        for (int i = 0; i < 50 && disconnects() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, disconnects());

        // an unreachable controller is remembered and skipped on the next call
        int closed;
        // Binding to port 0 and closing the socket at once yields a loopback port with no listener
        // behind it.
        try (ServerSocket s = new ServerSocket(0, 1, loopback)) {
            closed = s.getLocalPort();
        }
        // The JNDI provider URL now names the same dead port as the controller address.
        settings.set(PROVIDER, "ldap://" + loopback.getHostAddress() + ":" + closed);
        String unreachable = loopback.getHostAddress() + ":" + closed;
        // The failure arrives wrapped in ExecutionException, whose cause is JNDI's
        // CommunicationException.
        Exception first = assertThrows(ExecutionException.class, () -> DCUtil.getDCLdapURL(Arrays.asList(unreachable)));
        assertInstanceOf(CommunicationException.class, first.getCause());
        // The unreachable host:port is now a key in the identity store's expiring cache of failed
        // addresses.
        String key = ActiveDirectoryIdentityStore.getFailedIPsExpiringCacheKey(unreachable);
        assertTrue(ActiveDirectoryIdentityStore.getFailedIPsExpiringCache().contains(key));
        // The single-address overload throws the very same ExecutionException object as the first
        // call, so the remembered failure is reused and no new one is built.
        assertSame(first, assertThrows(ExecutionException.class, () -> DCUtil.getDCLdapURL(unreachable)));
        // A null address throws NullPointerException.
        assertThrows(NullPointerException.class, () -> DCUtil.getDCLdapURL((String) null));
    }

    private long disconnects() {
        // Streaming a synchronized list is not atomic on its own; holding the list's lock keeps
        // handler appends out while the count runs.
        synchronized (ldapAccess) {
            return ldapAccess.stream().filter(m -> m.contains("DISCONNECT")).count();
        }
    }

    @Test
    void acceptAllSocketFactoryHasNoDelegateForTheBlankProtocol() {
        // SSLContext.getInstance("") fails in the constructor, so no socket reaches the TLS listener
        AcceptAllSSLSocketFactory factory = new AcceptAllSSLSocketFactory();
        // Uses the LDAPS listener's port; both createSocket overloads, by InetAddress and by host
        // string, throw NullPointerException.
        int tlsPort = ldap.getListenPort("ldaps");
        assertThrows(NullPointerException.class, () -> factory.createSocket(loopback, tlsPort));
        assertThrows(NullPointerException.class, () -> factory.createSocket(loopback.getHostAddress(), tlsPort));
    }
}
