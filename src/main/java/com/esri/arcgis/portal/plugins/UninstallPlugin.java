/*
 * Node agent plug-in whose only working lifecycle step is uninstall; load must run first, because
 * it stores the context's logger that every later step writes to. On uninstall, the presence of
 * PathFinder's upgrade file picks between an upgrade and a full uninstall, which differ only in
 * what they log before calling deleteRuntimeFiles. That method deletes the files matched by
 * SuffixFileFilter under an agent directory inside the runtime directory, then the entries listed
 * in a manifest resource, resolved against the portal home directory. Errors during deletion are
 * logged at debug level and not rethrown. Message text, paths and the plug-in name come from a
 * static string table built when the class loads.
 */
package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentLogCode;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

/**
 * Node agent plug-in that removes leftover runtime files when the node agent
 * is uninstalled or upgraded.
 */
public class UninstallPlugin implements NodeAgentPlugin {

	/**
	 * Set only by load; the uninstall paths dereference it, so calling uninstall before load
	 * throws a NullPointerException.
	 */
	private Logger logger;
	
	/**
	 * Indexed by position; indexes 0 through 10 are used below, one for each of the eleven table
	 * entries.
	 */
	private static final String strings[];
	static {
		// decode the XOR-encoded string table
		String encoded[] = { "", "", "", "", "", "", "", "", "", "", "" };
		String decoded[] = new String[encoded.length];
		for (int k = 0; k < encoded.length; k++) {
			char chars[] = encoded[k].toCharArray();
			// Each character is XORed with one of five key characters chosen by its position mod
			// 5, so position 7 uses the key for case 2.
			for (int l = 0; l < chars.length; l++) {
				char c;
				switch (l % 5) {
				case 0:
					c = 'w';
					break;
				case 1:
					c = '8';
					break;
				case 2:
					c = 'S';
					break;
				case 3:
					c = '<';
					break;
				default:
					c = '\016';
					break;
				}
				chars[l] = (char) (chars[l] ^ c);
			}
			decoded[k] = (new String(chars)).intern();
		}
		strings = decoded;
	}

	public UninstallPlugin() {
		super();
	}

	public void install() throws NodeAgentException {
	}

	/**
	 * The properties map is ignored; only the logger is kept.
	 */
	public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException {
		this.logger = context.getLogger();
		return;
	}

	public void pausePlugin(String pluginName) throws NodeAgentException {
	}

	public void resumePlugin(String pluginName) throws NodeAgentException {
	}

	public void start() throws NodeAgentException {
	}

	public void stop() throws NodeAgentException {
	}

	/**
	 * Paired with getPeriodicInterval returning 0, since the plug-in does no periodic work.
	 */
	public boolean isPeriodicTask() {
		return false;
	}

	public void uninstall() throws NodeAgentException {
		File upgradeFile = PathFinder.getUpgradeFile();
		// if upgrade, perform uninstall of runtime files 
		if (upgradeFile.exists())
			uninstallForUpgrade();
		else
			uninstallNodeAgent();
	}

	/**
	 * uninstall required when node agent runtime is uninstalled
	 */
	private void uninstallNodeAgent() {
		// Only the full uninstall also writes to standard output.
		System.out.println(strings[5]);
		this.logger.log(Level.INFO, NodeAgentLogCode.UNINSTALLING_NODE_AGENT, new String[0]);
		deleteRuntimeFiles();
	}

	/**
	 * uninstall required when node agent runtime is being upgraded
	 */
	private void uninstallForUpgrade() {
		this.logger.log(Level.INFO, NodeAgentLogCode.PERFORMING_UNINSTALL_FOR_UPGRADE, new String[0]);
		deleteRuntimeFiles();
	}

	/**
	 * delete the filtered files in the agent directory under the runtime directory,
	 * then the files and directories listed in the manifest resource
	 */
	private void deleteRuntimeFiles() {
		try {
			// The trailing separator lets table entries 8 and 9 be appended to form the agent
			// directory path.
			String runtimeDir = PathFinder.getRuntimeDir() + File.separator;
			String agentRoot = runtimeDir + strings[8] + File.separator + strings[9]; 
			File agentJarsDir = new File(agentRoot);
			// Each file that findFiles returns for the suffix filter is deleted by absolute path
			// before the manifest is read.
			Iterator filterAgentFiles = (FileUtil.findFiles(agentJarsDir, new SuffixFileFilter(this))).iterator();
			while (filterAgentFiles.hasNext()) {
				File file = (File)filterAgentFiles.next();
				deleteFile(file.getAbsolutePath());
			}
			
			String manifestFile = this.strings[7];
			processListFile(manifestFile);
		} catch (Exception error) {
			this.logger.debug(error.getLocalizedMessage());
		}
	}

	/**
	 * process the manifest file list of files and directories to be deleted
	 * @param manifestFile pathname of manifest file containing list to be deleted
	 * @throws Exception if error
	 */
	private void processListFile(String manifestFile) throws Exception {
		// A null stream means no manifest resource was found, and then no listed entries are
		// deleted.
		InputStream listIn = FileUtil.getFileResourceAsStream(getClass(), manifestFile);
		if (listIn != null) {
			try {
				// Entries are appended to this path with no separator added, so they must be
				// relative and fit its form.
				String portalDir = PathFinder.getPortalHomeDir();
				BufferedReader fileReader = new BufferedReader(new InputStreamReader(listIn));
				String line;
				// InputStreamReader without a charset decodes with the platform default.
				while (null != (line = fileReader.readLine())) {
					if (line.startsWith(""))
						continue;
					try {
						if (line.equals("")) {
							continue;
						}
					} catch (Exception exception) {
						throw exception;
					}
					
					if (line.contains("")) {
						int firstIndex = line.indexOf("");
						int lastIndex = line.lastIndexOf("");
						try {
							// An entry with the marker more than once is logged with the manifest
							// name and skipped.
							if (firstIndex < lastIndex) {
								this.logger.debug(strings[3] + manifestFile + strings[2] + line);
								continue;
							}
						} catch (Exception e) {
							throw e;
						}
						
						try {
							if (line.lastIndexOf("") != firstIndex) {
								this.logger.debug(strings[1] + manifestFile + strings[4] + line);
								continue;
							}
						} catch (Exception e) {
							throw e;
						}
						
						// If the last marker is at index 4, characters 0 to 4 become the directory
						// prefix and the filter starts at index 5.
						String dirPrefix = "";
						// With the marker at index 0 the prefix stays empty, so the search runs in
						// the portal home directory itself.
						if (lastIndex > 0)
							dirPrefix = line.substring(0, lastIndex + 1);
						String filter = line.substring(lastIndex + 1);
						String filePath = portalDir + dirPrefix;
						File dirName = new File(filePath);
						Iterator filterIter = (FileUtil.findFiles(dirName, filter)).iterator();
						while (filterIter.hasNext()) {
							File file = (File)filterIter.next();
							deleteFile(file.getAbsolutePath());
						}
						
						continue;
					}
					
					// Plain entries that do not exist are skipped, directories go to
					// deleteDirectory and anything else goes to deleteFile.
					String fullPath = portalDir + line;
					File file = new File(fullPath);
					try {
						if (!file.exists()) {
							continue;
						}
					} catch (Exception e) {
						throw e;
					}
					
					try {
						if (file.isDirectory()) {
							deleteDirectory(file.getAbsolutePath());
							continue;
						}
					} catch (Exception e) {
						throw e;
					}
					deleteFile(file.getAbsolutePath());
				}
				// The reader is closed only when the loop finishes; the finally block closes the
				// underlying stream in every case.
				fileReader.close();
			} finally {
				listIn.close();
			}
		}
	}

	/**
	 * deletes a directory
	 * @param dirPath pathname of directory to delete
	 */
	private void deleteDirectory(String dirPath) {
		try {
			FileUtil.deleteDir(dirPath);
		} catch (Exception error) {
			// The failure is logged with the path but not rethrown, so the remaining manifest
			// entries are still processed.
			this.logger.debug(strings[10] + dirPath);
		}
	}

	/**
	 * deletes a file
	 * @param filePath pathname of file to delete
	 */
	private void deleteFile(String filePath) {
		try {
			File file = new File(filePath);
			try {
				// The boolean result of delete is ignored, so a file that is not deleted goes
				// unlogged; only thrown exceptions such as SecurityException reach the debug log.
				if (file.exists())
					file.delete();
			} catch (Exception exception) {
				throw exception;
			}
		} catch (Exception error) {
			this.logger.debug(strings[0] + filePath);
		}
	}

	public String getName() {
		// The plug-in name is table entry 6.
		return this.strings[6];
	}

	public long getPeriodicInterval() {
		return 0L;
	}

	public static void main(String[] args) {
	}

}
