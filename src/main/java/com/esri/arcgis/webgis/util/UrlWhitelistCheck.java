/*
 * Decides, as a Callable that can run on an executor, whether a URL is whitelisted by asking
 * HttpUtil.isWhitelisted about the full URL and, when it names an explicit port, about a prefix
 * rebuilt from protocol, host and port. It returns true on the first match.
 */
package com.esri.arcgis.webgis.util;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

final class UrlWhitelistCheck implements Callable<Boolean> {
  

  private static final String[] urlParts = { decode(""), decode("") };
  final String urlString;
  UrlWhitelistCheck(String urlString){
    this.urlString = urlString;
  }
  @Override
  public Boolean call() throws Exception {
    // A malformed urlString makes the URL constructor throw, and that exception leaves call
    // unchanged.
    URL tempUrl = new URL(urlString);
    int port = tempUrl.getPort();
    String hostname = tempUrl.getHost();
    String protocol = tempUrl.getProtocol();
    Set<String> urls = new HashSet<String>();
    
    // getPort returns -1 when no port is written in the URL, so such a URL is checked only in
    // full.
    if (port != -1) {
      String urlPrefix = protocol + urlParts[1] + hostname + "" + port + urlParts[0];
      urls.add(urlPrefix);
    }
    urls.add(urlString);
    
    // HashSet order is unspecified, so either candidate may be tried first without changing the
    // result.
    for (String currUrl : urls ) {
      if (HttpUtil.isWhitelisted(currUrl)) { return true; }
    }
    
    return false;
  }

  // Restores a stored string by XOR-ing each char with a rotating mask
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 127;
          break;
        case 1:
          mask = 16;
          break;
        case 2:
          mask = 19;
          break;
        case 3:
          mask = 67;
          break;
        default:
          mask = 39;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

}
