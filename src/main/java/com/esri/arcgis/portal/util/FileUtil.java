package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/** File helpers. */
public class FileUtil {

  private FileUtil() {
  }

  /** True when {@code path} is an existing directory in which a file can actually be created. */
  public static boolean canWrite(String path) {
    if (path == null || path.isEmpty()) {
      return false;
    }
    File dir = new File(path);
    if (!dir.isDirectory() || !dir.canWrite()) {
      return false;
    }
    try {
      File probe = File.createTempFile("write", ".tmp", dir);
      probe.delete();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** The files under {@code dir}, at any depth, that the filter accepts; empty when dir is no directory. */
  public static Collection<File> findFiles(File dir, FileFilter filter) {
    if (!dir.isDirectory()) {
      return new ArrayList<File>();
    }
    return FileUtils.listFiles(dir, FileFilterUtils.asFileFilter(filter), TrueFileFilter.INSTANCE);
  }

  /** The files under {@code dir}, at any depth, whose name matches {@code filter} (wildcards * and ?). */
  public static Collection<File> findFiles(File dir, String filter) {
    return findFiles(dir, (FileFilter) WildcardFileFilter.builder().setWildcards(filter).get());
  }

  /** The named class-path resource next to {@code clazz}, or null when absent. */
  public static InputStream getFileResourceAsStream(Class<?> clazz, String name) {
    return clazz.getResourceAsStream(name);
  }

  /** Deletes the directory and all it holds; true when it is gone. */
  public static boolean deleteDir(String path) {
    File dir = new File(path);
    FileUtils.deleteQuietly(dir);
    return !dir.exists();
  }

  public static String readFileAsString(String path) throws IOException {
    return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
  }

  /** Writes {@code text} to the file; an existing file is replaced only when {@code overwrite} is true. */
  public static void writeStringToFile(String path, String text, boolean overwrite) throws IOException {
    File file = new File(path);
    if (file.exists() && !overwrite) {
      throw new IOException("File exists: " + path);
    }
    FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
  }

  /** Copies the directory's content into {@code dst}, keeping file dates when {@code preserveFileDate}. */
  public static void copyDir(String src, String dst, boolean preserveFileDate) throws IOException {
    FileUtils.copyDirectory(new File(src), new File(dst), preserveFileDate);
  }

  /** Copies a file over {@code dst}, keeping its date when {@code preserveFileDate}. */
  public static void copyFile(String src, String dst, boolean preserveFileDate) throws IOException {
    FileUtils.copyFile(new File(src), new File(dst), preserveFileDate);
  }

  /** Renames (moves) a file or directory; IOException when that fails. */
  public static void renameTo(String from, String to) throws IOException {
    if (!new File(from).renameTo(new File(to))) {
      throw new IOException("Could not rename " + from + " to " + to);
    }
  }

  /** True when both name the same directory once paths are resolved. */
  public static boolean isSameDir(File first, File second) throws IOException {
    return first.getCanonicalFile().equals(second.getCanonicalFile());
  }
}
