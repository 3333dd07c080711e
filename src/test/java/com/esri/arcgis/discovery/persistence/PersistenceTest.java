/*
 * Tests the file-based persistence layer on JUnit temp folders. FileObjectStore is checked for
 * put, get, rename and delete with three input kinds, for multipart upload with out-of-order
 * parts, commit and cancel, and for refusing keys that climb above its base folder. FSLockUtil,
 * FSLockManager and FSETagUtil are checked for the files and results they leave behind, including
 * a child JVM that holds an OS file lock. DBConfigPersistence is driven against an in-memory H2
 * database, asserting which exception each call raises.
 */
package com.esri.arcgis.discovery.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.persistence.impl.DBConfigPersistence;
import com.esri.arcgis.discovery.persistence.impl.file.FSETagUtil;
import com.esri.arcgis.discovery.persistence.impl.file.FSLock;
import com.esri.arcgis.discovery.persistence.impl.file.FSLockManager;
import com.esri.arcgis.discovery.persistence.impl.file.FSLockUtil;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException;
import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {

    @TempDir
    Path dir;

    /**
     * Uses the platform default charset; the tests pass only ASCII, so byte lengths equal
     * character counts.
     */
    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Reads the whole stream and always closes it, so no handle stays open for a later rename or
     * delete.
     */
    private static String read(InputStream is) throws Exception {
        try (InputStream i = is) {
            return new String(i.readAllBytes());
        }
    }

    @Test
    void fileObjectStorePutGetRenameDelete() throws Exception {
        // The store is rooted at the temp folder, and each '/' in a key makes a sub-folder below
        // it.
        FileObjectStore s = new FileObjectStore(dir.toString());
        File src = Files.writeString(dir.resolve("src.txt"), "file").toFile();
        // The cast selects the Object overload of put instead of a more specific one; the value is
        // read back through getAsObject.
        s.put("k/obj", (Object) "value");
        s.put("k/file.txt", src);
        s.put("k/sub/stream.txt", in("abc"));

        assertEquals("value", s.getAsObject("k/obj"));
        assertEquals("file", read(s.getAsInputStream("k/file.txt")));
        assertTrue(s.exists("k/sub/stream.txt"));
        // exists is true for a stored object but false for the folder k/sub that holds one.
        assertFalse(s.exists("k/sub"));
        // The text abc is 3 bytes, and both length and getInfo's size report that.
        assertEquals(3, s.length("k/sub/stream.txt"));
        assertEquals(3, s.getInfo("k/sub/stream.txt").getSize());
        // keys are relative to the base folder and start with '/'
        String[] keys = s.keys("k");
        Arrays.sort(keys);
        // The listing is recursive, so k/sub/stream.txt appears beside the two direct entries; it
        // is sorted first because the listing order is not fixed.
        assertArrayEquals(new String[] {"/k/file.txt", "/k/obj", "/k/sub/stream.txt"}, keys);

        // Rename moves the contents, and the old key no longer exists.
        s.rename("k/file.txt", "k/renamed.txt");
        assertFalse(s.exists("k/file.txt"));
        assertEquals("file", read(s.getAsInputStream("k/renamed.txt")));
        s.delete("k/renamed.txt");
        assertThrows(ObjectNotFoundException.class, () -> s.getAsInputStream("k/renamed.txt"));
        // Renaming a key that was never stored fails the same way as reading a deleted one.
        assertThrows(ObjectNotFoundException.class, () -> s.rename("k/missing", "k/x"));
        // deleteTree removes every object under k and the k folder itself.
        s.deleteTree("k");
        assertFalse(s.exists("k/obj"));
        assertFalse(dir.resolve("k").toFile().exists());
    }

    @Test
    void fileObjectStoreMultipartCommitAndCancel() throws Exception {
        FileObjectStore s = new FileObjectStore(dir.toString());
        // create returns an upload id that every later part, commit or cancel call must pass.
        String id = s.create("up/big.bin");
        // Parts arrive out of order, part 2 with 5 bytes before part 1 with 6, and getParts lists
        // them sorted as 1, 2.
        s.putPart("up/big.bin", id, 2, in("world"), 5);
        s.putPart("up/big.bin", id, 1, in("hello "), 6);
        assertArrayEquals(new int[] {1, 2}, s.getParts("up/big.bin", id));
        // Commit joins the parts by number: the 6-byte hello-with-space plus the 5-byte world
        // gives the 11-byte hello world.
        s.commit("up/big.bin", id);
        assertEquals("hello world", read(s.getAsInputStream("up/big.bin")));
        // After commit the upload id is gone, so listing its parts throws.
        assertThrows(ObjectStoreException.class, () -> s.getParts("up/big.bin", id));

        String id2 = s.create("m/c.bin");
        s.cancel("m/c.bin", id2);
        // cancel removes the parts folder and the (now empty) parent folder
        assertFalse(dir.resolve("m").toFile().exists());
        // A cancelled upload id can no longer be committed.
        assertThrows(ObjectStoreException.class, () -> s.commit("m/c.bin", id2));
    }

    @Test
    void fileObjectStoreRefusesKeysOutsideBase() {
        // The base is dir/base, so ../x would resolve to dir/x, one level above it.
        FileObjectStore s = new FileObjectStore(dir.resolve("base").toString());
        ObjectStoreException e = assertThrows(ObjectStoreException.class, () -> s.put("../x", in("x")));
        assertEquals("../x", e.getMessage()); // messages[] are blank, so only the key remains
        // The key is refused before anything is written, so nothing appears at dir/x.
        assertFalse(dir.resolve("x").toFile().exists());
    }

    // Blank lock/ETag suffixes: the lock files are the data files.
    @Test
    void lockAndWriteLeavesNoFile() throws Exception {
        String f = Files.writeString(dir.resolve("doc.txt"), "old").toString();
        // Both overloads, text and stream, leave the target path absent after writing.
        FSLockUtil.lockAndWriteFile("new", f);
        assertFalse(new File(f).exists());
        FSLockUtil.lockAndWriteFile(in("new"), f);
        assertFalse(new File(f).exists());
    }

    @Test
    void lockAndReadDeletesTheDocumentThenFails() throws Exception {
        String f = Files.writeString(dir.resolve("doc.txt"), "data").toString();
        // Reading an existing document throws NoSuchFileException and leaves the document deleted.
        assertThrows(NoSuchFileException.class, () -> FSLockUtil.lockAndReadFileAsString(f));
        assertFalse(new File(f).exists());
        assertNull(FSLockUtil.lockAndReadFileAsString(f)); // missing file gives null
        // The earlier read removed the file, so it is written again before each further check.
        Files.writeString(Path.of(f), "data");
        assertThrows(NoSuchFileException.class, () -> FSLockUtil.lockAndReadFileAsBytes(f));
        Files.writeString(Path.of(f), "data");
        assertFalse(FSLockUtil.lockAndDeleteFile(new File(f))); // the write lock already deleted it
        assertFalse(new File(f).exists());
    }

    @Test
    void lockManagerLocksDeleteTheFile() throws Exception {
        String f = Files.writeString(dir.resolve("doc.txt"), "data").toString();
        // tryWriteLock returns a lock object, after which the document path no longer exists;
        // releasing it returns 0, while releasing the read lock below returns -1.
        FSLock w = FSLockManager.tryWriteLock(f);
        assertNotNull(w);
        assertFalse(new File(f).exists());
        assertEquals(0, w.release());
        FSLock r = FSLockManager.readLock(f, 100); // creates the file, then deletes it as the "write lock"
        assertNotNull(r);
        assertFalse(new File(f).exists());
        assertEquals(-1, r.release());
    }

    @Test
    void lockRetriesCloseWhatTheyOpen() throws Exception {
        // another process holds the file's lock until its input ends
        Path f = Files.writeString(dir.resolve("held.txt"), "data");
        // A single-file Java program, run in the JDK launcher's source mode, that opens the file
        // for writing, takes an exclusive FileChannel lock, prints one line to show it holds the
        // lock, then blocks reading its stdin.
        Path holder = Files.writeString(dir.resolve("Hold.java"), "public class Hold { public static void main(String[] a)"
                + " throws Exception { try (java.nio.channels.FileChannel c = java.nio.channels.FileChannel.open("
                + "java.nio.file.Path.of(a[0]), java.nio.file.StandardOpenOption.WRITE)) {"
                + " c.lock(); System.out.println(); System.in.read(); } } }");
        // Starts the java binary of the running JDK; the child's stdin is left open, so it keeps
        // the lock until it is destroyed.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                holder.toString(), f.toString()).start();
        try {
            // Blocks until the child prints its line; a result of -1 would mean the child's output
            // ended without that line.
            assertNotEquals(-1, p.getInputStream().read());
            // File locks are held per process, so neither lock is granted within its 1500 ms
            // timeout and both calls return null.
            assertNull(FSLockManager.writeLock(f.toString(), 1500));
            assertNull(FSLockManager.readLock(f.toString(), 1500));
            // no descriptor of this process is left open on the file
            List<Path> open = new ArrayList<Path>();
            // Each /proc/self/fd entry on Linux is a symbolic link to whatever that descriptor has
            // open.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                // A descriptor, such as the one used to list the directory, may close before its
                // link is read; such entries are skipped.
                try {
                    open.add(Files.readSymbolicLink(fd.toPath()));
                } catch (IOException closedMeanwhile) {
                }
            }
            // toRealPath resolves any symlinks in the temp path so it can equal the resolved link
            // targets.
            assertFalse(open.contains(f.toRealPath()));
        } finally {
            // Destroying the child releases its lock; its stdin is never closed, so it would not
            // end on its own.
            p.destroy();
        }
    }

    @Test
    void etagIsWrittenButCannotBeRead() throws Exception {
        String d = dir.toString();
        long before = System.currentTimeMillis();
        assertTrue(FSETagUtil.writeETag(d, "doc") >= before + 1000);
        // The ETag just written for doc is reported absent, cannot be read, and does not equal the
        // earlier timestamp.
        assertFalse(FSETagUtil.eTagExists(d, "doc"));
        assertThrows(NoSuchFileException.class, () -> FSETagUtil.readETag(d, "doc"));
        assertFalse(FSETagUtil.areETagsEqual(d, "doc", before));
    }

    // Blank SQL strings: statements are empty, so every call fails in H2.
    @Test
    void dbConfigPersistenceWithBlankSql() throws Exception {
        DBConfigPersistence db = new DBConfigPersistence();
        // Connects to an in-memory H2 database; every assertion below runs before the disconnect
        // in finally.
        db.connect(new ConfigPersistenceConnection("org.h2.Driver", "jdbc:h2:mem:pt", "sa", ""));
        try {
            // An item i in container a/b holding one byte of content, which the put below sends as
            // an ITEM request.
            ConfigItem ci = new ConfigItem();
            ci.setContainerName("a/b");
            ci.setConfigItemName("i");
            ci.setContent(in("c"));
            // the SQLException of binding parameter 1 is wrapped in a plain Exception
            Exception put = assertThrowsExactly(Exception.class, () -> db.put(new PutRequest(RequestType.ITEM, ci)));
            assertTrue(put.getMessage().contains("90008"));
            // Item and container gets, getAll and exists raise H2's SQLException directly, while
            // put and remove wrap it in a plain Exception.
            assertThrows(SQLException.class, () -> db.get(new GetRequest(RequestType.ITEM, "a/b", "i")));
            assertThrows(SQLException.class, () -> db.get(new GetRequest(RequestType.CONTAINER, "a", null)));
            assertThrows(SQLException.class, () -> db.getAll(new GetAllRequest("a", null)));
            assertThrows(SQLException.class, () -> db.exists(new ExistsRequest(RequestType.CONTAINER, "a", null)));
            Exception rm = assertThrowsExactly(Exception.class,
                    () -> db.remove(new RemoveRequest(RequestType.ITEM, "a/b", "i")));
            assertTrue(rm.getMessage().contains("42001")); // statement "??" is a syntax error
            // A Container sent in an ITEM put request is rejected with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class,
                    () -> db.put(new PutRequest(RequestType.ITEM, new Container())));
        } finally {
            db.disconnect();
        }
        // Connecting with a null password throws NullPointerException; this runs on a fresh
        // instance after the first has disconnected.
        assertThrows(NullPointerException.class, () -> new DBConfigPersistence().connect(
                new ConfigPersistenceConnection("org.h2.Driver", "jdbc:h2:mem:pt", "sa", null)));
    }
}
