package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.util.Args;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Java wrapper that makes calls to native code with access to various
 * functions to query current Active Directory domain and forest.
 *
 * It loads the native library for portal admin or server admin.
 */
public class DCUtil {

	public static final String DEFAULT_NAMING_CONTEXT        = "";
	public static final String SERVER                        = "";
	public static final String PORTAL                        = "";
	public static final String AGSSERVER                     = "";
	public static final String AGSPORTAL                     = "";
	private static Logger logger;

	/**
	 * Loads the native library for the default (server) mode
	 */
	public static void initialize() {
		DCUtil.initialize(null);
	}

	/**
	 * Loads the native library based on the mode passed in.
	 * @param appName mode to choose the library to be loaded
	 */
	public static void initialize(String appName) {
		try {
			String libLoc = null;

			String VER = StringUtil.normalize(System.getProperty(strings[23]), StringUtil.NormalizationType.LOWER);
			if (!VER.contains(strings[18]))
				return;

			if (appName != null && !appName.equalsIgnoreCase(strings[15])) {
				if (appName.equalsIgnoreCase(strings[22]))
					libLoc = getArcGISPortalHomeDir() + strings[13] + File.separator + strings[20] + File.separator + strings[16]; 
			}
			else {
				libLoc = getArcGISServerHomeDir() + strings[19] + File.separator + strings[21];

			}

			System.out.println(strings[17] + libLoc);
			System.load(libLoc);
		} catch (Throwable ex) {
			if (ex.getMessage() == null || !ex.getMessage().contains(strings[14]))
				throw new RuntimeException(AgsadminLogCode.DC_LIB_LOAD_ERROR.message(), ex);
		}
	}

	/**
	 * returns the Address of the first Domain Controller that can be found
	 * @return the Address of the first Domain Controller.
	 */
	private static native String getAddressOfDomain(String domainName);

	/**
	 * returns the Name of the first Domain Controller that can be found
	 * @return the Name of the first Domain Controller.
	 */
	public static native String getDCName();

	/**
	 * returns the IP of the first Domain Controller that can be found
	 * @return the IP of the first Domain Controller.
	 */
	public static native String getDNAddress();

	/**
	 * returns the Site of the first Domain Controller that can be found
	 * @return the Site of the first Domain Controller.
	 */
	public static native String getDCSiteName();

	/**
	 * returns the forest name of the first Domain Controller that can be found
	 * @return the forest name of the first Domain Controller.
	 */
	public static native String getDCForestName();

	/**
	 * Fills in an instance of {@link DCInfo} with the Domain Controller info the the current computer domain
	 * @return {@link DCInfo} instance.
	 * @throws Exception
	 */
	public static DCInfo getDCInfo() throws Exception {
		DCInfo dc = new DCInfo();
		dc.name = getDCName();
		dc.address = getDNAddress().replace("", "");

		dc.siteName = getDCSiteName();
		dc.forestName = getDCForestName();
		dc.ldapURL = getDCLdapURL(dc.address);

		return dc;
	}


	/**
	 * returns the Address of the first Domain Controller of the given domain that can be found
	 * @return the Address of the first Domain Controller.
	 * @throws Exception
	 */
	public static String getDomainControllerAddress(String domainName) throws Exception {
		String adAddr = getAddressOfDomain(domainName);
		if (adAddr == null || adAddr.isEmpty())
			return null;
		if (adAddr.startsWith(""))
			return adAddr.substring(2);
		return adAddr;
	}

	/**
	 * returns the LDAP URL of the first available Domain Controller of the current computer domain that can be found from
	 * the list of supplied IPs
	 * @return LDAP URL of the first Domain Controller.
	 * @throws Exception
	 */
	public static String getDCLdapURL(List<String> dcIPList) throws Exception {
		Args.checkForNull(dcIPList);

		String url = null;
		Exception exc = null;
		for (String ip : dcIPList) {
			
			try {
				url = getDCLdapURL(ip.trim());
				if (url != null)
					break;
			} catch (Exception ex) {
				exc = ex;
			}
		}
		
		if (url != null)
			return url;
		if (exc != null)
			throw exc;
		return null;
	}

	/**
	 * returns the LDAP URL of the Domain Controller at the given address
	 * @param dcIP IP of the DC
	 * @return LDAP URL of the Domain Controller.
	 * @throws Exception
	 */
	public static String getDCLdapURL(String dcIP) throws Exception {

		if (dcIP == null)
			throw new NullPointerException(strings[2]);

		String urlPrefix = strings[0];
		String url = urlPrefix + dcIP;

		final Hashtable<String, Object> env = new Hashtable<>();
		env.put(strings[4], strings[3]);
		env.put(strings[1], url);
		env.put(strings[5], strings[8]);

		if (ActiveDirectoryIdentityStore.getFailedIPsExpiringCache().contains(ActiveDirectoryIdentityStore.getFailedIPsExpiringCacheKey(url))) {
			Exception excp = (Exception) ActiveDirectoryIdentityStore.getFailedIPsExpiringCache().get(ActiveDirectoryIdentityStore.getFailedIPsExpiringCacheKey(url));
			throw excp;
		}

		DirContext ctx = null;
		NamingEnumeration<SearchResult> result = null;
		try {
			ctx = ActiveDirectoryIdentityStore.getLdapContextWithTimeout(new Callable<LdapContext>() {
				@Override
				public LdapContext call() throws Exception { return new InitialLdapContext(env, null); }
			}, Long.parseLong(ActiveDirectoryIdentityStore.adLdapConnectionTimeoutInMillis));

			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
			result = ctx.search("", strings[9], searchControls);

			if (result.hasMoreElements()) {
				SearchResult namingContextRes = result.next();
				Attributes attributes = namingContextRes.getAttributes();

				if (attributes == null)
					throw new Exception(AgsadminLogCode.DC_LOOKUP_FAILED.message());

				Attribute attr = attributes.get(strings[6]);
				if (attr == null)
					throw new Exception(AgsadminLogCode.DC_ATTR_LOOKUP_FAIL.params(strings[7]).message());

				String baseDN = (String) attr.get(0);
				result.close();

				return url + "" + baseDN;
			}
		} catch (Exception e) {
			if (logger != null)
				logger.debug(e);		// only debug level here, another address may still succeed
			if (e.getCause() instanceof CommunicationException) {
				ActiveDirectoryIdentityStore.getFailedIPsExpiringCache().put(ActiveDirectoryIdentityStore.getFailedIPsExpiringCacheKey(url), e);
				if (logger != null)
					logger.log(Level.WARNING, AgsadminLogCode.AD_LDAP_BAD_IP_DURING_CONNECT.params(ActiveDirectoryIdentityStore.getFailedIPsExpiringCacheKey(url), ExceptionUtils.getRootCauseMessage(e), ActiveDirectoryIdentityStore.getFailedIPsExpiringCache().keySet()));
			}
			throw e;
		} finally {
			try {
				if (result != null)
					result.close();
				if (ctx != null)
					ctx.close();
			} catch (NamingException e) {
			}
		}

		return null;
	}

	public static String getArcGISPortalHomeDir() throws Exception {
		String homeDir = null;

		//check JVM param
		if (System.getProperty(strings[24]) != null)
			homeDir = System.getProperty(strings[25]);

		//check env variable
		if (homeDir == null) {
			Map<String, String> environ = System.getenv();
			for (String envName : environ.keySet()) {

				if (envName.equalsIgnoreCase(strings[26]))
					homeDir = environ.get(envName);
			}
		}

		if (homeDir != null && !homeDir.endsWith(File.separator))
			homeDir = homeDir + File.separator;

		return homeDir;
	}

	public static String getArcGISServerHomeDir() throws Exception {
		String homeDir = null;

		//check JVM param
		if (System.getProperty(strings[10]) != null)
			homeDir = System.getProperty(strings[11]);

		//check env variable
		if (homeDir == null) {
			Map<String, String> environ = System.getenv();
			for (String envName : environ.keySet()) {

				if (envName.equalsIgnoreCase(strings[12]))
					homeDir = environ.get(envName);
			}
		}

		if (homeDir != null && !homeDir.endsWith(File.separator))
			homeDir = homeDir + File.separator;

		return homeDir;
	}

	public static void main(String[] args) throws Exception {
		DCInfo dci = getDCInfo();
		System.out.println(dci.name);
		System.out.println(dci.address);
		System.out.println(dci.forestName);
		System.out.println(dci.siteName);
	}

	private static final String[] strings;

	static {
		String[] t = new String[27];
		t[0] = "";
		t[1] = "";
		t[2] = "";
		t[3] = "";
		t[4] = "";
		t[5] = "";
		t[6] = "";
		t[7] = "";
		t[8] = "";
		t[9] = "";
		t[10] = "";
		t[11] = "";
		t[12] = "";
		t[13] = "";
		t[14] = "";
		t[15] = "";
		t[16] = "";
		t[17] = "";
		t[18] = "";
		t[19] = "";
		t[20] = "";
		t[21] = "";
		t[22] = "";
		t[23] = "";
		t[24] = "";
		t[25] = "";
		t[26] = "";

		// each entry is decoded by XOR with a repeating five-character key
		for (int i = 0; i < t.length; i++) {
			char[] chars = t[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				switch (j % 5) {
				case 0:
					chars[j] ^= 0x24;
					break;
				case 1:
					chars[j] ^= 0x68;
					break;
				case 2:
					chars[j] ^= 0x1a;
					break;
				case 3:
					chars[j] ^= 0x74;
					break;
				default:
					chars[j] ^= 0x4f;
				}
			}
			t[i] = new String(chars).intern();
		}

		strings = t;
		logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
	}
}
