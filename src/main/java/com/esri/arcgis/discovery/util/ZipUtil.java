/*
 * Extracts a zip archive entry by entry into a folder, creating folders as needed and overwriting
 * files of the same name.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/** Zip helpers. */
public class ZipUtil {

    /** Extracts zipFile into destDir. */
    public static void unzip(String zipFile, String destDir) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        // Entries are written as they are read from the stream, with no temporary copy of the
        // archive.
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made even for file entries, because an archive may list a
                    // file before its folder entry or without one.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        // IOUtils.copy reads only to the end of the current entry, and the
                        // ZipInputStream stays open for the next getNextEntry.
                        IOUtils.copy(zin, out);
                    }
                }
            }
        }
    }
}
