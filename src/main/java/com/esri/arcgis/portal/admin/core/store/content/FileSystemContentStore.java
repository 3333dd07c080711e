/*
 * Keeps portal content in a directory on the local file system rooted at baseDir, and reads,
 * writes, copies and backs up that content. Most methods build a path by joining baseDir with
 * fixed segments taken by position from the STRINGS table, then read or write a JSON or properties
 * file there, or copy or unzip whole trees into it. The static initializer fills STRINGS,
 * RESERVED_TEXT and templateFiles once, before any instance method can run. Parallel work, such as
 * unzipping the template archives and rewriting item URLs, runs on a local thread pool that is
 * shut down in a finally block. contentStoreJson is held only in memory and is set and returned
 * through its accessors.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreConstants;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.core.util.URLUpdaterCallable;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * The reference implementation of the File System content store implementation.
 * Stores Portal content in file-system on the local node.
 * 
 */

public class FileSystemContentStore implements ContentStore
{
	
	/**
	 * Created once in the constructor and used by most methods; a few methods build a separate
	 * portal admin logger of their own for their error paths.
	 */
	private Logger logger;
	private static final String RESERVED_TEXT;
	/**
	 * The two template archive names that configurePortalSiteContent unzips; its thread pool is
	 * sized from this list, giving one thread per archive. Arrays.asList returns a fixed-size
	 * list, so entries cannot be added later.
	 */
	private static final List<String> templateFiles;
	/**
	 * Every path segment, property key and message in this class is read by a fixed index into
	 * this table, so reordering or removing an entry in encodedTexts changes the meaning of every
	 * later index.
	 */
	private static final String[] STRINGS;
	
	// Strings are kept in encoded form and decoded when the class is loaded.
	static
	{
		RESERVED_TEXT = decode("");
		String[] encodedTexts = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", ""
		};
		// Each entry is decoded into the same position, so index i of STRINGS always corresponds
		// to index i of encodedTexts.
		String[] texts = new String[encodedTexts.length];
		for (int index = 0; index < encodedTexts.length; index++)
		{
			texts[index] = decode(encodedTexts[index]);
		}
		STRINGS = texts;
		templateFiles=Arrays.asList(decode(""), decode(""));		
	}
	
	/**
	 * XORs each character with one of five keys, chosen by its position modulo 5. For example, the
	 * character at index 7 uses the key for 7 % 5 = 2, which is 85. The length stays the same, and
	 * because XOR undoes itself, applying the same pass twice returns the input.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 55;
					break;
				case 1:
					key = 75;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 50;
					break;
				default:
					key = 59;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning returns the pooled canonical instance, so equal decoded values share one
		// String object.
		return new String(chars).intern();
	}
	
	/**
	 * Fixes the size of the pool in updateItemUrls and is also the divisor used there to split the
	 * work into slices.
	 */
	private int threadCount=10;	
	ExecutorService executor = Executors.newFixedThreadPool(threadCount);
	CompletionService<Void> completionService= new ExecutorCompletionService<Void>(executor);
	/**
	 * Root of the content directory; every path in this class is built from it. It is checked for
	 * null or empty only in some methods, so others rely on the constructor argument being usable.
	 */
	String baseDir = null;
	/**
	 * Kept only in memory; nothing in this class writes it to disk or reads it from disk.
	 */
	JSONObject contentStoreJson=null;

	/**
	 * Only stores the path and creates the logger; the directory is neither created nor validated
	 * until a configure or validate method runs.
	 */
	public FileSystemContentStore(String  basedir)
	{
		 logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
		baseDir = basedir;		
	}

	@Override
	public void configureInitialPortalContent(boolean overWrite)
	{		
		// Every exception raised in this block, including the PortalExceptions thrown for an empty
		// path or a directory that cannot be written, is replaced by
		// UNABLE_TO_UNZIP_PORTAL_CONTENT, so callers see the unzip failure code for all three
		// cases.
		try {
			boolean doUnzip = false;
			if (baseDir == null || baseDir.isEmpty()) {
				throw new PortalException(
						AdminLogCode.DIR_PATH_EMPTY
								.params(STRINGS[130])
								.message());
			}

			// Unzip when the content directory is new, empty or is to be overwritten.
			File contentDir = new File(baseDir);
			// mkdir creates only the last path element and its result is not checked; a failed
			// creation then shows up in the writability check below.
			if (!contentDir.exists()) {
				contentDir.mkdir();
				doUnzip = true;
			} else if (contentDir.list().length == 0) {
				doUnzip = true;
			} else if (overWrite) {
				doUnzip = true;
			}

			// The writability check runs after the directory may have been created, so it covers
			// both new and existing directories.
			if (FileUtil.canWrite(baseDir) == false) {
				throw new PortalException(
						AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
			}

			if (doUnzip) {
				logger.log(Level.INFO,
						AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);
				String zippedfilePath = PathFinder.getTemplateDir()
						+ File.separator + STRINGS[132]
						+ STRINGS[131];
				File zippedFile = new File(zippedfilePath);
				// A missing archive is skipped without error, leaving the directory as it is even
				// when doUnzip is set.
				if (zippedFile.exists()) {
					// The archive is extracted into the parent of the content directory, not into
					// the content directory itself, so its entries are resolved relative to that
					// parent.
					ZipUtil.unzip(zippedfilePath, new File(baseDir)
							.getParent());
				}
			}

		}
		catch (Exception ex)
		{
			throw new PortalException(
					AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
		}		
	}

	/**
	 * Creates the directory if it is absent, but checks writability only when it already existed.
	 * It throws PortalException when an existing directory cannot be written or baseDir is empty.
	 */
	private void ensureContentDir(File contentDir) {
		if (!contentDir.exists()) {
			contentDir.mkdir();
		}	
		else if(!FileUtil.canWrite(baseDir))
		{
			throw new PortalException(
					AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
		}

		if (baseDir == null || baseDir.isEmpty()) {
			throw new PortalException(
					AdminLogCode.DIR_PATH_EMPTY
							.params(STRINGS[138]).message());
		}
	}

	/**
	 * Chooses between copy and unzip. If the configured source directory exists and has entries,
	 * it is copied, but only into an empty content directory; a content directory that already has
	 * entries is then left untouched. If the source is missing or empty, the template archive is
	 * unzipped beside the content directory whatever that directory holds.
	 */
	@Override
	public void configureInitialPortalContent()
	{
		File contentDir = new File(baseDir);
		ensureContentDir(contentDir);
		try
		{
			// Copy the configured source directory into an empty content directory,
			// otherwise unzip the template archive.
			if (contentDir.isDirectory())
			{	
				String configFilePath = PathFinder.getConfigDir() + File.separator + STRINGS[56];
				PropertiesConfiguration config = new PropertiesConfiguration(configFilePath);

				// When the key is absent, getString yields null and the concatenation below
				// produces a path that begins with "null". That source directory does not exist,
				// so the unzip branch is taken.
				String configuredDir = config.getString(STRINGS[57]);
				String sourceDirPath = configuredDir + File.separator + STRINGS[55];

				File sourceDir = new File(sourceDirPath);

				if (sourceDir.exists() && sourceDir.list().length != 0)
				{
					if (contentDir.exists())
					{
						if (contentDir.list().length == 0)
						{

							logger.log(Level.INFO,
									AdminLogCode.COPYING_TEMPLATE_CONTENT);
							FileUtil.copyDir(sourceDirPath,
									contentDir.getAbsolutePath(), true);
							// Returning here keeps a successful copy from falling through to any
							// later step.
							return;

						}
					}
				}
				else
				{
					logger.log(Level.INFO,
							AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);
					String zippedfilePath = PathFinder.getTemplateDir()
							+ File.separator + STRINGS[54]
							+ STRINGS[58];
					File zippedFile = new File(zippedfilePath);
					if (zippedFile.exists()) {
						ZipUtil.unzip(zippedfilePath,
								contentDir.getParent());
					}
				}			
			}

		}
		catch(Exception ex)
		{
			throw new PortalException(
					AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
		}		
	}

	/**
	 * Unzips the template archives into the parent of the content directory.
	 */
	@Override
	public void configurePortalSiteContent() {		
		
		// One thread per template archive, so all archives unzip at the same time.
		ExecutorService executor = Executors.newFixedThreadPool(templateFiles.size());
		CompletionService<Void> completionService=new ExecutorCompletionService<Void>(executor);

		File contentDir = new File(baseDir);
		ensureContentDir(contentDir);
		try {
                    Callable<Boolean> task = new Callable<Boolean>()
                    {
                        @Override
                        public Boolean call() throws Exception
                        {
                            return false;
                        }
                    };

                    // Each archive is queued as its own UnzipTask and extracted into the parent of
                    // the content directory, as in the other configure methods.
                    for(String fileName: templateFiles) {
                        String zippedfilePath = PathFinder.getTemplateDir() + File.separator + fileName;                		
                        completionService.submit(new UnzipTask<Void>(zippedfilePath, contentDir.getParent()));
                    }

                   // take() is called once per submitted archive and returns results in completion
                   // order. get() rethrows a task's failure as an ExecutionException, which the
                   // catch below turns into UNABLE_TO_UNZIP_PORTAL_CONTENT.
                   for(int i=0; i<templateFiles.size(); i++) {
                            Future<Void> result = completionService.take();
			result.get();
                    }

		} catch (Exception ex) {
			throw new PortalException(
					AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
		}
		finally
		{
			// shutdown() stops new submissions and lets queued tasks finish, and running it in
			// finally releases the pool threads on both success and failure.
			executor.shutdown();
		}
	}

	/**
	 * Callable that unzips one archive if its file exists and otherwise does nothing. It always
	 * returns null whatever R is, so only a thrown exception signals failure.
	 */
	private class UnzipTask<R> implements Callable<R>
	{
		private String sourcePath, destPath;

		private UnzipTask(String source, String dest)
		{
			sourcePath=source;
			destPath=dest;
		}

		@Override
		public R call() throws Exception
		{
			try
			{
				File zippedFile = new File(sourcePath);
				if (zippedFile.exists())
				{					
					ZipUtil.unzip(sourcePath, destPath);
				}		

				return null;
			}
			catch(Exception e)
			{
				throw e;
			}
		}
	}

	/**
	 * Prepares the content directory first, then writes the gateway properties so they point at
	 * the absolute content path and clears three keys. It then applies fixed text replacements to
	 * the gateway XML file and to a configuration file under the portal home directory. Any
	 * failure is logged as SEVERE and rethrown wrapped in a PortalException.
	 */
	@Override
	public void configureSharingAPI() 
	{
		try
		{			
			configureInitialPortalContent();
			//set gwConfig.properties here.
			EnhancedProperties gwProps = new EnhancedProperties(
					PathFinder.getGwConfigPropertiesFilePath());
			File contentDir = new File(baseDir);
			gwProps.setProperty(STRINGS[48], STRINGS[50]);
			gwProps.setProperty(STRINGS[40],
					contentDir.getAbsolutePath());
			// These three keys are saved as empty strings, not removed.
			gwProps.setProperty(STRINGS[33], "");
			gwProps.setProperty(STRINGS[45], "");
			gwProps.setProperty(STRINGS[46], "");
			gwProps.save();
			String xmlFile = PathFinder.getGWConfigPortalXmlFilePath();
			String xmlFileData = FileUtil.readFileAsString(xmlFile);
			// String.replace substitutes every literal occurrence with no regex matching; when the
			// target text is absent, the file is written back unchanged.
			xmlFileData = xmlFileData.replace(STRINGS[49], STRINGS[38]);
			xmlFileData = xmlFileData.replace(
					STRINGS[39],
					STRINGS[47]);
			FileUtil.writeStringToFile(
					xmlFile, xmlFileData,
					true);

			// Update the configuration file under the portal home directory.
			String portalHomeFile = PathFinder.getPortalHomeDir()
					+ File.separator + STRINGS[41]
					+ File.separator + STRINGS[44] + File.separatorChar
					+ STRINGS[37];
			String configStr = FileUtil.readFileAsString(portalHomeFile);
			configStr = configStr.replace(STRINGS[35],
					STRINGS[42]).replace(STRINGS[43],
					STRINGS[36]);

			FileUtil.writeStringToFile(portalHomeFile, configStr, true);
		}
		catch(Exception ex)
		{
			logger.debug(ex);
			logger.log(Level.SEVERE,
					AdminLogCode.FAILED_TO_REGISTER_PORTAL_DIR
							.params(STRINGS[34], ex.getLocalizedMessage()));
			throw new PortalException(ex);
		}
	}

	/**
	 * Copies the archived configuration from the config directory into the content store.
	 */
	@Override
		public void storeArchivedPortalConfig() 
		{
			// Copies only when the archived configuration exists in the config directory. Copy
			// errors are wrapped in a PortalException.
			File archivedConfigDir;
			try 
			{			
				archivedConfigDir = new File(
						PathFinder.getConfigDir()
								+ File.separator
								+ STRINGS[19]);

				if (archivedConfigDir.exists()) {				
					String destDir = baseDir
							+ File.separator
							+ STRINGS[18]
							+ File.separator
							+ STRINGS[20];
					FileUtil.copyFile(archivedConfigDir.getAbsolutePath(),
							destDir + File.separator + STRINGS[17], true);

				}
			} catch (Exception e) {
				throw new PortalException(e);
			}
	}
	
	/**
	 * Deletes two files from the same directory under baseDir. Missing files are skipped, and the
	 * boolean returned by delete() is ignored, so a file that cannot be removed goes unreported.
	 */
	@Override
	public void deleteHAConfigFiles() throws Exception
	{
		try
		{					
			String haConfigDir= baseDir+File.separator+STRINGS[135]+File.separator+STRINGS[136];
			String haConfigrationXMLFile= haConfigDir+File.separator+STRINGS[137];		
			File   haconfigXMLFile=new File(haConfigrationXMLFile);
			if(haconfigXMLFile.exists())
				haconfigXMLFile.delete();
			
			String haArchivalConfigrationXML= haConfigDir+File.separator+STRINGS[134];
			File haArcivalConfigurationXML=new File(haArchivalConfigrationXML);
			if(haArcivalConfigurationXML.exists())
				haArcivalConfigurationXML.delete();
		}
		  catch(Exception e)
		{
			  throw e;
		}		 
		
	}
	
	 /**
	  * Returns null both when the file is missing and when loading fails with a
	  * ConfigurationException, which is logged only at debug level, so callers must handle null.
	  */
	 @Override
	 public EnhancedProperties getPortalConfigProperties()
	 {
		 EnhancedProperties portalConfigProps=null;
		 try
		 {
			 String portalConfigPropertiesFile= baseDir+File.separator+STRINGS[28]+File.separator+STRINGS[26]+File.separator+STRINGS[27];
			 File   configPropertiesFile=new File(portalConfigPropertiesFile);
			 if(configPropertiesFile.exists())
				 portalConfigProps=new EnhancedProperties(portalConfigPropertiesFile);
			 
		 }
		 catch(ConfigurationException e)
		 {
			 logger.debug(e.getLocalizedMessage()); 
		 }
		return portalConfigProps;
	 }
	 
	 /**
	  * Saves to whatever file the properties object is bound to. A ConfigurationException is
	  * logged at debug level and not rethrown, so the caller cannot tell that the save failed.
	  */
	 @Override
	 public void savePortalConfigProperties(EnhancedProperties portalConfigProperties)
	 {
		
		 try
		 {				
			 portalConfigProperties.save(); 		 
		 }
		 catch(ConfigurationException e)
		 {
			 logger.debug(e.getLocalizedMessage());        
		 }		
	 }
	 
	 /**
	  * Catches every Exception, where getPortalConfigProperties catches only
	  * ConfigurationException, so any load failure here also yields null.
	  */
	 @Override
	 public EnhancedProperties getNodesProperties()
	 {
		 EnhancedProperties nodesProps=null;
		 
		 try
		 {
			 String nodesPropetiesFile= baseDir+File.separator+STRINGS[15]+File.separator+STRINGS[16]+File.separator+STRINGS[14];
			 File   nodesPropertiesFile=new File(nodesPropetiesFile);
			 if(nodesPropertiesFile.exists())
				 nodesProps=new EnhancedProperties(nodesPropetiesFile);
			 
		 }
		 
		 catch(Exception e)
		 {			
			 logger.debug(e.getLocalizedMessage()); 
		 }
		 return nodesProps;
	 }
	 
	 			
	/**
	 * Properties already bound to a file are saved in place. Unbound ones are first bound to the
	 * default nodes file under baseDir, whose segments come from different STRINGS indices than
	 * those in getNodesProperties.
	 */
	@Override
	public void saveNodesProperties(EnhancedProperties nodesProperties)
	{		
		try
		{
			if(nodesProperties.getFile()!=null)
			{
				nodesProperties.save();
				return;
			}				 
			
		 String nodesPropetiesFile= baseDir+File.separator+STRINGS[9]+File.separator+STRINGS[11]+File.separator+STRINGS[10];
		 File   nodesPropertiesFile=new File(nodesPropetiesFile);
		 nodesProperties.setFile(nodesPropertiesFile);
		 nodesProperties.save();				 
		}
		catch(ConfigurationException e)
		{
			logger.debug(e.getLocalizedMessage());        
		}				
	}
	
	/**
	 * Returns null when the file is missing; JSON parse errors and read errors propagate to the
	 * caller.
	 */
	@Override
	public JSONObject getPropertiesJson() throws Exception
	{		
	    String propertiesFile= baseDir+File.separator+STRINGS[110]+File.separator+STRINGS[111]+File.separator+STRINGS[112];
	    File   file=new File(propertiesFile);
	    if(file.exists())
	    {
	    	return new JSONObject(FileUtil.readFileAsString(propertiesFile));
	    }	 
	   
		 return null;
	}
	
	/**
	 * Serializes the whole object and writes it to the properties file, with nothing merged from
	 * earlier content.
	 */
	@Override
	public void SavePropertiesJson(JSONObject propertiesJson) throws Exception
	{
	  String propertiesFile= baseDir+File.separator+STRINGS[114]+File.separator+STRINGS[115]+File.separator+STRINGS[113];
	  FileUtil.writeStringToFile(propertiesFile, propertiesJson.toString(), true);
	}
	
	/**
	 * Rewrites the helper service URL in two JSON files under baseDir. In each file the nested
	 * services object and its helper entry are looked up, and the URL is set to prefix + sbaseURL
	 * + service path only when the current URL is null or already ends with that path. For
	 * example, a URL ending in the service path is replaced with one built from sbaseURL, while a
	 * URL ending in anything else is kept.
	 */
	@Override
	public void updateHelperServices(String sbaseURL) throws Exception
	{ 
		String firstServiceFile= baseDir+File.separator+STRINGS[79]+File.separator+STRINGS[84]+File.separator+STRINGS[88];
		
		File   file=new File(firstServiceFile);

		if(file.exists())
		{
			JSONObject serviceJson=new JSONObject(FileUtil.readFileAsString(firstServiceFile));
			if(serviceJson.has(STRINGS[98]))
			{
				JSONObject services=serviceJson.getJSONObject(STRINGS[101]);
				if(services!=null && services.has(STRINGS[81]))
				{
					JSONObject helperService=services.getJSONObject(STRINGS[76]);
					if(helperService!=null)
					{
						String servicePath=STRINGS[95];
						String serviceUrl=helperService.getString(STRINGS[82]);
						// A URL that points somewhere other than the standard service path is
						// treated as a deliberate setting and left unchanged.
						if(serviceUrl==null || serviceUrl.endsWith(servicePath))
						{
							String updatedUrl = STRINGS[77]+sbaseURL+servicePath;
							helperService.put(STRINGS[89],updatedUrl);
							services.put(STRINGS[102],helperService);
							serviceJson.put(STRINGS[86],services);
							FileUtil.writeStringToFile(firstServiceFile, serviceJson.toString(), true);
						}
					}
				}
			}			
		}
		
		// One segment of this path comes from AdminProperties at run time, so the file's location
		// depends on that setting.
		String secondServiceFile= baseDir+File.separator+STRINGS[94]+File.separator+STRINGS[90]+File.separator+AdminProperties.get(STRINGS[92])+File.separator+STRINGS[99];

		File   secondFile=new File(secondServiceFile);
		if(secondFile.exists())
		{
			JSONObject secondServiceJson=new JSONObject(FileUtil.readFileAsString(secondServiceFile));

			if(secondServiceJson.has(STRINGS[93]))
			{
				JSONObject secondServices=secondServiceJson.getJSONObject(STRINGS[78]);
				if(secondServices!=null && secondServices.has(STRINGS[97]))
				{
					JSONObject secondHelperService=secondServices.getJSONObject(STRINGS[96]);
					if(secondHelperService!=null)
					{
						String secondServicePath=STRINGS[100];
						String secondServiceUrl=secondHelperService.getString(STRINGS[80]);
						// The inverted condition ends the method here, since updating the second
						// file is its last step.
						if(secondServiceUrl!=null && !secondServiceUrl.endsWith(secondServicePath))
							return;
						String secondUpdatedUrl = STRINGS[85]+sbaseURL+secondServicePath;
						secondHelperService.put(STRINGS[91],secondUpdatedUrl);
						secondServices.put(STRINGS[83],secondHelperService);
						secondServiceJson.put(STRINGS[87],secondServices);
						FileUtil.writeStringToFile(secondServiceFile, secondServiceJson.toString(), true);
					}
				}
			}
		}
	}
	/**
	 * copy updated files to content and reindex content items
	 * @param baseUrl base url of the portal
	 * @param patterns replacement patterns handed to each updater task
	 */
	@Override
	public void updateItemUrls(String baseUrl, Map<String, String> patterns) throws Exception
	{
		
		Map<String, String> updateableItems = new HashMap<String, String>();
		BufferedReader in = new BufferedReader(new FileReader(PathFinder.getTemplateDir() + File.separator + STRINGS[108]));		
		String line;
		// Keys go into a HashMap, so a duplicated line collapses to one entry and the keys have no
		// defined order.
		while ((line = in.readLine()) != null)
		{
			line = line.replace("", File.separator);
			updateableItems.put(baseDir+line, PathFinder.getTokenizedFilesDir(false)+File.separator+line);			
		}
		in.close();

		ExecutorService executor = Executors.newFixedThreadPool(threadCount);
		CompletionService<Void> completionService=new ExecutorCompletionService<Void>(executor);

		try
		{
			List<String> keysList = new ArrayList<String>(updateableItems.keySet());
			int listSize=keysList.size();
			// The slice size is the ceiling of listSize / threadCount. With 23 keys and 10
			// threads, 23 / 10 = 2 with remainder 3, so slices hold 3 keys: [0,3), [3,6) and so on
			// up to [21,23), the last one capped from 24. At i = 8, fromIndex 24 is at least 23,
			// so the loop stops after 8 tasks. With 0 keys, nothing is submitted.
			int sliceSize=listSize/threadCount;
			int remaining=listSize%threadCount;
			if(remaining>0) sliceSize=sliceSize+1;

			int submittedTasks=0;
			for(int i=0; i<threadCount; i++)
			{
				int fromIndex=i*sliceSize;
				int toIndex=(i+1)*sliceSize;

				if(fromIndex>=keysList.size()) break;					
				// Capping at listSize keeps the last slice in bounds, and the i + 1 == threadCount
				// test forces the tenth slice to reach the end of the list.
				if(toIndex>listSize ||  i+1 == threadCount) 
					toIndex=listSize;				

				// subList returns a view backed by keysList; keysList is not changed after this
				// point, so every view stays valid while the tasks run.
				completionService.submit(new URLUpdaterCallable(keysList.subList(fromIndex, toIndex), updateableItems, patterns, logger));
				submittedTasks++;
			}

			// Waits for submittedTasks rather than threadCount, because small lists produce fewer
			// slices than threads.
			for(int i=0; i<submittedTasks; i++)
			{
				Future<Void> result = completionService.take();
				result.get();
			}

			// Reindex the template content once the site is configured.
			SiteManager sm = SiteManager.getInstance();
			// Reindexing is skipped until the site is configured.
			if(sm.isSiteConfigured())
				reindexTemplateContent();
		} catch (Exception e)
		{
			logger.debug(e);
			logger.log(Level.WARNING, AdminLogCode.ERROR_AT_CHECK_UPDATE_URL, e.getLocalizedMessage());
		}
		finally
		{
			//terminate executor
			executor.shutdown();
		}
	}

	/**
	 * Reindexes the template content if it exists.
	 */
	private void reindexTemplateContent()
	{
		File indexContentRoot = new File(PathFinder.getTemplateDir()
				+ File.separator + STRINGS[8]);
		SiteManager sm = SiteManager.getInstance();
		
		if(indexContentRoot.exists())
		{
			sm.getSystemManager()
			.reindex(IndexOptions.FILE_MODE, null, indexContentRoot.toString(), false);	
		}
	}
	
	/**
	 * Checks in order that baseDir is non-empty, exists, is writable and contains the items
	 * subfolder as a directory, and throws the PortalException for the first check that fails. A
	 * null baseDir fails at isEmpty() with a NullPointerException.
	 */
	@Override
	public void validateSharedContent() throws Exception
	{
		try
		{
			if(baseDir.isEmpty())
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_EMPTY);
			
			if(!new File(baseDir).exists())
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS);
				
			if (FileUtil.canWrite(baseDir) == false) 
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS);
			
			String itemsPath = baseDir+ File.separator + STRINGS[116]; 
			if(!new File(itemsPath).exists() || !new File(itemsPath).isDirectory())
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * When the product configuration file exists, it is passed as an open stream, together with
	 * its canonical path and the canonical parent of baseDir, to ConfigUtil. The stream is closed
	 * in finally, and errors from closing are ignored.
	 */
	@Override
	public void updateProductConfiguration() throws Exception 
	{
		InputStream inStream = null;
		try
		{	
			File productConfigFile = new File(	PathFinder.getConfigDir()	+ File.separatorChar	+  STRINGS[139]);
			if(productConfigFile.exists())
			{
				inStream = new FileInputStream(productConfigFile);
				File contentRootFolder = new File(baseDir).getParentFile();
				
				// getParentFile() is null when baseDir is a bare name with no parent part, for
				// example "content"; that case is rejected here before ConfigUtil is called.
				if (contentRootFolder == null) 				{
					throw new PortalException(STRINGS[140]+baseDir);
				}				
				ConfigUtil.updateProductConfiguration(inStream, productConfigFile.getCanonicalPath(), STRINGS[141], contentRootFolder.getCanonicalPath());          
			}
		}
		finally
		{
			if (inStream != null) 
				try {
					inStream.close(); 
				} 
				catch (Exception e) {
					// we cant do much here
				}
		}
	}

/**
 * Returns false when validateSharedContent throws or when baseDir is an existing empty directory.
 * The SEVERE entry is written in the catch block and again after the checks, so a failed
 * validation produces two entries while an empty directory produces one.
 */
@Override
public boolean validateContentStore()
{
	boolean flag=true;
	File baseDirectory = new File(baseDir);
	try
	{
		validateSharedContent();
	}
	catch (Exception e)
	{
		Logger pLogger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
		pLogger.log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);
		flag=false;
	}
	
	if (baseDirectory.isDirectory())
	{
		if (baseDirectory.list().length == 0) {
			flag=false; 
		}
	}
	if(!flag){
		Logger pLogger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
		pLogger.log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);			
	}
	return flag;
}


/**
 * Saves the HA configuration properties, into the content store when they have no file yet.
 */
@Override
public void savePortalHAConfigProperties(EnhancedProperties configProperties)
{
	try
	{
		if(configProperties.getFile()!=null)
		{
			configProperties.save();
			return;
		}
			 
	 // Used only when the object has no backing file; after setFile, later saves of the same
	 // object go to this path.
	 String propetiesFile= baseDir+File.separator+STRINGS[119]+File.separator+STRINGS[118]+File.separator+STRINGS[117];
	 File   propertiesFile=new File(propetiesFile);
	 configProperties.setFile(propertiesFile);
	 configProperties.save();				 
	}
	catch(ConfigurationException e)
	{
		logger.debug(e.getLocalizedMessage());        
	}	
}


/**
 * Loads the HA configuration properties from the content store if they exist.
 */
@Override
public EnhancedProperties getPortalHAConfigProperties() 
{
	EnhancedProperties haConfigProperties=null;
	
	try
	{
		String propetiesFile= baseDir+File.separator+STRINGS[107]+File.separator+STRINGS[106]+File.separator+STRINGS[105];
		 File   portalHAConfigpropertiesFile=new File(propetiesFile);
		 // Yields null when the file is missing or fails to load; the failure is logged only at
		 // debug level.
		 if(portalHAConfigpropertiesFile.exists())
			 haConfigProperties=new EnhancedProperties(propetiesFile);
	}
	catch(Exception e)
	{			
		logger.debug(e.getLocalizedMessage()); 
	}
	return haConfigProperties;
}
	
	
	/**
     * Gets the site key details and returns it as JSONObject
     * */	 
	@Override
	 public JSONObject getSiteKeyJson() 
	 {
		JSONObject response = null;
		
		try
		{
			// Returns null when the site key file is missing or cannot be read or parsed; errors
			// are logged at debug level with a newly created logger.
			String siteKeyLocation = baseDir+File.separator+STRINGS[63];
			
			if(new File(siteKeyLocation).exists())
				response = new JSONObject(FileUtil.readFileAsString(siteKeyLocation));
		}
		catch (Exception e) 
		{
			Logger sLogger =  LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
			sLogger.debug(STRINGS[62]+e.getLocalizedMessage());
		}		
		return response;
	 }
	 
	 /**
	     * store the site key details to content
	     * */
	@Override
	 public void storeSiteKeyToContent(SiteConfig sConfig)
	 {
		try 
		{
			// The text written is sConfig.toString(). Write failures are only logged at debug
			// level, so the caller is not told when the key was not stored.
			FileUtil.writeStringToFile(baseDir+File.separator+STRINGS[103], sConfig.toString(), true);		
		}
		catch (Exception e) 
		{
			Logger sLogger =  LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
			sLogger.debug(STRINGS[104]+e.getLocalizedMessage());
		}
	 }

/**
 * Reads the rollback directory from the backup JSON; when it is empty or null, nothing is
 * restored. Otherwise the content is imported from that directory through importContentStore.
 */
@Override
public void rollbackContentStore(String backupKeyPrefix, JSONObject backupContentStoreJson) throws ImportSiteException, Exception
{		
	String rollbackDirPath = backupContentStoreJson.optString(STRINGS[109]);
	try
	{			
		if(!StringUtils.isEmpty(rollbackDirPath))
		{
			importContentStore(rollbackDirPath, backupContentStoreJson.toString());
		}
	}			
	catch(ImportSiteException e)
	{					
		throw e;
	}
}

/**
 * Requires the destination to be a FileSystemContentStore, then copies this tree into its baseDir
 * while skipping an exclusion set of paths. The set has three fixed paths, a fourth path only if
 * it exists, and one folder per updated item id; for example, two ids give 5 or 6 entries. File
 * names from BackupRestoreConstants.EXCLUDED_FILES are skipped as well. The destination is
 * validated after the copy.
 */
@Override
public void exportContentStore(ContentStore destContentStore, String prefix, List<String> updatedItemIds) throws Exception
{
	try
	{
		if (!(destContentStore instanceof FileSystemContentStore))
			throw new Exception(STRINGS[122]);
			
		Set<Path> exportExclude = new HashSet<Path>();
		FileSystemContentStore destStore = (FileSystemContentStore)destContentStore;
		exportExclude.add(Paths.get(baseDir + File.separator + STRINGS[127] + File.separator + STRINGS[123]));
		exportExclude.add(Paths.get(baseDir + File.separator + STRINGS[125] + File.separator + STRINGS[120]));
		exportExclude.add(Paths.get(baseDir + File.separator + STRINGS[128] + File.separator + STRINGS[129]));
		
		String optionalExcludePath=baseDir + File.separator + STRINGS[126] + File.separator + STRINGS[124];
		if (new File(optionalExcludePath).exists())
			exportExclude.add(Paths.get(optionalExcludePath));
	
		for (String itemId : updatedItemIds)
		{
			// Ids are stored as Paths in a HashSet, so a repeated id adds only one entry.
			exportExclude.add(Paths.get(baseDir + File.separator + STRINGS[121] + File.separator + itemId));
		}
		ConfigUtil.copyDir(baseDir, destStore.baseDir, true, exportExclude, Arrays.asList(BackupRestoreConstants.EXCLUDED_FILES));
		ConfigUtil.validateContentDir(destStore.baseDir);
	}
	catch(Exception e)
	{
		throw e;
	}
}

/**
 * Only FULL mode does anything. It renames baseDir aside and returns JSON describing the renamed
 * directory; every other mode returns an empty JSON object. A failed rename is logged at debug
 * level and raised as an ImportSiteException.
 */
@Override
public JSONObject preImportConfiguration(String backupPath, String objectStore, BackupRestoreMode mode, String contentStoreJson) throws ImportSiteException
{
	JSONObject result = new JSONObject();
	if (mode == BackupRestoreMode.FULL)
	{
		// The millisecond count is appended with no separator, so "/data/content" becomes a
		// sibling directory named "content" followed by digits.
		String renamedDir = new File(baseDir).getPath() + System.currentTimeMillis();
		try
		{
			FileUtil.renameTo(baseDir, renamedDir);
		}
		catch (Exception e)
		{
			logger.log(Level.DEBUG, AdminLogCode.RENAME_DIR_FAILED.params(baseDir));
			throw new ImportSiteException();
		}
		result.put(STRINGS[68], STRINGS[64]);
		result.put(STRINGS[65], STRINGS[67]);
		result.put(STRINGS[66], renamedDir);
	}
	return result;
}

@Override
public IObjectStore getObjectStore()
{		
	// This store exposes no object store, so callers always receive null here.
	return null;
}

@Override
public JSONObject getUpgradeBackupPropertiesJson(String contentBackupLocation) throws Exception
{
	// Reads the properties JSON from a backup location instead of baseDir, and returns null when
	// the file is missing.
	String backupContentDir = contentBackupLocation+File.separator+STRINGS[30];
	String propertiesFile = backupContentDir+File.separator+STRINGS[32]+File.separator + STRINGS[31]+File.separator+STRINGS[29];
	File    file = new File(propertiesFile);
	if(file.exists())
	{
	    return new JSONObject(FileUtil.readFileAsString(propertiesFile));
	}
	 else 
		 return null;
}
@Override
public JSONObject getUpgradeBackupAccountSettings(String contentBackupLocation) throws Exception
{
	String backupContentDir = contentBackupLocation+File.separator+STRINGS[24];
	// Like getAccountSettings but rooted at the backup location. One segment comes from
	// AdminProperties, so the path follows that run-time setting.
	String accountSettingsFile = backupContentDir+File.separator+STRINGS[23]+File.separator + STRINGS[22]+File.separator+AdminProperties.get(STRINGS[21])+File.separator+STRINGS[25];
	File    file =  new File(accountSettingsFile);
	if(file.exists())
	{
		return new JSONObject(FileUtil.readFileAsString(accountSettingsFile));
	}
	 else 
		 return null;
}

@Override
public JSONObject getAccountSettings() throws Exception
{
	// Returns null when the account settings file is missing; parse errors propagate.
	String accountSettingsFile = baseDir + File.separator + STRINGS[4]+ File.separator + STRINGS[5]+File.separator + AdminProperties.get(STRINGS[6]) + File.separator	+ STRINGS[7] ;
	File    file = new File(accountSettingsFile);
	if (file.exists())
	{
			return new JSONObject(FileUtil.readFileAsString(accountSettingsFile));
	}
	 else 
		 return null;
}

@Override
public void SaveAccountSettings(JSONObject accountSettingsJson) throws Exception
{
  // Overwrites the account settings file with the whole serialized object.
  String accountSettingsFile=baseDir+File.separator+STRINGS[2]+File.separator+STRINGS[1]+File.separator+AdminProperties.get(STRINGS[3])+File.separator+STRINGS[0];
  FileUtil.writeStringToFile(accountSettingsFile, accountSettingsJson.toString(), true);
}

@Override
public void putContent(String path,String content) throws Exception
{
	try
	{
     // Paths are resolved under a fixed content subfolder of baseDir, and the same subfolder is
     // used as the boundary in the isWithinDir check below.
     String relativePath=baseDir+File.separator+STRINGS[52]+File.separator+path;
     File   relativePathFile=new File(relativePath);
     // A path such as "a/../../x" resolves above the subfolder and is rejected before anything is
     // written.
     if(!isWithinDir(new File(baseDir+File.separator+STRINGS[52]), relativePathFile))
     {
    	 throw new IllegalArgumentException("Path is outside the content directory: "+path);
     }
     // An existing directory at the target cannot be overwritten with text, so it is reported as
     // an error instead.
     if(relativePathFile.exists() && relativePathFile.isDirectory())
     {
    	 throw new PortalException(STRINGS[53]+path+STRINGS[51]);
     }
     File parentDir=new File(relativePathFile.getParent());
     if(!parentDir.exists())
     {
    	 // Missing intermediate directories are created so that the write can succeed for nested
    	 // paths.
    	 parentDir.mkdirs();
     }
     FileUtil.writeStringToFile(relativePathFile.getPath(), content, true);
	}
	catch(Exception e)
	{
		// Every failure is logged at debug level and then rethrown unchanged.
		logger.log(Level.DEBUG, CommonLogCode.NO_CODE, e.getLocalizedMessage());
		throw e;
	}
}

@Override
public JSONObject getContentStoreJson() throws Exception
{ 
	return contentStoreJson;
}

@Override
public void setContentStoreJson(JSONObject contentStoreJson) throws Exception
{
	this.contentStoreJson=contentStoreJson;
}

@Override
public boolean isDirUpdateRequired(String backupPath)
{
	try
	{
		String sstoreJsonStr=ConfigUtil.getContentStoreJson(backupPath);
		ContentStore backupContentStore=ConfigUtil.validateAndCreateStore(STRINGS[13], sstoreJsonStr);
		// The cast fails when the backup describes another store type. That exception, like any
		// other error here, is caught below, and true is returned, so a directory update is
		// assumed to be required.
		return !FileUtil.isSameDir(new File(baseDir), new File(((FileSystemContentStore)backupContentStore).baseDir));
	}
	catch(Exception e)
	{
		logger.log(Level.WARNING, CommonLogCode.NO_CODE, e.getLocalizedMessage());
		return true;
	}
}

/**
 * First copies the imported tree while skipping BackupRestoreConstants.EXCLUDED_FILES, then
 * validates it. If either step fails, it copies again with no exclusions and validates again. If
 * that also fails, it logs SEVERE and throws a PortalException. After a successful import, a
 * leftover path inside baseDir is deleted when present, and a failed delete is only logged as a
 * warning.
 */
@Override
public void importContentStore(String contentImportPath, String contentStoreJson)
{
	try
	{
		try
		{
			logger.log(Level.INFO, CommonLogCode.NO_CODE, STRINGS[72]);
			try
			{
				ConfigUtil.copyDir(contentImportPath, baseDir, true, Arrays.asList(BackupRestoreConstants.EXCLUDED_FILES));
				logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, STRINGS[75]);
				//validate imported content dir recursively
				ConfigUtil.validateContentDir(baseDir);
			}
			catch (Exception e)
			{
				ConfigUtil.copyDir(contentImportPath, baseDir, true);
				ConfigUtil.validateContentDir(baseDir);
			}			
		}
		catch (Exception e)
		{
			logger.debug(e.getLocalizedMessage());
			logger.log(Level.SEVERE, AdminLogCode.IMPORT_CONTENT_FAILED);
			throw new PortalException(AdminLogCode.IMPORT_CONTENT_FAILED.message());
		}
		
		// remove the leftover path from the imported content directory
		if(baseDir==null || baseDir.isEmpty()) return;
		
		String cleanupPath = baseDir+File.separator+STRINGS[71]+File.separator+STRINGS[74];
		
		File  cleanupFile = new File(cleanupPath);		
		if(!cleanupFile.exists()) return;
		
		logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, STRINGS[69]);
		if(!FileUtil.deleteDir(cleanupPath)) logger.log(Level.WARNING, CommonLogCode.NO_CODE, STRINGS[70]);
		else logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, STRINGS[73]);							   
	}
	catch(Exception e)
	{
		throw e;
	}		
}

/**
 * Creates the staging subfolder under baseDir if it is missing, validates it through ConfigUtil
 * and returns its path. Any failure is rethrown as a PortalException that carries only the message
 * text.
 */
@Override
public String getDBStagingDir() throws Exception
{
	try
	{
		if(baseDir==null || baseDir.isEmpty())
			throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(STRINGS[59]).message());
		
		String stagingDir = baseDir+File.separator+STRINGS[60];
		if(!new File(stagingDir).exists())
			new File(stagingDir).mkdir();
		ConfigUtil.validateDir(STRINGS[61], stagingDir);
		return stagingDir;
	}
	catch(Exception e)
	{
		throw new PortalException(e.getLocalizedMessage());
	}
}

@Override
public String getContent(String path) throws Exception
{
	try
	{
		// Returns null in three cases: the resolved path leaves the content subfolder, the file
		// does not exist, or reading fails.
		String contentPath = baseDir+File.separator+STRINGS[133]+File.separator+path;
		if(!isWithinDir(new File(baseDir+File.separator+STRINGS[133]), new File(contentPath)))
			return null;
		if(!new File(contentPath).exists())
			return null;
		return FileUtil.readFileAsString(contentPath);
	}
	catch(Exception e)
	{
		logger.log(Level.DEBUG, CommonLogCode.NO_CODE, e.getLocalizedMessage());
		return null;
	}
}

/**
 * Canonical paths resolve "." and ".." and symbolic links before comparison. Path.startsWith
 * compares whole name elements, so "/base/content2" is not within "/base/content" although the
 * strings share a prefix.
 */
private static boolean isWithinDir(File dir, File file) throws IOException
{
	Path dirPath = dir.getCanonicalFile().toPath();
	Path filePath = file.getCanonicalFile().toPath();
	return filePath.startsWith(dirPath);
}

@Override
public String backupContentStore(String contentBackupLocation, String srcContentStoreJson) throws Exception
{
	// A backup directory that already exists and has entries is kept as it is, and the copy is
	// skipped. The backup location is returned whether or not a copy was made.
	String backupDir = contentBackupLocation+File.separator+STRINGS[12];
	// an existing non-empty backup is kept as it is
	if(new File(backupDir).exists() && new File(backupDir).list().length != 0)
		return contentBackupLocation;
	ConfigUtil.copyDir(baseDir, backupDir, true);
	return contentBackupLocation;
}

}
