/*
 * Rewrites each incoming HTTP request so that its URL, URI, context path, host and port describe
 * an externally visible base address rather than the local socket, then may redirect and finally
 * passes the wrapped request down the chain. init reads a configured gateway URL from system
 * properties once. doFilter builds a PortalRequestWrapper, whose constructor computes every
 * overridden value from that gateway URL or from request headers via resolveRequestBase and
 * extractPath. The static wrapperFlowCounter is read at each of those steps, and a nonzero value
 * switches several branches. After every request, redirected or failed, the user name in
 * UserContext is cleared.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class AdminFilter.
 */
public class AdminFilter implements Filter {
	
	/**
	 * Set only by init, and only when the site is initialized; while null, every wrapper derives
	 * its base from the request headers.
	 */
	private String gatewayUrl=null;
	
	/**
	 * The Class PortalRequestWrapper.
	 * This class creates a wrapper around the original request
	 * and allows us to modify few properties in the request like
	 * baseUrl, requestUrl, requestUri and contextPath
	 */
	public class PortalRequestWrapper extends HttpServletRequestWrapper {
		
		/** Decoded string kept alongside the lookup table; not referenced. */
		private static final String SPARE_STRING;
		
		/** Decoded strings used by this wrapper. */
		private static final String[] strings;
		
		static {
			final String[] encodedStrings = {
					"", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", ""};
			SPARE_STRING = decodeEntry(encodedStrings[0]);
			// Entry 0 is decoded separately, so strings[k] comes from encodedStrings[k + 1]; with
			// 38 encoded entries the table holds 37, indexed 0 to 36.
			strings = new String[encodedStrings.length - 1];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = decodeEntry(encodedStrings[i + 1]);
			}
		}
		
		/** The base url. */
		String baseUrl=null;
		
		/** The request url. */
		String requestUrl=null;
		
		/** The request uri. */
		String requestUri=null;
		
		/** The gateway path. */
		String gatewayPath=null;
		
		/** The prefix. */
		String prefix=null;
		
		/** The context path. */
		String contextPath=null;		
		
		/** The decoded path. */
		String decodedPath = null;
				
		/** The server port. */
		int serverPort = 80;
		
		/** The host. */
		String host=null;
		
		/** The gateway url. */
		String gatewayUrl = null;
		
		/**
		 * Instantiates a new portal request wrapper.
		 * Process the passed request and forward all the 
		 * property requests to the actual request object.
		 * The updates to baseUrl, requestUrl, requestUri 
		 * and contextPath will be served by this class
		 * @param request the request
		 * @param configuredGatewayUrl the configured gateway url
		 */
		public PortalRequestWrapper(final HttpServletRequest request, final String configuredGatewayUrl) {
			// All overridden values are computed once here; the getters below only return these
			// fields, so changes to the wrapped request after construction are not seen.
			super(request);
			// Snapshot of the shared static flag; reading it once keeps this constructor
			// consistent even if another thread changes the counter meanwhile.
			final int flag = AdminFilter.wrapperFlowCounter;
			gatewayUrl = configuredGatewayUrl;
			if(gatewayUrl != null && !gatewayUrl.isEmpty()){
				final int ind = gatewayUrl.indexOf(strings[1]);
				// When the marker is found past position 0, the base keeps the request's own
				// scheme and the gateway text after the three characters starting at the match.
				if(ind > 0){
					baseUrl = request.getScheme() + strings[2] + gatewayUrl.substring(ind + 3);
					if(flag != 0) {
						SiteManager.filterFlowCounter = SiteManager.filterFlowCounter + 1;
						baseUrl = gatewayUrl;
					}
				}else{
					baseUrl = gatewayUrl;
				}
				// A nonzero flag overrides whatever the gateway branch produced, so the base then
				// comes from the request exactly as in the no-gateway case.
				if(flag != 0) {
					baseUrl = resolveRequestBase(request);
				}

			}else {
					baseUrl = resolveRequestBase(request);
	
			}
			
			// Besides returning the first path segment, extractPath sets host and serverPort as
			// side effects, so it must run before any getter is used.
			gatewayPath = extractPath(baseUrl); 
			// extractPath returns null when the separator or the slash after the host is missing;
			// an empty path then leads to the empty context path below.
			if(gatewayPath == null){
				gatewayPath = "";
			}
			prefix=baseUrl+""+strings[0];
			try {
				// Pattern.quote makes the context path match literally, and replaceFirst removes
				// its first occurrence anywhere in the decoded URI; for URI /ctx/admin/x and
				// context /ctx this gives /admin/x.
				decodedPath= URLDecoder.decode(request.getRequestURI(), strings[3]).replaceFirst(Pattern.quote(request.getContextPath()), "");
			} catch (UnsupportedEncodingException e) {
				// The charset name is a fixed table entry, so the checked exception is rethrown
				// unchecked rather than declared.
				throw new RuntimeException(e);
			}
			requestUrl= prefix+decodedPath;
			
			if(requestUrl.lastIndexOf("")==(requestUrl.length()-1)){
				requestUrl= requestUrl.substring(0, requestUrl.lastIndexOf(""));
			}
			// With no gateway path the context path stays empty unless the flag is nonzero.
			if(gatewayPath == null || gatewayPath.isEmpty()){
				contextPath="";
				if(flag != 0) {
					contextPath=""+gatewayPath+""+strings[4];
				}
			}else{
				contextPath=""+gatewayPath+""+strings[4];
			}
			
			// Built from the same contextPath that getContextPath returns, so URI and context path
			// stay consistent for code further down the chain.
			requestUri = contextPath+decodedPath;
		}
		
		/**
		 * Gets the request uri.
		 *
		 * @return the request uri
		 */
		public String getRequestURI(){
			return requestUri; 
		}
		
		@Override
		public String getServerName(){
			// Null when extractPath returned before reaching the host assignment.
			return host;
		}
		
		@Override
		public String getContextPath(){
			return contextPath;
		}
		
		@Override
		public StringBuffer getRequestURL(){
			return new StringBuffer(requestUrl);
		}
		
		@Override
		public int getServerPort(){
			// Stays 80 when extractPath returned early.
			return serverPort;
		}
		
		/**
		 * Returns the resolved server host, not the client address that the wrapped request would
		 * report.
		 */
		public String getRemoteHost(){
			return host;
		}
		
		/**
		 * Extract path from the url after the domain name
		 * @param url
		 * @return
		 */
		private String extractPath(final String url) {
			final int flag = AdminFilter.wrapperFlowCounter;
		    //find the host and path in the given URL
		    int separatorIndex = url.indexOf(strings[36]);
		    if (separatorIndex == -1) {
		        return null;
		    }

		    //get the index of the first '/' after the separator
		    int hostStartIndex = separatorIndex+2;
		    int hostEndIndex = url.indexOf('/',hostStartIndex);
		    if (hostEndIndex == -1) {
		        return null;
		    }

		    String hostAndPortStr = url.substring(hostStartIndex,hostEndIndex);
		    final boolean hasPort = hostAndPortStr.contains("");
		    if(hasPort){
		    	final String[] hostPortArray = hostAndPortStr.split("");
		    	host=hostPortArray[0];
		    	serverPort=Integer.parseInt(hostPortArray[1]);
		    }
		    // When there is no port, or the flag is nonzero, the whole host-and-port text becomes
		    // the host and the port is inferred: 443 only for URLs with the strings[35] prefix
		    // while the flag is zero, otherwise 80.
		    if(!hasPort || flag != 0){
		    	host = hostAndPortStr;
		    	if(url.startsWith(strings[35]) && flag == 0){
		    		serverPort=443;
		    	}else{
		    		serverPort=80;
		    	}
		    }		   
		    // Returns only the first path segment after the host: for a path of /portal/home it
		    // returns portal, and for /portal it reads to the end of the URL.
		    return url.substring(hostEndIndex+1,url.indexOf('/',hostEndIndex+1)==-1 ? url.length() : url.indexOf('/',hostEndIndex+1));
		}
		
		/**
		 * Resolve request base.
		 *
		 * @param request the request
		 * @return the string
		 */
		private String resolveRequestBase(final HttpServletRequest request) {
			// Builds the base from several request headers in turn; each later step can replace or
			// edit what an earlier one produced, and an empty result falls through to the local
			// request URL.
			final int flag = AdminFilter.wrapperFlowCounter;
			String resolvedBaseUrl = "";
			boolean hasHostHeader = request.getHeader(strings[15]) != null ? true : false;
			boolean hasBaseUrlHeader = request.getHeader(strings[6]) != null ? true : false;					
			if(hasHostHeader){
				String headerValue = request.getHeader(strings[22]);
				final boolean hasHeaderValue = headerValue != null && headerValue.length() > 0;
				if(hasHeaderValue){
					if(headerValue.indexOf("") > 0){
						headerValue = headerValue.split("")[0].trim();
					}
					//Replace the host and server name in the request URL with the header value
					String serverName = request.getServerName();
					// The server name and port are placed into a regular expression that matches
					// the authority part of the request URL, which is then replaced by the header
					// value.
					resolvedBaseUrl = request.getRequestURL().toString().replaceFirst(strings[26] + serverName + strings[27] + serverName + "" + request.getServerPort() + strings[14], strings[24] + headerValue + "");
					//Correct the context paths
					int beginIndex = resolvedBaseUrl.indexOf('/', resolvedBaseUrl.indexOf(strings[30]) + 2);
					int endIndex = StringUtil.normalize(resolvedBaseUrl, StringUtil.NormalizationType.LOWER).indexOf(strings[20], beginIndex + 1);
					if(endIndex > 0){
						resolvedBaseUrl = resolvedBaseUrl.substring(0, endIndex);
						String gateway,gatewayUrl;
						final String configuredGatewayUrl = AdminFilter.this.getGatewayUrl();
						// Each of two prefixes is stripped by a fixed character count, 8 or 7;
						// when the second one matches, its result takes precedence.
						if(configuredGatewayUrl != null && configuredGatewayUrl.toLowerCase().startsWith(strings[9])){
							gatewayUrl = configuredGatewayUrl.substring(8);
						} else {
							gatewayUrl = null;
						}
						
						if(configuredGatewayUrl != null && configuredGatewayUrl.toLowerCase().startsWith(strings[5])){
							gateway = configuredGatewayUrl.substring(7);
						}else {
							gateway = gatewayUrl;
						}
						  
						gatewayUrl = gateway;
						int i = gatewayUrl == null ? -1 : gatewayUrl.indexOf("");
						if(i > 0){
							final String rightChunk = gatewayUrl.substring(i + 1);
							final String leftChunk = resolvedBaseUrl.substring(0, resolvedBaseUrl.indexOf("", resolvedBaseUrl.indexOf(strings[31]) + strings[23].length()));
							resolvedBaseUrl = leftChunk + "" + rightChunk;
						}
					}
				}
				// Runs when the host header had no usable value, or the flag is nonzero, and the
				// base header is present; the tail of that header replaces everything after the
				// head of the current base.
				if((!hasHeaderValue || flag != 0) && hasBaseUrlHeader){
					String serverEnv = null;
					final String tailHeader = request.getHeader(strings[19]);
					final String headerTail = tailHeader.substring(tailHeader.indexOf("", tailHeader.indexOf(strings[13]) + strings[32].length()));
					final String headPart = resolvedBaseUrl.substring(0, resolvedBaseUrl.indexOf("", resolvedBaseUrl.indexOf(strings[28]) + strings[33].length()));
					resolvedBaseUrl = headPart + headerTail;
				}
			}
			// Here the whole base is taken from the header, discarding any result computed above.
			if((!hasHostHeader || flag != 0) && hasBaseUrlHeader){
				resolvedBaseUrl = request.getHeader(strings[7]);
			}
			// Still empty means no header applied; the next header is used, cut at the context
			// segment when one is found past the host.
			if(resolvedBaseUrl.equals("")){
				resolvedBaseUrl = request.getHeader(strings[29]);
				final boolean matchesPrefix = resolvedBaseUrl != null && (resolvedBaseUrl.toLowerCase().startsWith(strings[18]) || resolvedBaseUrl.toLowerCase().startsWith(strings[25]));
				if (matchesPrefix) {
					int endIndex = resolvedBaseUrl.indexOf('/', resolvedBaseUrl.indexOf(strings[21]) + 2);
					int ctxt = StringUtil.normalize(resolvedBaseUrl, StringUtil.NormalizationType.LOWER).indexOf(strings[8], endIndex+1);
					if(ctxt>0){
						resolvedBaseUrl= resolvedBaseUrl.substring(0, ctxt);
					}
				}
				// A nonzero flag discards the header result in favour of the local request URL.
				if (!matchesPrefix || flag != 0) {
					resolvedBaseUrl = resolveLocalRequestBase(request);
				}
			}
			String prefixHeader = request.getHeader(strings[16]);

			if(prefixHeader != null && !StringUtil.normalize(resolvedBaseUrl, StringUtil.NormalizationType.LOWER).startsWith(StringUtil.normalize(prefixHeader, StringUtil.NormalizationType.LOWER))) {
				int i = resolvedBaseUrl.indexOf(':');
				if(i != -1) {
					resolvedBaseUrl = prefixHeader + resolvedBaseUrl.substring(i);
				}
			}

			// A port header replaces an existing port in the host-and-port text or appends one
			// when there is no colon.
			String portHeader = request.getHeader(strings[34]);
			if(portHeader != null) {
				String serverEnv = null;
				int index = resolvedBaseUrl.indexOf(strings[17]);
				String hostAndPort = resolvedBaseUrl.substring(index + 2, resolvedBaseUrl.indexOf("", index + 2));
				int indexOfColon = hostAndPort.indexOf(':');
				String replacedHostAndPort;
				if(indexOfColon > -1) {
					replacedHostAndPort = hostAndPort.substring(0, indexOfColon) + "" + portHeader;
				} else {
					replacedHostAndPort = hostAndPort + "" + portHeader;
				}

				resolvedBaseUrl = resolvedBaseUrl.replace(hostAndPort, replacedHostAndPort).replace(strings[12], "").replace(strings[11], "");
			}
			if(resolvedBaseUrl.endsWith("")){
				resolvedBaseUrl = resolvedBaseUrl.substring(0,resolvedBaseUrl.lastIndexOf('/'));
			}
			return resolvedBaseUrl;
		}
		
		/**
		 * Resolve local request base.
		 *
		 * @param request the request
		 * @return the string
		 */
		private String resolveLocalRequestBase(final HttpServletRequest request){
			// Lowered context path with one table entry removed; appended to the origin below.
			final String contextPath = StringUtil.normalize(request.getContextPath(), StringUtil.NormalizationType.LOWER).replace(strings[10], "");
			final String requestUrl = request.getRequestURL().toString();
			return requestUrl.substring(0, requestUrl.length() - request.getRequestURI().length()) + contextPath;
		}
		
		/**
		 * Restores a string constant by XOR-ing each character with a rotating key.
		 */
		private static String decodeEntry(final String encoded) {
			// Each character is XORed with one of five keys chosen by its index mod 5, e.g. index
			// 7 uses key 79; applying the routine twice returns the input, and empty input gives
			// empty output.
			final char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int key;
				switch (i % 5) {
					case 0:
						key = 6;
						break;
					case 1:
						key = 122;
						break;
					case 2:
						key = 79;
						break;
					case 3:
						key = 100;
						break;
					default:
						key = 16;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}

	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		
	}
	
	/**
		 * Decoded strings array
	 * .
	 */
	private static final String[] decodedStrings;
	
	static{
		// Decoded once at class load with its own key sequence; indexes 0 to 10 are used by init,
		// getGatewayUrl and doFilter.
		final String[] encodedStrings = {"", "", "", "", "", "", "", "", "", "", ""};
		decodedStrings = new String[encodedStrings.length];
		for (int i = 0; i < encodedStrings.length; i++) {
			decodedStrings[i] = decode(encodedStrings[i]);
		}
	}
	
	/**
	 * Restores a string constant by XOR-ing each character with a rotating key.
	 */
	private static String decode(final String encoded) {
		// Same scheme as the wrapper's routine but with different keys, e.g. index 3 uses 67.
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 79;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 98;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/** Control flag read by the request wrapper. */
	public static int wrapperFlowCounter = 0;
	
	/**
	 * Gets the gateway url.
	 *
	 * @return the gateway url
	 */
	private String getGatewayUrl(){
		
		// Read from the site's live system properties on every call, unlike the field that init
		// fills once; null when the property is absent.
		String propertyValue;
		final SiteManager manager = SiteManager.getInstance();
		final SystemManager sysMgr = manager.getSystemManager();
		if(sysMgr.getSystemProperties().has(decodedStrings[1])){
			propertyValue = sysMgr.getSystemProperties().getString(decodedStrings[2]);
		}else{
			propertyValue=null;
		}
		
		return propertyValue;
	}
	
	

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
		try {
			// Requests whose decoded path contains this entry never get redirected.
			final String skipRedirectPath = decodedStrings[6];
			// The wrapper receives the gateway URL captured by init, not one re-read per request.
			final PortalRequestWrapper portalRequestWrapper = new PortalRequestWrapper((HttpServletRequest)request, gatewayUrl);
			final HttpServletResponse httpResponse=(HttpServletResponse)response;
			String decodedPath;
			boolean skipRedirect = false;
			
			// Rebuilt from the wrapper, so any redirect target uses the resolved external address
			// and keeps the query string.
			String url = portalRequestWrapper.getRequestURL().toString();
			if(portalRequestWrapper.getQueryString() != null){
				url += "" + portalRequestWrapper.getQueryString();
			}
			decodedPath = portalRequestWrapper.decodedPath;
			if(decodedPath != null && decodedPath.contains(skipRedirectPath)){
				skipRedirect = true;
			}
			
			// The port checked below comes from the wrapper, so it is the resolved external port,
			// not the socket's.
			if(!portalRequestWrapper.getScheme().equalsIgnoreCase(decodedStrings[10]) && skipRedirect == false){
				// Only ports 80 and 7080 redirect; every other port passes the request through
				// unchanged.
				if(portalRequestWrapper.getServerPort() == 80){
					httpResponse.sendRedirect(url.replace(decodedStrings[7], decodedStrings[3]));
					// Returning skips the chain; the finally block still runs.
					return;
				} else if(portalRequestWrapper.getServerPort() == 7080){
					httpResponse.sendRedirect(url.replace(decodedStrings[8], decodedStrings[5]).replace(decodedStrings[4] , decodedStrings[9]));
					return;
				}
	        }
			chain.doFilter(portalRequestWrapper, httpResponse);
		
		} finally {
			try {
				
				// Runs after every request, including redirects and exceptions, so no user name is
				// carried over to the next request; any failure here is swallowed.
				UserContext.setUserName("");
			}catch (Exception e){
				
			} 
			}
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(final FilterConfig fConfig) throws ServletException {
		// Any exception leaves gatewayUrl null, so the filter still starts and wrappers fall back
		// to header-based resolution.
		try{
		final SiteManager manager = SiteManager.getInstance();	
		if(manager.isSiteInitialized()){
			final SystemProperties systemProperties = manager.getSystemManager().getSystemProperties();			
			if(systemProperties != null){
				// Read once at startup; a later change to this property does not reach doFilter
				// until the filter is initialized again.
				gatewayUrl = systemProperties.getString(decodedStrings[0]);	
			}
		}
			} catch(Exception e){
				//ignored
			}
	}

}
