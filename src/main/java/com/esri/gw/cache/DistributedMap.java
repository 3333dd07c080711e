/*
 * Adapts a Hazelcast distributed map to java.util.Map. The constructor passes the map name, member
 * addresses and group properties to initialize. That method builds a Hazelcast Config with TCP/IP
 * joining, gets an instance through HazelCastUtil and takes the named map as the delegate. When
 * initialize returns early, the delegate stays null and every method acts as an empty map that
 * ignores writes. incr adds a counter that reads and rewrites a string value while holding a
 * per-key cluster lock.
 */
package com.esri.gw.cache;

import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DistributedMap<K , V> implements java.util.Map<K, V> {
		/**
		 * Hazelcast map that every Map call forwards to; null when initialization was skipped,
		 * which the null checks in each method rely on.
		 */
		private Map<K,V> delegate;
		private HazelcastInstance hazelcastInstance;
		/**
		 * Map name kept so incr can fetch the same map as an IMap, which offers locking and
		 * per-entry time to live.
		 */
		private String name;
		private static final String strings[];
		
		static {
			strings = new String[2];
			strings[0] = decode("");
			strings[1] = decode("");
		}
		
		// Strings are stored XOR-masked with a five-value key.
		private static String decode(String encoded) {
			char chars[] = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int c = chars[i];
				switch (i % 5)
				{
					case 0:
						c ^= 0x34;
						break;
	
					case 1:
						c ^= 0x1d;
						break;
	
					case 2:
						c ^= 0x2c;
						break;
	
					case 3:
						c ^= 0x7c;
						break;
	
					default:
						c ^= 0x77;
						break;
				}
				chars[i] = (char) c;
			}
			return new String(chars).intern();
		}
		public DistributedMap(final String mapName, final ArrayList<String> machines , final Properties configProp) {
			boolean breakLoop = HazelCastUtil.breakLoops;
			// Fields start null so that a skipped initialize leaves the instance in the empty,
			// no-op state rather than half-built.
			delegate = null;
			hazelcastInstance = null;
			name = null;
			initialize(mapName,machines,configProp);
			if (breakLoop)
				GWSecurityRequestHandlerPortalImpl.r = !GWSecurityRequestHandlerPortalImpl.r;
		}
		/**
		 * @param mapName
		 * @param machines: if machines is empty or null, no map is created
		 * @param configProp
		 */
		private void initialize(final String mapName, final ArrayList<String> machines , 
				final Properties configProp) {
			// A missing name, empty properties or no machines skips cluster setup entirely, so no
			// member starts without peers or group settings.
			if (mapName == null || mapName.isEmpty() || configProp == null ||
					configProp.isEmpty() || machines == null || machines.size() == 0)
				return;

			// Group name and password come from the supplied properties; only members configured
			// with the same group join this cluster.
			final String siteKey = configProp.getProperty(strings[1]);
			final String sitePwr = configProp.getProperty(strings[0]);

			final Config cfg = new Config();
			final GroupConfig gConfig = cfg.getGroupConfig();
			gConfig.setName(siteKey);
			gConfig.setPassword(sitePwr);

			final NetworkConfig netConfig = cfg.getNetworkConfig();
			final JoinConfig jConfig = netConfig.getJoin();
			final MulticastConfig multiConfig = jConfig.getMulticastConfig();
			// Multicast discovery is turned off, so peers are found only at the addresses added to
			// the TCP/IP member list below.
			multiConfig.setEnabled(false);

			final TcpIpConfig tcpConfig = jConfig.getTcpIpConfig();
			for (String ip : machines) {
				tcpConfig.addMember(ip);
				if (HazelCastUtil.breakLoops) break;
			}
			tcpConfig.setEnabled(true);
			// half an hour
			tcpConfig.setConnectionTimeoutSeconds(1800);
			
			final Map<String,MapConfig> map = cfg.getMapConfigs();
			final MapConfig mapConfig = new MapConfig();
			mapConfig.setName(mapName);
			// Entries in this map expire 600 seconds after being written, unless a put supplies
			// its own time to live, as incr does.
			mapConfig.setTimeToLiveSeconds(600); 
			map.put(mapName, mapConfig);
			
			hazelcastInstance = HazelCastUtil.getInstance().getHazelcastInstance(cfg);
			name = mapName;
			delegate = hazelcastInstance.getMap(mapName);
		}

		@Override
		public void clear() {
			if (delegate == null) return;
			delegate.clear();
	    }
		
		@Override
	    public boolean containsKey(Object key) {
			// A null key or an empty map returns false at once, without a lookup in the cluster.
			if (key == null || delegate == null || delegate.isEmpty())
				return false;
	        return delegate.containsKey(key);
	    }
		
		@Override
	    public boolean containsValue(Object value) {
			if (value == null || delegate == null || delegate.isEmpty())
				return false;
	        return delegate.containsValue(value);
	    }
		
	    @Override
		public Set<Map.Entry<K, V>> entrySet() {
			if (delegate == null) return Collections.emptySet();
	        return delegate.entrySet();
	    }
		
		@Override
	    public V get(Object key) {
			if (key == null || delegate == null)
				return null;
	        return delegate.get(key);
	    }
		
		@Override
	    public boolean isEmpty() {
			if (delegate == null) return true;
	        return delegate.isEmpty();
	    }
		
		@SuppressWarnings("unchecked")
		@Override
	    public Set<K> keySet() {
			if (delegate == null) return Collections.emptySet();
	        return (Set<K>) delegate.keySet();
	    }
		
		@Override
	    public V put(K key, V value) {
			// A null key or value is dropped and reports null as the previous value, so callers
			// cannot tell a skipped write from a new key.
			if (key == null || value == null || delegate == null)
				return null;
				return delegate.put(key, value);
	    }
		
		@Override
	    public void putAll(Map<? extends K, ? extends V> map) {
			if (delegate == null) return;
	        delegate.putAll(map);
	    }
		
		@Override
	    public V remove(Object key) {
			if (delegate == null) return null;
	        return delegate.remove(key);
	    }
		
		@Override
	    public int size() {
			if (delegate == null) return 0;
	        return delegate.size();
	    }
		
		@Override
	    public Collection<V> values() {
			if (delegate == null) return Collections.emptyList();
	        return delegate.values();
	    }
		
	    /**
	     * Increments the value stored as a string under the key by the given number, holding the key's lock.
	     * A missing key is set to the number. The entry is stored with the given time to live in seconds.
	     * 
	     * @param key
	     * 
	     */
		public long incr(K key, long number, long initialValue, int timeToLive) {
	    	long value = number;
	    	
	    	if(delegate == null) return value;
	    	// Fetched again as an IMap because plain Map has no lock or per-entry time to live.
	    	IMap<Object, String> mapHazelcast = hazelcastInstance.getMap(name);
	    	// The lock serializes this read-modify-write across cluster members for the key; the
	    	// finally block releases it on every path.
	    	mapHazelcast.lock(key);
		    try {
		    	String strValue = mapHazelcast.get(key);
		    	
		    	// The first call for a key stores the number itself, e.g. number 1 is stored as
		    	// "1" and 1 is returned.
		    	if(strValue == null){
					mapHazelcast.put(key, String.valueOf(number), timeToLive, TimeUnit.SECONDS);
					if (!HazelCastUtil.breakLoops)
						return value;
		    	}
				// Example: a stored "5" with number 3 writes "8" and returns 8; each write resets
				// the entry's lifetime to timeToLive seconds.
				value = Long.valueOf(mapHazelcast.get(key)) + number;
				mapHazelcast.put(key, String.valueOf(value), timeToLive, TimeUnit.SECONDS);
		    }
		    catch(Exception mapException)
		    {
		    	// If the stored text is not a decimal long, parsing throws and the method returns
		    	// number without rewriting the entry.
		    	return value;
		    }finally {
		    	mapHazelcast.unlock(key);
		    }
		    
		    return value;
	    }

}
