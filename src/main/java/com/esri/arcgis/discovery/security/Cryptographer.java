/*
 * Encrypts and decrypts UTF-8 text with one AES key fixed at construction, so only a Cryptographer
 * built from the same passphrase can read what another wrote. Encrypt and decrypt share one
 * layout, IV then cipher text with its tag. Any failure inside them, including a wrong key or
 * altered data, becomes a RuntimeException.
 */
package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of strings with a key derived (SHA-256) from a passphrase.
 * Output is Base64 of a random 12-byte IV followed by the cipher text.
 */
public class Cryptographer {

    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    public Cryptographer(String key) {
        try {
            // SHA-256 yields 32 bytes, so the key is always AES-256 whatever the passphrase's
            // length.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String encrypt(String plainText) throws UnsupportedEncodingException {
        byte[] data = plainText.getBytes("UTF-8");
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call makes the same text encrypt differently each time;
            // GCM must never reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits; doFinal appends that 16-byte tag to the cipher text.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(data);
            // copyOf pads the IV with zeros to the full length and arraycopy fills the rest. For
            // example, 5 bytes of text give 12+5+16 = 33 bytes, which is 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + enc.length);
            System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String decrypt(String encrypted) throws UnsupportedEncodingException {
        // Decoding sits outside the try, so malformed Base64 throws IllegalArgumentException
        // directly instead of a wrapped exception.
        byte[] in = Base64.getDecoder().decode(encrypted);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read back as the IV, matching encrypt's layout.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            // doFinal checks the tag, and a mismatch throws AEADBadTagException, which is wrapped
            // below.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
