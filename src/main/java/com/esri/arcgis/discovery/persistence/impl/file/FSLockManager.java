/*
 * Acquires read and write locks for a path by taking java.nio locks on companion lock files named
 * after it. Each tryReadLock and tryWriteLock call makes one non-blocking attempt and returns null
 * on contention or any error, while readLock and writeLock repeat those attempts once a second
 * until a deadline. After locking, an attempt also looks for a marker file next to the path and
 * keeps the lock only if that marker is absent or can be deleted. The caller owns the returned
 * FSLock and must release it.
 */
package com.esri.arcgis.discovery.persistence.impl.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class FSLockManager
{

    public static final String READ_LOCK_EXT = "";
    public static final String WRITE_LOCK_EXT = "";

    // File name suffixes, XOR-decoded when the class loads.
    private static final String[] lockFileSuffixes = {
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    /**
     * XORs each character with one of five fixed keys, chosen by its index mod 5, and interns the
     * result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Keeps trying to get a lock on the file until successful or until maxWaitTime expires.
     * Returns null if the lock could not be acquired in time.
     */
    public static FSLock readLock(
        String filepath,
        long maxWaitTime) throws Exception {
        // The deadline is checked only after each one-second sleep, so the wait can overrun
        // maxWaitTime by up to a second; with 60000 ms the loop makes about 60 attempts, then
        // returns null.
        final long bail = System.currentTimeMillis() + maxWaitTime;
        FSLock l = null;
        while ((l = tryReadLock(filepath)) == null) {
            try {
                Thread.sleep(1000);
                if (System.currentTimeMillis() >= bail || FSLock.breakLoops) {
                    break;
                }
            }
            catch (Exception e) {
                // An interrupted sleep reaches the caller as an exception instead of counting as a
                // timeout.
                throw e;
            }
        }
        return l;
    }

    public static FSLock writeLock(
        String filepath,
        long maxWaitTime) throws Exception {
        // Same polling scheme as readLock, built on tryWriteLock.
        final long bail = System.currentTimeMillis() + maxWaitTime;
        FSLock l = null;
        while ((l = tryWriteLock(filepath)) == null) {
            try {
                Thread.sleep(1000);
                if (System.currentTimeMillis() >= bail || FSLock.breakLoops) {
                    break;
                }
            }
            catch (Exception e) {
                throw e;
            }
        }
        return l;
    }

    /**
     * Returns null if could not get an immediate lock.
     */
    public static FSLock tryReadLock(String filepath) {
        FSLock result = null;
        File lockFile = null;
        FileInputStream fis = null;
        FileLock fileLock = null;
        try {
            lockFile = new File(appendSuffix(filepath, FSLockManager.lockFileSuffixes[1]));
            // Creates the lock file if it is absent so an input stream can open it; an existing
            // file is reused.
            lockFile.createNewFile();
            fis = new FileInputStream(lockFile);
            try {
                // A shared lock over the whole file lets many readers hold it at once, and it must
                // be shared because a channel from an input stream is read-only.
                fileLock = fis.getChannel().tryLock(0L, Long.MAX_VALUE, true);
                if (fileLock == null) {
                    fis.close();
                    return null;
                }
                result = new FSLock(fis, fileLock, lockFile.getAbsolutePath());
            }
            catch (OverlappingFileLockException e) {
                // This JVM already holds an overlapping lock on the file
                result = new FSLock(fis, null, lockFile.getAbsolutePath());
            }

            final File writeLockFile = new File(
                appendSuffix(filepath, FSLockManager.lockFileSuffixes[0]));
            // If the marker exists but cannot be deleted, the lock and stream are released, the
            // read lock file is removed, and the attempt fails.
            if (!writeLockFile.exists()) {
                return result;
            }
            else if (!writeLockFile.delete()) {
                if (fileLock != null) {
                    fileLock.release();
                    fis.close();
                }
                lockFile.delete();
                return null;
            }
            else {
                return result;
            }

        }
        catch (Exception e) {
            // Any error reads as not locked, so readLock simply keeps polling.
            return null;
        }
    }

    public static FSLock tryWriteLock(String filepath) {
        FSLock result = null;
        File lockFile = null;
        FileOutputStream fos = null;
        FileLock fileLock = null;

        try {
            lockFile = new File(appendSuffix(filepath, FSLockManager.lockFileSuffixes[2]));
            // Opening the output stream creates or truncates the write lock file.
            fos = new FileOutputStream(lockFile);

            try {
                // Returns null while another process holds a lock on the file and throws when this
                // JVM already does; both cases end in null.
                fileLock = fos.getChannel().tryLock();
                if (fileLock == null) {
                    fos.close();
                    return null;
                }
                result = new FSLock(fos, fileLock, lockFile.getAbsolutePath());
            }
            catch (Exception e) {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                }
                catch (Exception e1) {
                    throw e1;
                }
                return null;
            }

            final File deleteDir = new File(
                appendSuffix(filepath, FSLockManager.lockFileSuffixes[3]));
            // Same marker rule as tryReadLock, checked against the fourth suffix.
            if (!deleteDir.exists()) {
                return result;
            }
            else if (!deleteDir.delete()) {
                if (fileLock != null) {
                    fileLock.release();
                    fos.close();
                }
                lockFile.delete();
                return null;
            }
            else {
                return result;
            }

        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Plain concatenation, with no separator between the path and the suffix.
     */
    private static String appendSuffix(
        String original,
        String suffix) {
        return original + suffix;
    }

}
