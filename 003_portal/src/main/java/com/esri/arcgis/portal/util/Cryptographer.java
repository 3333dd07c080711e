package com.esri.arcgis.portal.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible AES encryption of configuration secrets. The text form is
 * Base64 of a random 16-byte IV followed by the AES/CBC/PKCS5 cipher text.
 * The key is derived (SHA-256, first 128 bits) from a built-in passphrase.
 */
public class Cryptographer {

  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
  private static final String PASSPHRASE = "com.esri.arcgis.portal.util.Cryptographer";

  private final SecretKeySpec key;
  private final SecureRandom random = new SecureRandom();

  public Cryptographer() {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes("UTF-8"));
      key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String encrypt(String plainText) throws UnsupportedEncodingException {
    byte[] data = plainText.getBytes("UTF-8");
    try {
      byte[] iv = new byte[16];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(data);
      byte[] out = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, out, 0, iv.length);
      System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
      return Base64.getEncoder().encodeToString(out);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String decrypt(String encryptedText) throws UnsupportedEncodingException {
    byte[] in = Base64.getDecoder().decode(encryptedText.trim());
    if (in.length <= 16) {
      throw new IllegalArgumentException("Not an encrypted value");
    }
    try {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
      return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
