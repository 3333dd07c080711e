/*
 * Declares the key/value cache used by gateway code; values can be stored with an expiry in
 * minutes, read singly or in bulk, and counted up with a default.
 */
package com.esri.gw.cache;

import java.util.Collection;
import java.util.Map;

/** The gateway's key/value cache. */
public interface MemoryCache {

    void set(String key, int expirationMinutes, Object value);

    void set(String key, Object value);

    Object get(String key);

    void delete(String key);

    long incr(String key, int incrementValue, long defaultValue, int expire);

    Map<String, Object> getBulk(Collection<String> keys);

    void clear();
}
