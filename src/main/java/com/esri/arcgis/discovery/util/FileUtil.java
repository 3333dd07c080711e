/*
 * Wraps Apache Commons IO for common file work. Copy and write refuse to replace an existing file
 * unless asked. The other helpers read whole files, copy streams, walk a directory with an
 * optional filter and sort files by modification time.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

/** File helpers. */
public class FileUtil {

    public static void copyFile(String src, String dest, boolean overwrite) throws IOException {
        File to = new File(dest);
        if (to.exists() && !overwrite) {
            throw new IOException("File exists: " + dest);
        }
        // Commons IO creates any missing parent folders of dest, replaces its contents and keeps
        // the source's last-modified date.
        FileUtils.copyFile(new File(src), to);
    }

    public static String readFileAsString(String path) throws IOException {
        // Decodes as UTF-8 whatever the platform default is.
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    public static byte[] readFileAsBytes(String path) throws IOException {
        return FileUtils.readFileToByteArray(new File(path));
    }

    /** Writes text to the file; with overwrite false an existing file is refused. */
    public static void writeStringToFile(String path, String text, boolean overwrite) throws IOException {
        File file = new File(path);
        if (file.exists() && !overwrite) {
            throw new IOException("File exists: " + path);
        }
        // The final false truncates the file instead of appending to it.
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8, false);
    }

    /** Copies in to out and closes both streams. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even when the copy throws. closeQuietly swallows close errors,
        // so only a copy failure reaches the caller.
        try {
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /** Returns the files and folders in dir accepted by filter, descending into sub folders if recursive. */
    public static List findFiles(File dir, FileFilter filter, boolean recursive) {
        List<File> result = new ArrayList<File>();
        File[] children = dir.listFiles();
        // listFiles returns null when dir is not a folder or cannot be read, which gives an empty
        // list.
        if (children == null) {
            return result;
        }
        for (File child : children) {
            // A null filter keeps everything. The filter decides only what is returned, not where
            // to descend, so rejected folders are still searched.
            if (filter == null || filter.accept(child)) {
                result.add(child);
            }
            if (recursive && child.isDirectory()) {
                result.addAll(findFiles(child, filter, true));
            }
        }
        return result;
    }

    /** Sorts oldest first. */
    public static void sort(File[] files) {
        // Sorts the array in place by last-modified time, ascending.
        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
    }
}
