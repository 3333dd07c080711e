/*
 * Decodes a public key from X.509 SubjectPublicKeyInfo bytes with the KeyFactory of the named key
 * algorithm and keeps the signature algorithm name beside it; an unknown algorithm or a malformed
 * encoding makes the constructor throw.
 */
package com.esri.gw.security.comm;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** Verifies signatures with a public key built from its X.509 encoding. */
public class GWSignatureVerifier {

    private final PublicKey publicKey;
    private final String signatureAlgorithm;

    public GWSignatureVerifier(String keyPairAlgorithm, String signatureAlgorithm, byte[] publicKey) throws Exception {
        this.publicKey = KeyFactory.getInstance(keyPairAlgorithm).generatePublic(new X509EncodedKeySpec(publicKey));
        this.signatureAlgorithm = signatureAlgorithm;
    }
}
