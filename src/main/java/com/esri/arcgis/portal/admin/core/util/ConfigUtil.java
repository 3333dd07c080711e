/*
 * Collects static helpers for site configuration work. They copy a folder tree with exclusions and
 * check that content and other folders exist and are readable or writable. They read the content
 * store JSON from a backup and build a file-system store from it, and they rewrite one product
 * property. They also locate the WAL archive and base backup folders and read the WAL size limit.
 * Each helper reads its inputs from its arguments, the PathFinder folders or the admin properties,
 * and all copyDir overloads end in the five-argument one.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Stream;
import org.apache.commons.io.FileUtils;

/** Helpers of the site configuration. */
public class ConfigUtil {

    public static final String CONTENT_STORE_FILE = "contentstore.json";
    public static final String MAX_WAL_SIZE = "portal.wal.maxsize";
    /**
     * 5 × 1024 × 1024 × 1024 = 5,368,709,120 bytes; used when the admin setting is absent.
     */
    public static final long DEFAULT_MAX_WAL_SIZE = 5L * 1024 * 1024 * 1024;

    public static boolean breakLoops = false;

    private ConfigUtil() {
    }

    /**
     * Each thread comes from the default factory and is marked daemon, so these threads never keep
     * the JVM alive by themselves.
     */
    public static ThreadFactory getDaemonThreadFactory() {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /** The keycodes folder: the given one, else the config folder. */
    public static String getKeyCodesDir(String dir) {
        // Both null and empty text fall back to the config folder.
        return dir == null || dir.isEmpty() ? PathFinder.getConfigDir() : dir;
    }

    /** Sets {@code key} to the content root in the product properties read from {@code in}, and saves them at {@code path}. */
    public static void updateProductConfiguration(InputStream in, String path, String key, String contentRoot)
            throws Exception {
        Properties props = new Properties();
        // All existing properties are loaded first, so only the one key changes. FileOutputStream
        // truncates the file, so the file at path is replaced with the full set.
        props.load(in);
        props.setProperty(key, contentRoot);
        try (OutputStream out = new FileOutputStream(path)) {
            props.store(out, null);
        }
    }

    public static void copyDir(String src, String dst, boolean overwrite) throws Exception {
        copyDir(src, dst, overwrite, Collections.<String>emptyList());
    }

    public static void copyDir(String src, String dst, boolean overwrite, List<String> excludedFiles) throws Exception {
        // Starts with an empty set of excluded paths.
        copyDir(src, dst, overwrite, new HashSet<Path>(), excludedFiles);
    }

    /** Copies the tree, leaving out the paths in {@code exclude} and the target (with their subtrees) and files named in {@code excludedFiles}. */
    public static void copyDir(String src, String dst, boolean overwrite, Set<Path> exclude, List<String> excludedFiles)
            throws Exception {
        // Both ends are made absolute and normalized so that the startsWith and relativize calls
        // below compare like with like.
        Path from = Paths.get(src).toAbsolutePath().normalize();
        Path to = Paths.get(dst).toAbsolutePath().normalize();
        Set<Path> skipped = new HashSet<Path>();
        for (Path path : exclude) {
            skipped.add(path.toAbsolutePath().normalize());
        }
        // When the target lies inside the source, for example copying /a into /a/b, the walk would
        // otherwise reach /a/b and copy the copy into itself; skipping the target prevents that.
        if (to.startsWith(from) && !to.equals(from)) {
            skipped.add(to);
        }
        try (Stream<Path> paths = Files.walk(from)) {
            Iterator<Path> walk = paths.iterator();
            while (walk.hasNext()) {
                Path path = walk.next();
                // excludedFiles matches bare names at any depth. A listed folder name skips only
                // that entry, because the walk still visits its children.
                if (isExcluded(path, skipped) || excludedFiles.contains(path.getFileName().toString())) {
                    continue;
                }
                // Rebuilds the relative part under the target. For example, with from /src, path
                // /src/x/y.txt and to /dst, the target is /dst/x/y.txt.
                Path target = to.resolve(from.relativize(path).toString());
                // Files.walk lists a folder before its contents, so a file's parent folder already
                // exists when the file is copied.
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else if (overwrite) {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                } else if (!Files.exists(target)) {
                    Files.copy(path, target);
                }
            }
        }
    }

    private static boolean isExcluded(Path path, Set<Path> skipped) {
        for (Path skip : skipped) {
            // Path.startsWith compares whole name elements, so /a/bc is not treated as inside
            // /a/b.
            if (path.startsWith(skip)) {
                return true;
            }
        }
        return false;
    }

    /** Throws when the folder is missing or holds a file that cannot be read. */
    public static void validateContentDir(String dir) throws Exception {
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            throw new PortalException("The content directory " + dir + " does not exist.");
        }
        // Lists files recursively with no extension filter; only files are checked, not the
        // folders themselves.
        for (File file : FileUtils.listFiles(folder, null, true)) {
            if (!file.canRead()) {
                throw new PortalException("The content file " + file + " cannot be read.");
            }
        }
    }

    /** The content store JSON saved in a backup folder. */
    public static String getContentStoreJson(String backupPath) throws Exception {
        // The file is decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get(backupPath, CONTENT_STORE_FILE)), StandardCharsets.UTF_8);
    }

    /** A file-system content store on the JSON's "connectionString" folder. */
    public static ContentStore validateAndCreateStore(String type, String json) throws Exception {
        JSONObject storeJson = new JSONObject(json);
        // connectionString is required. The whole parsed JSON is also kept on the store.
        ContentStore store = new FileSystemContentStore(storeJson.getString("connectionString"));
        store.setContentStoreJson(storeJson);
        return store;
    }

    /** Throws when the path is empty or not a writable folder. */
    public static void validateDir(String name, String path) throws Exception {
        // Null and empty paths get a coded message that names the folder kind; an unwritable path
        // gets plain text.
        if (path == null || path.isEmpty()) {
            throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(name).message());
        }
        if (!FileUtil.canWrite(path)) {
            throw new PortalException("The " + name + " directory " + path + " is not a writable directory.");
        }
    }

    public static String getWalArchiveDir() {
        return PathFinder.getRuntimeDir() + File.separator + "walarchive";
    }

    public static String getDBBaseBackupDir() {
        return PathFinder.getRuntimeDir() + File.separator + "basebackup";
    }

    /** The WAL archive size limit in bytes: the admin setting portal.wal.maxsize, else 5 GB. */
    public static long getMaxWalSize() {
        String value = AdminProperties.get(MAX_WAL_SIZE);
        // The setting is trimmed and parsed as a byte count, so "10737418240" means 10 GB. Text
        // that is not a whole number makes parseLong throw NumberFormatException.
        return value == null ? DEFAULT_MAX_WAL_SIZE : Long.parseLong(value.trim());
    }

    /** Total bytes of the files under the folder; 0 when it is missing. */
    public static long getFolderSize(String dir) {
        File folder = new File(dir);
        // Any path that is not a folder, including a plain file, also gives 0.
        return folder.isDirectory() ? FileUtils.sizeOfDirectory(folder) : 0L;
    }
}
