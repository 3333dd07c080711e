package com.esri.arcgis.discovery.admin.security.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.CommunicationException;
import javax.naming.ldap.LdapContext;

/**
 * The Active Directory identity store. Domain-controller addresses that failed to connect
 * are remembered for a while, and LDAP contexts are opened on a worker thread with a timeout.
 */
public class ActiveDirectoryIdentityStore {

    /** How long an LDAP connection attempt may take, in milliseconds (decimal text). */
    public static String adLdapConnectionTimeoutInMillis = "10000";

    /** How long a failed address is skipped, in milliseconds. */
    public static long failedIPsExpiryInMillis = 5 * 60 * 1000L;

    private static final ExpiringCache failedIPs = new ExpiringCache();

    private static final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ad-ldap-connect");
            t.setDaemon(true);
            return t;
        }
    });

    /** The addresses that failed lately, each with the exception it failed with. */
    public static ExpiringCache getFailedIPsExpiringCache() {
        return failedIPs;
    }

    /** The cache key of an LDAP URL. */
    public static String getFailedIPsExpiringCacheKey(String url) {
        return url.trim().toLowerCase();
    }

    /**
     * Opens an LDAP context on a worker thread and waits at most the given time.
     * A failure is thrown with the context's exception as cause; a time-out has a
     * CommunicationException as cause.
     */
    public static LdapContext getLdapContextWithTimeout(Callable<LdapContext> opener, long millis) throws Exception {
        Future<LdapContext> future = workers.submit(opener);
        try {
            return future.get(millis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            CommunicationException ce = new CommunicationException("No answer within " + millis + " ms");
            ce.setRootCause(e);
            throw new Exception(ce.getMessage(), ce);
        }
    }

    /** A map whose entries disappear a fixed time after they were put. */
    public static class ExpiringCache {

        private final Map<String, Object> values = new HashMap<String, Object>();
        private final Map<String, Long> expiries = new HashMap<String, Long>();

        public synchronized boolean contains(String key) {
            purge();
            return values.containsKey(key);
        }

        public synchronized Object get(String key) {
            purge();
            return values.get(key);
        }

        public synchronized void put(String key, Object value) {
            values.put(key, value);
            expiries.put(key, System.currentTimeMillis() + failedIPsExpiryInMillis);
        }

        public synchronized Set<String> keySet() {
            purge();
            return new HashSet<String>(values.keySet());
        }

        private void purge() {
            long now = System.currentTimeMillis();
            for (Iterator<Map.Entry<String, Long>> it = expiries.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Long> entry = it.next();
                if (entry.getValue() <= now) {
                    values.remove(entry.getKey());
                    it.remove();
                }
            }
        }
    }
}
