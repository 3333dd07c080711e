package com.esri.arcgis.discovery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.FileLogger;

class DiscoveryTest {

  @Test
  void nestedJsonChangesShowInTheParent() {
    JSONObject config = new JSONObject("{\"user\":{\"type\":\"BUILTIN\",\"props\":{\"a\":1}},\"list\":[{\"b\":2}]}");
    config.getJSONObject("user").getJSONObject("props").remove("a");
    config.getJSONObject("user").put("type", "LDAP");
    config.getJSONArray("list").getJSONObject(0).put("c", 3);
    assertTrue(new org.json.JSONObject("{\"list\":[{\"b\":2,\"c\":3}],\"user\":{\"type\":\"LDAP\",\"props\":{}}}")
        .similar(new org.json.JSONObject(config.toString())), config.toString());
  }

  @Test
  void loggerWritesCodedMessagesAtOrAboveItsLevel(@TempDir Path home) throws Exception {
    FileLogger logger = new FileLogger("portal", home.toString());
    Logger log = logger;
    log.log(Level.SEVERE, CommonLogCode.NO_CODE, "disk full");
    log.debug("not written at the default level");
    String text = Files.readString(home.resolve("portal").resolve("portal.log"));
    assertTrue(text.contains("SEVERE") && text.contains("disk full"), text);
    assertTrue(!text.contains("not written"), text);
  }
}
