/*
 * Holds the current user's name per thread for log lines; a thread that never set a name, or set
 * null, reads an empty string.
 */
package com.esri.arcgis.discovery.logging;

public final class UserContext {
  private static final ThreadLocal<String> USER_NAME = new ThreadLocal<String>();

  private UserContext() {
  }

  public static void setUserName(String userName) {
    USER_NAME.set(userName);
  }

  public static String getUserName() {
    String name = USER_NAME.get();
    return name == null ? "" : name;
  }
}
