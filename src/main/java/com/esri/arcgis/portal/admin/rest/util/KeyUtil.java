/*
 * Wraps a shared Cryptographer to turn keys into ciphertext and back, optionally tagging encrypted
 * values with a marker prefix. encryptKey encrypts and may prepend a marker. decryptKey trims its
 * input, strips a marker when the input starts with one, then decrypts. The marker strings are
 * produced by decode when the class loads.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.portal.util.Cryptographer;

import java.io.UnsupportedEncodingException;

public class KeyUtil {
	
	public static final Cryptographer crytographer = new Cryptographer();
	
	private static final String[] cryptKeyMarkers = new String[]{decode(""),
																decode(""),
																decode("")};

	// Constants are stored XOR-encoded with a repeating five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with the key chosen by its position modulo 5, so the sixth
			// character reuses the first key.
			switch (i % 5) {
				case 0:
					key = 103;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 40;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 126;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal decoded constants share one instance.
		return new String(chars).intern();
	}

	public static String decryptKey(String encryptedKey) {
		
		// Null and empty input are returned unchanged without calling the cryptographer.
		if (null == encryptedKey || encryptedKey.isEmpty()) {
			return encryptedKey;
		}
		
		try {
			
			encryptedKey = encryptedKey.trim();
			
			// The prefix check runs on the trimmed value, so leading whitespace does not hide a
			// marker.
			if (encryptedKey.startsWith(cryptKeyMarkers[0])) {
				encryptedKey = encryptedKey.replace(cryptKeyMarkers[1], "");
			}
			encryptedKey = crytographer.decrypt(encryptedKey);
			
		} catch (Exception e) {
			// on failure the key is returned as prepared for decryption
		}
		
		return encryptedKey;
	}
	
	public static String encryptKey(String key, boolean addMarker) {
		try {
			String encryptedValue = crytographer.encrypt(key);
			// The marker is added only when addMarker is true; an encoding failure is rethrown
			// unchecked.
			return addMarker ? cryptKeyMarkers[2] + encryptedValue : encryptedValue;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
