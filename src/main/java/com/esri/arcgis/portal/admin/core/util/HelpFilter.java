package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Filter is applied to contextual help links.
 * The URL ending is used to look up a mapping that will provide a more specific help page 
 * for that context. 
 */
public class HelpFilter implements Filter {

	private static final String[] pathMarkers = new String[] {"", ""};

   public static final String HELP_MAPPING_FILE = PathFinder.getWebAppsDir() + AdminProperties.get("") + File.separator + "";

	private static final String helpUrlPrefix = AdminProperties.get("");
	private static Map<String, String> urlMappings = new HashMap<String, String>();
	
	/**
	 * Return the update help URL associated with the specified key, or the empty string if
	 * there is none.
	 */
	public static String getURL(String key) {
		if (urlMappings.containsKey(key)) {
			return urlMappings.get(key);
		}
		return "";
	}

	public void init(FilterConfig filterConfig) throws ServletException {		
		try {
			String data = FileUtil.readFileAsString(HELP_MAPPING_FILE);
			JSONObject obj = new JSONObject(data);
			JSONObject mapping = obj.getJSONObject("");
			if (mapping != null) {
				Iterator keys = mapping.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					urlMappings.put(key, mapping.getString(key));
				}
			}
		}
		catch (Exception ex) {
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String url = httpRequest.getRequestURI();
		String prefix = httpRequest.getContextPath() + pathMarkers[1];
		int prefixIndex = url.indexOf(prefix);
		if (prefixIndex != -1) {
			// Help requests are answered here and never passed down the chain
			if (prefixIndex + prefix.length() < url.length()) {
				String helpResource = url.substring(prefixIndex + prefix.length());
				String helpRedirect = getURL(helpResource);
				if (helpRedirect != null) {
					String base = httpRequest.getContextPath().substring(0, httpRequest.getContextPath().indexOf(pathMarkers[0]));
					String fullRedirect = base + helpUrlPrefix + helpRedirect;
					((HttpServletResponse) response).sendRedirect(fullRedirect);
				}
			}
			return;
		}
		chain.doFilter(request, response);
	}
	
	public void destroy() {		
	}

}
