package com.esri.arcgis.portal.plugins;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter file objects by file name suffix
 *
 */
class SuffixFileFilter implements FileFilter 
{
	final UninstallPlugin owner;
	private static final String suffix;
	static {
		// decode the XOR-encoded suffix
		char chars[] = "".toCharArray();
		for (int k = 0; k < chars.length; k++) {
			char c;
			switch (k % 5) {
			case 0:
				c = '\035';
				break;
			case 1:
				c = 'm';
				break;
			case 2:
				c = 'm';
				break;
			case 3:
				c = '\005';
				break;
			default:
				c = '9';
				break;
			}
			chars[k] = (char) (chars[k] ^ c);
		}
		suffix = (new String(chars)).intern();
	}
	
	SuffixFileFilter(UninstallPlugin plugin)
    {
        super();
        owner = plugin;
    }

	/**
	 * test whether the indicated file meets filter criteria
	 * @param file the file to be tested
	 * @return true if the file meets the filter criteria, false if not
	 */
    public boolean accept(File file) 
    {
        String fileName = file.getName();
        return fileName.endsWith(suffix);
    }
}
