package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.util.TemplateEditor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * An implementation of {@link Callable} for updating URLs in files.
 */
public class URLUpdaterCallable<V> implements Callable<V> {

	protected List<String> keys;
	protected Map<String, String> files;
	protected Map<String, String> patterns; 
	protected Logger logger;
	
	/**
	 * Constructs a <code>URLUpdaterCallable</code> object.
	 * @param keys - the keys of the file references to be updated
	 * @param files - the files to be updated, by key. 
	 * @param patterns - the pattern values to be replaced.
	 * @param logger - the logger object to log information/warnings.
	 */
	public URLUpdaterCallable(List<String> keys, Map<String, String> files, Map<String, String> patterns, Logger logger) {
		this.keys = keys;
		this.files = files;
		this.patterns = patterns;
		this.logger = logger;
	}

	
	@Override
	public V call() throws Exception {
		for( String key: keys ) {
			try {
				TemplateEditor editor = new TemplateEditor(key, files.get(key));
				editor.replace(patterns);
				editor.write();
			} catch( Exception ex ) {
				logger.debug(ex);
			}
		}
		
		return null;
	}

}
