package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Cache manager of the Portal gateway. Re-initializes the gateway components or clears the memory cache on request.
 * 
 *
*/
public class PortalCacheManager implements GWCacheManager {
	
	private static final String strings[];
	
	static {
		stringOne = decode("");
		stringTwo = decode("");
		stringThree = decode("");
		stringFour = decode("");
		stringFive = decode("");
		stringSix = decode("");
		strings = new String[11];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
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
					c ^= 0x4f;
					break;
	
				case 1:
					c ^= 0x28;
					break;
	
				case 2:
					c ^= 0x5d;
					break;
	
				case 3:
					c ^= 0x2c;
					break;
	
				default:
					c ^= 0x62;
					break;
			}
			chars[i] = (char) c;
		}
		return new String(chars).intern();
	}
	private static final String stringOne;
	private static final String stringTwo;
	private static final String stringThree;
	private static final String stringFour;
	private static final String stringFive;
	private static final String stringSix;
	/**
	 * Gateway info for the current GW instance.
	 */
	protected GWInfo gwInfo;
	/**
	 * Gateway account information.
	 */
	public GWAccounts accounts;
	/**
	 * Gateway environmental information.
	 */
	protected GWEnvironment environment;
	/**
	 * Gateway content.
	 */
	protected GWContent content;
	/**
	 * Handler that handles all trust domain related tasks
	 */
	protected GWTrustManager trustManager;
	
	/** SecurityRequestHandler for the Portal gateway implementation.
	 *
	 */
	protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
	
	/** IdentityStoreProvider of the gateway.
	 *
	 */
	protected GWIdentityStoreProviderImpl identityStoreProvider;
	
	/**
	 * Memory cache implementation.
	 */
	protected MemoryCache cache;

	/**
	 * Clear cache. Re-initializes the gateway components or clears the memory cache, depending on the
	 * selection passed in the request.
	 * @param request Http request.
	 * @param response Http response.
	 * @param gwRequest The parsed gateway request as a GWRequest object.
	 */
	@Override
	public void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest) {
		try {
			
			String gwRequestFormat = gwRequest.getFormat();

			//Throws an exception if format is not json
			GWMacros.throwInvalidFormatHE(gwRequestFormat, new GWFormat [] { GWFormat.json});
			
				String paramValue = GWUtil.getParamIgnoreCase(strings[8], request);
				
				try {
					if (GWUtil.isEmpty(paramValue)) {
						JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[4]), request, response);
						return;
					}
				} catch (Exception exp) {
					throw exp;
				}
				//Parameter present, continue to perform the action
				
				JSONObject jsonParam = new JSONObject(paramValue);

				String selection = jsonParam.getJSONObject(strings[9]).getString(strings[5]);
			
				if (!GWUtil.isEmpty(selection)){
					if (selection.equalsIgnoreCase(strings[7])) {
						environment.init();
						
						//Re-init GW info.
						gwInfo.init();
						
						//Re-init accounts.
						accounts.setPortalHostname(environment.getHostname());
						
						//Re-init content.
						content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
						content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
						
						trustManager.init();
						JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
						return;
					}else if (selection.equalsIgnoreCase(strings[3])) {
						boolean directoryDisabled = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig()
								.getProperties().optBoolean(strings[0], false);
						
						environment.init();
						environment.setServiceDirectoryDisabled(directoryDisabled);
						
						securityRequestHandler.init();
						
						trustManager.init();
						identityStoreProvider.init();
						JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
						return;
					}else if(selection.equalsIgnoreCase(strings[1])){
						identityStoreProvider.init();
						securityRequestHandler.init();
						JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
						return;
					} else if(selection.equalsIgnoreCase(strings[10]) || selection.equalsIgnoreCase(strings[2])){
						if (cache != null) {
							cache.clear();
						}
						JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
						return;
					}
				}
				
		}catch(Exception exp){
			PortalLogger.debug(exp);
			PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { exp.getLocalizedMessage() }));
			
			try {
				JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[6]), request, response);
			} catch (IOException e) {
				PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { e.getLocalizedMessage() }));
			} catch (ServletException e) {
				PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { e.getLocalizedMessage() }));
			}
		}
		
	}
	/**
	 * @return the gwInfo
	 */
	public GWInfo getGwInfo() {
		return gwInfo;
	}
	/**
	 * @param gwInfo the gwInfo to set
	 */
	public void setGwInfo(GWInfo gwInfo) {
		this.gwInfo = gwInfo;
	}
	/**
	 * @return the accounts
	 */
	public GWAccounts getAccounts() {
		return accounts;
	}
	/**
	 * @param accounts the accounts to set
	 */
	public void setAccounts(GWAccounts accounts) {
		this.accounts = accounts;
	}
	/**
	 * @return the environment
	 */
	public GWEnvironment getEnvironment() {
		return environment;
	}
	/**
	 * @param environment the environment to set
	 */
	public void setEnvironment(GWEnvironment environment) {
		this.environment = environment;
	}
	/**
	 * @return the content
	 */
	public GWContent getContent() {
		return content;
	}
	/**
	 * @param content the content to set
	 */
	public void setContent(GWContent content) {
		this.content = content;
	}
	/**
	 * @return the trustManager
	 */
	public GWTrustManager getTrustManager() {
		return trustManager;
	}
	/**
	 * @param trustManager the trustManager to set
	 */
	public void setTrustManager(GWTrustManager trustManager) {
		this.trustManager = trustManager;
	}
	/**
	 * @return the securityRequestHandler
	 */
	public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler() {
		return securityRequestHandler;
	}
	/**
	 * @param securityRequestHandler the securityRequestHandler to set
	 */
	public void setSecurityRequestHandler(
			GWSecurityRequestHandlerPortalImpl securityRequestHandler) {
		this.securityRequestHandler = securityRequestHandler;
	}
	/**
	 * @return the identityStoreProvider
	 */
	public GWIdentityStoreProviderImpl getIdentityStoreProvider() {
		return identityStoreProvider;
	}
	/**
	 * @param identityStoreProvider the identityStoreProvider to set
	 */
	public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider) {
		this.identityStoreProvider = identityStoreProvider;
	}
	
	public void setCache(MemoryCache cache) {
		this.cache = cache;
	}

}
