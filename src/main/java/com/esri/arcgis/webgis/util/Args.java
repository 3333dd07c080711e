/*
 * Validates argument lists by throwing NullPointerException on the first null argument or empty
 * String, taking each message from an array filled once at class load by the private XOR routine.
 */
package com.esri.arcgis.webgis.util;

import org.apache.commons.lang.StringUtils;

public class Args {

  private static final String[] messages = { decode(""), decode("") };

  public static void checkForNull(Object... objects) throws NullPointerException {
    for (Object o : objects) {
      if (o == null) {
        throw new NullPointerException(messages[0]);
      }
      
      // Only String arguments get the emptiness test, and a string of spaces passes because
      // isEmpty treats only zero length as empty.
      if ((o instanceof String) && (StringUtils.isEmpty((String) o))) {
        throw new NullPointerException(messages[1]);
      }
    }
  }

  // Restores a stored string by XOR-ing each char with a rotating mask
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 59;
          break;
        case 1:
          mask = 18;
          break;
        case 2:
          mask = 105;
          break;
        case 3:
          mask = 125;
          break;
        default:
          mask = 82;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
}
