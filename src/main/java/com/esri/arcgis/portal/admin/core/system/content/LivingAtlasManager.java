/*
 * Manages Living Atlas settings: access credentials for each type, the post-upgrade flag, the
 * enabled config, and reindexing of content when it is switched on or off. One shared instance is
 * reached through getInstance, and initialize must supply the ConfigStore first; until then the
 * config methods do nothing or return null. Reads and writes go through the ConfigStore, while
 * enabling and disabling hand a template file to the system manager's reindex. Most methods log
 * exceptions instead of throwing them.
 */
package com.esri.arcgis.portal.admin.core.system.content;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.ResourceManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.migration.PostUpgradeConfig;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasAccessCredential.Type;
import com.esri.arcgis.portal.admin.rest.system.content.LivingAtlasConfig;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LivingAtlasManager implements ResourceManager {

	private ConfigStore configStore = null;
	private Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),   PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

	/**
	 * Entries are used by role: entry 0 by disableLivingAtlasContent, entry 1 by
	 * enableLivingAtlasContent and entry 2 by readLivingAtlasItems, each resolved under
	 * PathFinder.getTemplateDir().
	 */
	private static final String[] templateFileNames = new String[] {
		"",
		"",
		""
	};
	
	@Override
	public void initialize(ConfigStore configStore) {
		this.configStore = configStore;
	}
	
	/**
	 * The holder defers creating the instance until getInstance first runs, and JVM class
	 * initialization makes that creation happen once across threads.
	 */
	private static class InstanceHolder {
		private static final LivingAtlasManager instance = new LivingAtlasManager();
	}
	
	public static LivingAtlasManager getInstance() {
		return LivingAtlasManager.InstanceHolder.instance;
	}
	
	/**
	 * Stores one credential per parsed type, all with the same username and password. Each type is
	 * saved in its own try, so with two types where the second fails, the first stays stored and
	 * the failure is logged as a warning.
	 */
	public void storeLivingAtlasAccessCredentials(String commaSeparatedTypes, String username, String password) {
		List<Type> credentialTypes = LivingAtlasAccessCredential.getTypes(commaSeparatedTypes);

		for(Type type: credentialTypes) {
			try {
				LivingAtlasAccessCredential livingAtlasAccessCredential = new LivingAtlasAccessCredential();
				livingAtlasAccessCredential.setUsername(username);
				livingAtlasAccessCredential.setPassword(password);
				livingAtlasAccessCredential.setType(type);
				configStore.putLivingAtlasCredential(livingAtlasAccessCredential);
				logger.log(Level.VERBOSE, AdminLogCode.LIVING_ATLAS_ACCESS_CREDENTIAL_STORED_SUCCESSFULLY.params(type.name()));
			} catch(Exception ex) {
				logger.debug(ex);
				logger.log(Level.WARNING, AdminLogCode.FAILED_TO_STORE_LIVING_ATLAS_ACCESS_CREDENTIAL.params(type.name()), ex); 
			}
		}
	}
	
	/**
	 * Each type is removed on its own, so one failure is logged without stopping the others.
	 */
	public void removeLivingAtlasAccessCredentials(String commaSeparatedTypes) {
		
		List<Type> credentialTypes = LivingAtlasAccessCredential.getTypes(commaSeparatedTypes);
		
		for(Type type: credentialTypes) {
			try {				
				configStore.removeLivingAtlasCredential(type);
				logger.log(Level.VERBOSE, AdminLogCode.LIVING_ATLAS_ACCESS_CREDENTIAL_REMOVED_SUCCESSFULLY.params(type.name()));
			} catch(Exception ex) {
				logger.debug(ex);
				logger.log(Level.WARNING, AdminLogCode.FAILED_TO_REMOVE_LIVING_ATLAS_ACCESS_CREDENTIAL.params(type.name()), ex); 
			}
		}
	}
	
	/**
	 * Returns null if reading from the store throws, after logging a warning.
	 */
	public LivingAtlasAccessCredential getLivingAtlasAccessCredentials(Type type) {
		
		LivingAtlasAccessCredential credential = null;
		
		try {				
			credential = configStore.getLivingAtlasCredential(type);
		} catch(Exception ex) {
			logger.debug(ex);
			logger.log(Level.WARNING, AdminLogCode.FAILED_TO_GET_LIVING_ATLAS_ACCESS_CREDENTIAL, ex);
			credential = null;
		}
		
		return credential;
	}
	
	/**
	 * False when no post-upgrade config is stored or when reading it throws; the error goes only
	 * to the debug log.
	 */
	public boolean isUpgradeLivingAtlasEnabled() {
		boolean isUpgradeLivingAtlasEnabled = false;
		
		try {
			PostUpgradeConfig postUpgradeConfig = configStore.getPostUpgradeConfig();
			
			if( postUpgradeConfig == null ) {
				return false;
			}
			
			isUpgradeLivingAtlasEnabled = postUpgradeConfig.isUpgradeLivingAtlasEnabled();
		} catch(Exception ex) {
			logger.debug(ex);
		}
		
		return isUpgradeLivingAtlasEnabled;
	}
	
	public void setUpgradeLivingAtlasEnabled(boolean enableUpgradeLivingAtlas) {
		try {
			PostUpgradeConfig postUpgradeConfig = configStore.getPostUpgradeConfig();
			
			if( postUpgradeConfig == null ) {
				// With nothing stored yet, this starts from PostUpgradeConfig.getInstance() so the
				// flag can still be saved, and the object returned by the update is what gets
				// written back.
				postUpgradeConfig = PostUpgradeConfig.getInstance();
			}
			
			postUpgradeConfig = postUpgradeConfig.updateUpgradeLivingAtlasEnabled(enableUpgradeLivingAtlas);
			configStore.putPostUpgradeConfig(postUpgradeConfig);
		} catch(Exception ex) {
			logger.debug(ex);
		}
	}
	
	/**
	 * Adds each trimmed piece of the entry 2 file to a set, so duplicates collapse. On an
	 * exception it returns whatever was collected, which is empty if the file could not be read.
	 */
	public Set<String> readLivingAtlasItems() {
		
		Set<String> livingAtlasItems = new HashSet<String>();
		
		try {
			String filename = PathFinder.getTemplateDir() + File.separator + templateFileNames[2];
			
			if (!StringUtils.isNoneEmpty(filename)) {
				return livingAtlasItems;
			}
			
			String[] ids = FileUtil.readFileAsString(filename).split("");
			
			for(String id: ids) {
				livingAtlasItems.add(id.trim());
			}
		} catch(Exception ex) {
			logger.debug(ex);
		}
		
		return livingAtlasItems;
	}
	
	
	/**
	 * Does nothing before initialize; otherwise it replaces the stored config with a new one that
	 * carries only the enabled flag.
	 */
	public void setLivingAtlasConfig(boolean enabled) {
		if( configStore != null ) {
			LivingAtlasConfig livingAtlasConfig = new LivingAtlasConfig();
			livingAtlasConfig.setEnabled(enabled);
			configStore.putLivingAtlasConfig(livingAtlasConfig);
		}
	}
	
	public LivingAtlasConfig getLivingAtlasConfig() {
		LivingAtlasConfig livingAtlasConfig = null;
		
		if( configStore != null ) {
			livingAtlasConfig = configStore.getLivingAtlasConfig();
		}
		
		return livingAtlasConfig;
	}
	
	/**
	 * Synchronized with enableLivingAtlasContent so their reindex runs do not overlap on this
	 * instance. It skips work only when a stored config is already disabled, and it reindexes when
	 * none is stored. It does not write the flag itself, so repeated calls reindex again until
	 * setLivingAtlasConfig(false) has been stored.
	 */
	public synchronized void disableLivingAtlasContent() {
		try{
            if( configStore != null ) {
            	LivingAtlasConfig livingAtlasConfig = configStore.getLivingAtlasConfig();
            	try {
            		if((livingAtlasConfig != null) && (!livingAtlasConfig.isEnabled())) {
            			return;
            		}
            	} catch(Exception e) {
            		throw e;
            	}
            	
            	File file = new File(PathFinder.getTemplateDir() + File.separator + templateFileNames[0]);
            	SiteManager.getInstance().getSystemManager().reindex(IndexOptions.FILE_MODE, null, file.toString(), true);
            }
        } catch( Exception ex ) {
            logger.debug(ex);
        }
	}
	
	/**
	 * Mirrors the disable path: it returns early only when a stored config is already enabled,
	 * then reindexes with template entry 1 and false instead of true.
	 */
	public synchronized void enableLivingAtlasContent() {
		try{
            if( configStore != null ) {
            	LivingAtlasConfig livingAtlasConfig = configStore.getLivingAtlasConfig();
            	try {
            		if((livingAtlasConfig != null) && (livingAtlasConfig.isEnabled())) {
            			return;
            		}
            	} catch(Exception e) {
            		throw e;
            	}
            	
            	File file = new File(PathFinder.getTemplateDir() + File.separator + templateFileNames[1]);
            	SiteManager.getInstance().getSystemManager().reindex(IndexOptions.FILE_MODE, null, file.toString(), false);
            }
        } catch( Exception ex ) {
            logger.debug(ex);
        }
	}
	
	/**
	 * Group mode takes a group id and no file, and it passes the same true flag that disabling
	 * content uses.
	 */
	public void disableLivingAtlasGroup(String groupId) {
		try{
            SiteManager.getInstance().getSystemManager().reindex(IndexOptions.GROUP_MODE, groupId, null, true);
        } catch( Exception ex ) {
            logger.debug(ex);
        }
	}
	
}
