/*
 * Packs a directory tree into a zip archive and extracts archives into a directory, with
 * packageToZip naming a backup archive and delegating to zip. zip first gathers relative entry
 * names through recursive collectEntries, then writes file contents and empty directory entries.
 * unzip streams entries in order and refuses any whose canonical path lies outside the destination
 * before it creates folders and files.
 */
package com.esri.arcgis.webgis.util;

import com.esri.arcgis.webgis.WebGISException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private static final String backupSuffix = decode("");
	public static void zip (String dirPath, String zipFile) throws WebGISException, IOException {
	  Args.checkForNull(dirPath, zipFile);
		File dir = new File(dirPath);
		ZipOutputStream output = null;
		try {
			// If dirPath is not a directory, nothing is written and no archive file is created,
			// and the call returns quietly.
			if( dir.isDirectory() ) {
				List<String> entries = new ArrayList<String>();
				collectEntries( dirPath, dir, entries );

				FileOutputStream fos = new FileOutputStream( zipFile );
				output = new ZipOutputStream( fos );

				byte[] data = new byte[1024];
				Iterator iterator = entries.iterator();
				while( iterator.hasNext() ){
					String entryFileName = (String) iterator.next();
					File file = new File( dirPath + "" + entryFileName); 
					if (file.isDirectory()) {
						entryFileName += "";
					}
					ZipEntry entry = new ZipEntry( entryFileName );
					output.putNextEntry( entry );
					if ( file.isDirectory() ) {
						continue;
					}
					
					FileInputStream input = new FileInputStream( dirPath + "" + entryFileName );
					try {
						int count;
						while( (count = input.read(data)) > 0 ) {
							output.write( data, 0, count );
						}
					} finally {
						input.close();
					}
				}
			}
		
		} finally {
		  
		  // Closing the ZipOutputStream writes the archive's central directory and closes the file
		  // stream beneath it.
		  if(null != output) {
  		  output.close();
		  }

		}
		
	}
	
	/**
	 * Walks the tree depth-first, recording each regular file and each empty directory, and swaps
	 * backslashes for forward slashes. Names are cut at rootDir.length()+1, so rootDir must be the
	 * absolute path with no trailing separator: rootDir "/data/tmp" and file "/data/tmp/a/b.txt"
	 * give "a/b.txt".
	 */
	private static void collectEntries (String rootDir, File dir, List<String> entries ){
		if ( dir.isFile() ){
			entries.add( dir.getAbsolutePath().substring( rootDir.length()+1 , dir.getAbsolutePath().length() ).replace( '\\', '/' ) );
		}
		if ( dir.isDirectory() ) {
			String[] entryNames = dir.list();
			if(entryNames.length == 0){
				entries.add( dir.getAbsolutePath().substring( rootDir.length()+1 , dir.getAbsolutePath().length() ).replace( '\\', '/' ) );
			}

			for( String entryName : entryNames ){
				collectEntries( rootDir, new File( dir.getAbsoluteFile() + "" + entryName), entries );
			}
			
			
		}
	}
	
	
	public static void unzip (String sourceZipFilePath, String destDirectory) throws Exception {
	  
	   Args.checkForNull(sourceZipFilePath, destDirectory);
		FileInputStream fis = new FileInputStream(sourceZipFilePath);
		ZipInputStream zis = new ZipInputStream( new BufferedInputStream(fis) );
		// The canonical form resolves ".." segments and symbolic links, so the containment test
		// compares real locations.
		String destCanonicalPath = new File(destDirectory).getCanonicalPath();
		
		BufferedOutputStream dest = null;
		ZipEntry entry;
		try {
			while((entry = zis.getNextEntry()) != null){
				// reject entries that would be written outside the target directory
				String entryCanonicalPath = new File(destDirectory + File.separator + entry.getName()).getCanonicalPath();
				// The destination itself or anything under it plus a separator is accepted. The
				// separator stops a sibling such as /out2 from matching /out.
				if (!entryCanonicalPath.equals(destCanonicalPath)
						&& !entryCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
					zis.close();
					throw new IOException("Zip entry is outside the target directory: " + entry.getName());
				}
				try {
					if (entry.isDirectory()) {
						File dir = new File(destDirectory + File.separator + entry.getName());
						dir.mkdirs();
						continue;
					}
				} catch(Exception e) {
					throw e;
				}
			
				// Parent folders are made for every file entry, because an archive may list a file
				// before its directory entry or without one.
				File destDir = new File(destDirectory + File.separator + entry.getName()).getParentFile();
			
			
				try {
					if(!destDir.exists()) {
						destDir.mkdirs();
					}
				} catch(Exception e) {
					throw e;
				}
			
			
				FileOutputStream fos = new FileOutputStream(destDirectory + File.separator + entry.getName());
				dest = new BufferedOutputStream(fos);
			
				byte[] b = new byte[1024];
				int count;
				// zis.read returns -1 at the end of the current entry rather than the whole
				// archive, so each file gets only its own bytes.
				while((count = zis.read(b, 0, 1024)) != -1){
					dest.write(b, 0, count);
				}
				dest.flush();
				dest.close();
				fos.close();
			}
		} finally {
			zis.close();
			if (dest != null) {
				dest.close();
			}
		}
	}
	
	public static String packageToZip(String webGISBackUpFolder, String tmpZipDirPath, String backupName) throws Exception {
		
	  
		// The archive path is webGISBackUpFolder, the platform separator, then backupName plus the
		// suffix. It is returned only after zip finishes.
		String objBkAbsoluteZipName =  backupName + backupSuffix;
		String objBkAbsoluteZipPath = webGISBackUpFolder + File.separator + objBkAbsoluteZipName;
		zip(tmpZipDirPath, objBkAbsoluteZipPath);

		return objBkAbsoluteZipPath;
	}

	// Restores a stored string by XOR-ing each char with a rotating mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 8;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 115;
					break;
				case 3:
					mask = 56;
					break;
				default:
					mask = 21;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
