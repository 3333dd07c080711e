/*
 * Tests the backup and restore tool's pieces. The command-line entry point WebGISDR runs in a
 * child JVM so that its exit code and output can be checked. FileStorageService, ZipUtil,
 * PropertyUtil and the WebGISConfig component tree are called directly. The static helpers run and
 * zipOf are shared, while each test writes only inside its own temporary folder. Several
 * expectations pin down behavior that follows from blank string constants in the code under test.
 */
package com.esri.arcgis.webgis;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.webgis.client.WebGISDR;
import com.esri.arcgis.webgis.storageservice.file.FileStorageService;
import com.esri.arcgis.webgis.util.PropertyUtil;
import com.esri.arcgis.webgis.util.ZipUtil;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import org.json.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// All hidden literals are blank: option names, env var, JSON keys, separators.
class WebGISTest {
  @TempDir Path tmp;

  /**
   * Uses the test JVM's own java binary and classpath, so main runs as a separate process whose
   * exit status can be observed. It returns the exit status as text together with the combined
   * output.
   */
  static String[] run(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), WebGISDR.class.getName()));
    cmd.addAll(List.of(args));
    // Merging stderr into stdout lets one read drain both streams, and reading everything before
    // waitFor keeps the child from blocking on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    return new String[] {String.valueOf(p.waitFor()), out};
  }

  /**
   * Writes a fixed archive with a top-level entry and a nested one, and returns the zip path so
   * calls can be chained.
   */
  static Path zipOf(Path dir, Path zip) throws IOException {
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
      z.putNextEntry(new ZipEntry("a.txt")); z.write("hello".getBytes()); z.closeEntry();
      z.putNextEntry(new ZipEntry("sub/b.txt")); z.write("world".getBytes()); z.closeEntry();
    }
    return zip;
  }

  @Test void mainUsageAndInvalidParameter() throws Exception {
    // With no arguments the tool exits 0, and its output holds nothing but whitespace and the text
    // "null".
    String[] r = run();
    assertEquals("0", r[0]);
    assertTrue(r[1].replace("null", "").isBlank()); // usage labels are blank lines
    r = run("x");
    assertEquals("0", r[0]);
    assertTrue(r[1].contains(Messages.INVALID_PARAMETER.getMessage()));
    r = run("-import"); // blank option names: every "-..." token is unrecognized
    // An unrecognized option ends with status 255 and the parser's error message, not with the
    // usage text.
    assertEquals("255", r[0]);
    assertTrue(r[1].contains("Unrecognized option: -import"));
  }

  @Test void fileStorageService() throws Exception {
    Path base = Files.createDirectories(tmp.resolve("store"));
    // The base folder is read from the empty-named key of the configuration object.
    FileStorageService fs = new FileStorageService(new JSONObject().put("", base.toString()));
    assertEquals(base.toString(), fs.getBasedir());
    assertTrue(fs.canPut());
    Path src = Files.writeString(tmp.resolve("src.txt"), "data");
    fs.put("k/one.txt", src.toFile());
    try (InputStream in = fs.getAsInputStream("k/one.txt")) {
      assertEquals("data", new String(in.readAllBytes()));
    }
    Path site = Files.createDirectories(tmp.resolve("site"));
    // A backup of a config with an empty portals array still writes the web GIS config file into
    // the site folder.
    JSONObject res = fs.putBackup(site.toString(), new JSONObject().put("portals", new JSONArray()), BackupRestoreMode.FULL);
    assertEquals("FileSystem", res.getString("")); // every result key is blank, last put wins
    assertTrue(Files.exists(site.resolve(WebGISConstants.WEBGIS_CONFIG_FILE)));

    Path base2 = Files.createDirectories(tmp.resolve("store2"));
    // The archive is named with the .webgissite extension, and getAndCopyBackup is expected to
    // extract it into the destination folder.
    zipOf(tmp, base2.resolve("b.webgissite"));
    Path dest = Files.createDirectories(tmp.resolve("dest"));
    res = new FileStorageService(new JSONObject().put("", base2.toString())).getAndCopyBackup(dest.toString(), BackupRestoreMode.FULL);
    assertEquals(dest.toString(), res.getString(""));
    assertEquals("world", Files.readString(dest.resolve("sub/b.txt")));

    // A location that is a file rather than a folder gives a null base folder, and canPut then
    // throws.
    FileStorageService bad = new FileStorageService(new JSONObject().put("", src.toString()));
    assertNull(bad.getBasedir());
    assertThrows(WebGISException.class, bad::canPut);
    // A configuration that carries its location under any other key is rejected when the service
    // is built.
    assertThrows(WebGISException.class, () -> new FileStorageService(new JSONObject().put("location", base.toString())));
  }

  @Test void zipAndUnzip() throws Exception {
    Path dir = Files.createDirectories(tmp.resolve("dir"));
    Files.writeString(dir.resolve("a.txt"), "hello");
    Path zip = tmp.resolve("out.zip");
    ZipUtil.zip(dir.toString(), zip.toString());
    try (ZipFile zf = new ZipFile(zip.toFile())) {
      assertEquals(0, zf.size()); // blank path separator: children are not found
    }
    Path dest = tmp.resolve("unz");
    // Unzipping recreates the nested sub folder along with its file.
    ZipUtil.unzip(zipOf(tmp, tmp.resolve("jdk.zip")).toString(), dest.toString());
    assertEquals("hello", Files.readString(dest.resolve("a.txt")));
    assertEquals("world", Files.readString(dest.resolve("sub/b.txt")));
  }

  @Test void propertyUtil() throws Exception {
    String enc = new Cryptographer().encrypt("secret");
    Path f = Files.writeString(tmp.resolve("c.properties"), "A=1\nPW=" + enc + "\nPW_ENC=true\n");
    // setProperty adds a new key to the file, and the required read that follows finds it.
    PropertyUtil.setProperty(f.toString(), "B", "two");
    assertEquals("two", PropertyUtil.getProperty(f.toString(), "B", true));
    assertNull(PropertyUtil.getProperty(f.toString(), "Z", false));
    // The same missing key returns null when it is optional but throws when it is required.
    assertThrows(WebGISException.class, () -> PropertyUtil.getProperty(f.toString(), "Z", true));
    // blank flag values: the value is never seen as encrypted, so it comes back as stored and is encrypted again
    assertEquals(enc, PropertyUtil.getDecryptedProperty(f.toString(), "PW", "PW_ENC", true));
    String stored = PropertyUtil.getProperty(f.toString(), "PW", true);
    assertEquals(enc, new Cryptographer().decrypt(stored));
    // The encryption flag, stored as "true" before, now reads back empty, so the decrypt call also
    // rewrote the flag.
    assertEquals("", PropertyUtil.getProperty(f.toString(), "PW_ENC", false));
  }

  @Test void webGISConfigTree() throws Exception {
    JSONObject ds = new JSONObject().put("adminURL", "https://ds:2443/web/datastoreadmin");
    JSONObject s1 = new JSONObject().put("adminURL", "https://s1:6443/web/admin").put("dataStores", new JSONArray().put(ds));
    JSONObject s2 = new JSONObject().put("adminURL", "https://s2:6443/web/admin");
    // The tree has one portal with two servers, and only the first server owns a data store.
    JSONObject portal = new JSONObject().put("adminURL", "https://p:7443/web/portaladmin").put("username", "admin")
        .put("servers", new JSONArray().put(s1).put(s2));
    WebGISConfig cfg = WebGISConfig.fromJSONString(new JSONObject().put("portals", new JSONArray().put(portal)).toString());
    WebGISComponent root = cfg.getComponent();
    assertEquals(ComponentType.PORTAL, root.getComponentType());
    assertEquals(2, cfg.getChildrenComponents(root).size());
    // The portal has two direct children (the servers) and three descendants in all (the servers
    // plus the data store).
    assertEquals(3, cfg.getAllChildrenComponents(root).size());
    Collection<WebGISComponent> stores = cfg.getAllChildrenComponentsByType(root, ComponentType.DATASTORE);
    assertEquals(1, stores.size());
    // Only the portal carries a username, yet the data store reports "admin", so the admin user
    // passes down the tree.
    assertEquals("admin", stores.iterator().next().getAdminUser());
    JSONObject json = cfg.toJSON();
    JSONObject p = json.getJSONArray("portals").getJSONObject(0);
    assertEquals(2, p.getJSONArray("servers").length());
    assertEquals(1, p.getJSONArray("servers").getJSONObject(0).getJSONArray("dataStores").length());
    // Converting to JSON and back keeps all three descendants.
    WebGISConfig again = WebGISConfig.fromJSONString(json.toString());
    assertEquals(3, again.getAllChildrenComponents(again.getComponent()).size());
  }
}
