/*
 * Checks that the discovery JSONObject hands back live nested objects and arrays. Removals,
 * replacements and additions made through getJSONObject and getJSONArray must show up when the
 * parent is serialized, compared with org.json's order-insensitive similar().
 */
package com.esri.arcgis.discovery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.json.JSONObject;

class DiscoveryTest {

  @Test
  void nestedJsonChangesShowInTheParent() {
    JSONObject config = new JSONObject("{\"user\":{\"type\":\"BUILTIN\",\"props\":{\"a\":1}},\"list\":[{\"b\":2}]}");
    config.getJSONObject("user").getJSONObject("props").remove("a");
    config.getJSONObject("user").put("type", "LDAP");
    config.getJSONArray("list").getJSONObject(0).put("c", 3);
    // The failure message is the serialized config, so a mismatch shows what the parent actually
    // held.
    assertTrue(new org.json.JSONObject("{\"list\":[{\"b\":2,\"c\":3}],\"user\":{\"type\":\"LDAP\",\"props\":{}}}")
        .similar(new org.json.JSONObject(config.toString())), config.toString());
  }
}
