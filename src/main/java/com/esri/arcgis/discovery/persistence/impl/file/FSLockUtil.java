/*
 * Wraps whole-file reads, writes and deletes in a read or write lock from FSLockManager. Each call
 * waits up to the shared timeout and throws an exception carrying the STORE_IN_USE_ERR message
 * when no lock is granted. Every method releases its lock in a finally block, so the lock is freed
 * on success, on failure and on early return.
 */
package com.esri.arcgis.discovery.persistence.impl.file;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FSLockUtil
{

    /**
     * With FSLockManager's one-second polling this allows about 60 lock attempts.
     */
    private static final long lockTimeoutMillis = 60000;

    /**
     * Returns null if no file at filepath exists.
     */
    public static String lockAndReadFileAsString(String filepath) throws Exception {
        FSLock lock = null;
        try {
            // Checking existence first means a missing file returns null without creating a read
            // lock file; the lock is still null, so finally does nothing.
            if (!new File(filepath).exists()) {
                return null;
            }
            lock = FSLockManager.readLock(filepath, lockTimeoutMillis);
            if (lock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }

            return FileUtil.readFileAsString(filepath);
        }
        finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * Returns null if no file at filepath exists.
     */
    public static byte[] lockAndReadFileAsBytes(String filepath) throws Exception {
        FSLock lock = null;
        try {
            if (!new File(filepath).exists()) {
                return null;
            }
            lock = FSLockManager.readLock(filepath, lockTimeoutMillis);
            if (lock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            return FileUtil.readFileAsBytes(filepath);
        }
        finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    public static void lockAndWriteFile(
        String document,
        String filepath) throws Exception {
        FSLock lock = null;
        try {
            // Writers skip the existence check, so the write lock file is created whether or not
            // the target exists.
            lock = FSLockManager.writeLock(filepath, lockTimeoutMillis);
            if (lock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            FileUtil.writeStringToFile(filepath, document, true);
        }
        finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    public static void lockAndWriteFile(
        InputStream instream,
        String filepath) throws Exception {
        FSLock lock = null;
        try {
            lock = FSLockManager.writeLock(filepath, lockTimeoutMillis);
            if (lock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            // Opening the FileOutputStream creates or truncates the target before the copy starts.
            FileUtil.copy(instream, new FileOutputStream(filepath));
        }
        finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    public static boolean lockAndDeleteFile(File file) throws Exception {
        FSLock lock = null;
        try {
            // Locking under the absolute path makes relative and absolute names of the same file
            // share lock files.
            lock = FSLockManager.writeLock(file.getAbsolutePath(), lockTimeoutMillis);
            if (lock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            // Returns File.delete's result, which is false when the file could not be removed,
            // rather than throwing.
            return file.delete();
        }
        finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

}
