/*
 * Holds one acquired file lock together with the stream that opened it and the path of its lock
 * file, and undoes all of it in release. FSLockManager builds these objects: the input-stream
 * constructor backs shared read locks and the output-stream constructor backs exclusive write
 * locks. The static breakLoops flag is shared by every instance and by FSLockManager; it cuts lock
 * waits short and changes how release removes lock files.
 */
package com.esri.arcgis.discovery.persistence.impl.file;

import com.esri.arcgis.discovery.persistence.AbstractItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;

public class FSLock
{

    private InputStream inputStream;
    private OutputStream outputStream;
    private FileLock fileLock;
    private String lockedFilename;
    /**
     * Only the output-stream constructor raises this count, so a read lock starts at zero and a
     * write lock at one, and the first release of either drops it to zero or below and runs the
     * cleanup.
     */
    private volatile int refCount;

    private String lockFilePath;

    public static boolean breakLoops = false;

    public FSLock(
        InputStream inStream,
        FileLock fileLock,
        String filename) {
        this.fileLock = fileLock;
        this.lockedFilename = filename;
        this.inputStream = inStream;
    }

    public FSLock(
        OutputStream outStream,
        FileLock fileLock,
        String filename) {
        this.fileLock = fileLock;
        this.lockedFilename = filename;
        this.outputStream = outStream;
        // Side file named after the lock file, which release removes if it exists.
        lockFilePath = filename + lockFileSuffixes[0];
        refCount++;
        if (breakLoops) {
            AbstractItem.counter++;
        }
    }

    /**
     * Returns the new reference count after count is decremented.
     */
    public int release() {
        refCount--;
        if (refCount > 0) {
            return refCount;
        }

        if (lockFilePath != null && new File(lockFilePath).exists()) {
            new File(lockFilePath).delete();
        }

        // A read lock built after an OverlappingFileLockException has no FileLock, so this step is
        // skipped for it; release errors are ignored so the streams still get closed.
        if (fileLock != null) {
            try {
                fileLock.release();
            }
            catch (IOException e) {
            }
            catch (NullPointerException e) {
            }
            fileLock = null;
        }
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        }
        catch (IOException e) {
            // A close failure surfaces unchecked, and the locked file is then left in place.
            throw new RuntimeException(e);
        }
        if (lockedFilename != null) {
            final File file = new File(lockedFilename);
            // A file whose lower-cased name ends in the second suffix is only scheduled for
            // removal at JVM exit, unless breakLoops is set, in which case it is also deleted now.
            if (file.getName().toLowerCase().endsWith(lockFileSuffixes[1])) {
                file.deleteOnExit();
                if (!FSLock.breakLoops) {
                    return refCount;
                }
            }
            file.delete();
        }
        return refCount;
    }

    // File name suffixes, XOR-decoded when the class loads.
    private static final String[] lockFileSuffixes = {
        decode(""),
        decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


}
