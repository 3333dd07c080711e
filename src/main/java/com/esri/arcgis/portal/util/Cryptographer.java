package com.esri.arcgis.portal.util;

/**
 * The portal's reversible encryption of configuration secrets: the discovery
 * Cryptographer with the portal's built-in passphrase.
 */
public class Cryptographer extends com.esri.arcgis.discovery.security.Cryptographer {

  private static final String PASSPHRASE = "com.esri.arcgis.portal.util.Cryptographer";

  public Cryptographer() {
    super(PASSPHRASE);
  }
}
