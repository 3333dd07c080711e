/*
 * Records this machine's local IP address in a properties file under the etc directory each time
 * the agent is about to start, and publishes the same value through IPUtil.fqlocalhost. Other
 * properties already in the file are read first, so only the one key is replaced. The other
 * lifecycle callbacks are empty, and beforeStart wraps any failure in a NodeAgentException.
 */
package com.esri.arcgis.portal.observers;

import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

public class HostnameObserver implements NodeAgentObserver {

	/**
	 * Filled once at class load; writeLocalHostname uses index 0 as the file name, 1 as the
	 * property key and 2 as the stored header comment.
	 */
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	// XOR-decodes a hidden string literal
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with one of five keys picked by its index modulo 5, so the
			// key cycle repeats every five characters.
			switch (i % 5) {
			case 0:
				key = 29;
				break;
			case 1:
				key = 98;
				break;
			case 2:
				key = 7;
				break;
			case 3:
				key = 115;
				break;
			default:
				key = 34;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public String getName() {
		// The observer's name is its simple class name.
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void load(Map<String, String> config, NodeAgentContext context) throws NodeAgentException {
	}

	@Override
	public void install(String[] args) throws NodeAgentException {
	}

	@Override
	public boolean beforeStart() throws NodeAgentException {
		try {
			writeLocalHostname();
			return true;
		} catch (Exception ex) {
			throw new NodeAgentException(ex);
		}
	}

	@Override
	public void afterStart() throws NodeAgentException {
	}

	@Override
	public void beforeStop() throws NodeAgentException {
	}

	@Override
	public void afterStop() throws NodeAgentException {
	}

	@Override
	public void uninstall(String[] args) throws NodeAgentException {
	}

	@Override
	public void upgrade() throws NodeAgentException {
	}
	
	private void writeLocalHostname() throws InterruptedException, Exception, FileNotFoundException {
		String filePathString = PathLocator.getEtcDir(false) + File.separator + strings[0];
		File fileInformation = new File(filePathString);
		Properties properties = new Properties();
		// A missing file leaves the properties empty, and a read failure is swallowed, so the file
		// is rewritten with just the new key.
		if(fileInformation.exists()) {
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(fileInformation);
				properties.load(inputStream);
			} catch (Exception ex) {
				// an unreadable file is ignored and overwritten below
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		}

		String hostName = IPUtil.getLocalIP();
		properties.setProperty(strings[1], hostName);
		// Opening the stream truncates the file, so earlier content survives only through the
		// properties loaded above.
		FileOutputStream fw = new FileOutputStream(filePathString);

		try {
			properties.store(fw, strings[2]);
		} finally {
			if (fw != null) {
				fw.close();
			}
		}

		// Set only after the store succeeds; if writing throws, the field keeps its old value.
		IPUtil.fqlocalhost = hostName;
	}

}
