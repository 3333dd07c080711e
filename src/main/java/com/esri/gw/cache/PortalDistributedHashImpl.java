/*
 * Implements MemoryCache over a DistributedMap whose members are the portal machines of the site.
 * The constructor builds the map only when the site is initialized and both the config store and
 * the site config exist. It passes the site key and password as cluster properties and each
 * machine name as a member address. Otherwise the map stays null and each operation does nothing:
 * get returns null, incr returns the increment and clear has no effect.
 */
package com.esri.gw.cache;

import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/** MemoryCache backed by a distributed map shared by the portal machines of the site.
 * 
 *
*/
public class PortalDistributedHashImpl implements MemoryCache{

	public PortalDistributedHashImpl(final String mapName) {
	    boolean breakLoop = HazelCastUtil.breakLoops;
	    map = null;
	    
	    
	    final SiteManager sManager = SiteManager.getInstance();
	    
	    if (sManager.isSiteInitialized()) {
	    	final ConfigStore config = ConfigStoreFactory.getConfigStore();
	    	
	    	if(config != null) {
	    		SiteConfig siteConfig = config.getSiteConfig();
	    		
	    		if(siteConfig != null) {
	    			Properties configProp = new Properties();
	    			configProp.setProperty(strings[0], siteConfig.getSiteKey());
	    	    	configProp.setProperty(strings[1], siteConfig.getSitePassword());
	    			final ArrayList<PortalMachine> machineList = config.getAllPortalMachines();
					ArrayList<String> machineIPList = new ArrayList<String>();
					
					// collect the names of the portal machines
					for (PortalMachine machine : machineList) {
						// Machine names, not resolved addresses, are handed to DistributedMap as
						// TCP/IP members.
						machineIPList.add(machine.getMachineName());
						if (breakLoop) break;
					}
	    			
					map = new DistributedMap<String,Object> (mapName, machineIPList, configProp);
	    		}
	    	}
	    }
	    if (GWSecurityRequestHandlerPortalImpl.r)
	    	HazelCastUtil.breakLoops = !breakLoop;
	}
	
	/**
	 * Null until the constructor finds a site configuration; every cache method checks it first.
	 */
	private DistributedMap<String,Object> map ;		
    private static final String strings[];
    static {
        strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
    }

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        char chars[] = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int c = chars[i];
            int key;
            switch(i % 5)
            {
            case 0:
                key = 0x53;
                break;

            case 1:
                key = 92;
                break;

            case 2:
                key = 33;
                break;

            case 3:
                key = 26;
                break;

            default:
                key = 116;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }
	
	@Override
	public void set(String key, int expirationMinutes, Object value) {
		// expirationMinutes is not applied; the entry lives for the map's configured time to live.
		if (map != null)
			map.put(key, value);
	}
	
	@Override
	public void set(String key, Object value) {
		if (map != null)
			map.put(key, value);
	}
	
	@Override
	public Object get(String key) {
		// containsKey already rejects a null key and an empty map, so those cases return null
		// without a lookup.
		if (map != null && map.containsKey(key))
				return map.get(key);
		return null;
	}
	
	@Override
	public void delete(String key) {
		if (map != null)
			map.remove(key);
	}
	
	@Override
	public long incr(String key, int incrementValue, long defaultValue, int expire) {
		// incrementValue is widened to long, and the distributed map holds the key's lock for the
		// update.
		if (map != null)
			return map.incr(key, incrementValue, defaultValue, expire);
		// Without a map, the increment is returned as though the key were new, matching what incr
		// reports on a first call.
		return incrementValue;
	}
	
	@Override
	public Map<String, Object> getBulk(Collection<String> keys) {
		return null;
	}
	
	@Override
	public void clear() {
		// The map is shared, so clearing it removes the entries for every portal machine in the
		// cluster.
		if (map != null)
			map.clear();
	}
}
