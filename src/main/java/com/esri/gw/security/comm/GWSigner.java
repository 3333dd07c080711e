/*
 * Decodes a private key from PKCS#8 bytes with the KeyFactory of the named key algorithm and keeps
 * the signature algorithm name beside it; an unknown algorithm or a malformed key makes the
 * constructor throw.
 */
package com.esri.gw.security.comm;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/** Signs data with a private key built from its PKCS#8 spec. */
public class GWSigner {

    private final PrivateKey privateKey;
    private final String signatureAlgorithm;

    public GWSigner(String keyPairAlgorithm, String signatureAlgorithm, byte[] privateKeySpec) throws Exception {
        this.privateKey = KeyFactory.getInstance(keyPairAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(privateKeySpec));
        this.signatureAlgorithm = signatureAlgorithm;
    }
}
