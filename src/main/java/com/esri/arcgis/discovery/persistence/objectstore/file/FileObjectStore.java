/*
 * Stores objects as files under a base folder, turning each slash-separated key into a path
 * beneath it through keyToFullPath, which refuses any key whose normalized path would leave that
 * folder. Serialized objects, copied files and streams are written by the put methods and read
 * back by getAsObject or getAsInputStream; a file that can't be opened is reported as
 * ObjectNotFoundException, and other failures are wrapped in ObjectStoreException. Multipart
 * uploads run create, then putPart once per numbered part, then commit or cancel. The parts sit in
 * a folder named by a random id next to the key's target file, and commit joins them in numeric
 * order into that file. All log and error texts are taken by index from a message table that a
 * static initializer builds when the class loads.
 */
package com.esri.arcgis.discovery.persistence.objectstore.file;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.esri.arcgis.discovery.persistence.objectstore.CopyRequest;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreObjectInfo;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStorePermissionException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An Object Store that uses a local folder
 *
 */
public class FileObjectStore implements IObjectStore {

	/**
	 * commons logging logger
	 */
	private static final Log log = LogFactory.getLog(FileObjectStore.class);

	/**
	 * Path to the base folder for the object store
	 */
	protected String basedir = null;

	/**
	 * Constructor
	 * 
	 * @param basedir
	 *            base folder for the object store
	 */
	public FileObjectStore(String basedir) {
		super();
		// Every later key is resolved against this value as given; it is not checked or normalized
		// here, and a relative folder is resolved against the working directory.
		this.basedir = basedir;
		log.info(messages[26] + basedir);
	}

	/**
	 * @param basedir
	 *            to set the basedir
	 */
	public void setBaseDir(String basedir) {
		// Takes effect from the next call, so a parts folder made by create under the old folder
		// is no longer found by putPart, commit, cancel or getParts.
		this.basedir = basedir;
	}

	/**
	 * @return the base dir
	 */
	public String getBaseDir() {
		return this.basedir;
	}
	
	public static boolean toggleFlag = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(String key) throws ObjectStoreException {
		String fullPath = keyToFullPath(key);
		log.info(messages[35] + fullPath);
		try {
			// File.delete reports failure by returning false rather than throwing, so a missing
			// file or a non-empty folder still lets this method return normally; the catch only
			// sees runtime errors.
			new File(fullPath).delete();
		} catch (Exception e) {
			throw new ObjectStoreException(messages[36] + fullPath, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteTree(String key) throws ObjectStoreException {
		String fullPath = keyToFullPath(key);
		log.info(messages[6] + fullPath);
		try {
			// Removes the folder and everything below it, deepest entries first; a path that does
			// not exist makes deleteDirectory return false, which is not treated as an error.
			deleteDirectory(new File(fullPath));
		} catch (Exception e) {
			throw new ObjectStoreException(messages[5] + fullPath, e);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws ObjectStoreException
	 */
	@Override
	public Object getAsObject(String key) throws ObjectStoreException,
			ObjectNotFoundException {
		log.debug(messages[19] + key);
		String fullPath = keyToFullPath(key);

		ObjectInputStream ois = null;
		try {
			// Reads back a single Java-serialized object of the kind put(key, Object) writes. A
			// failed open leaves ois null, which closeQuietly in the finally block accepts.
			ois = new ObjectInputStream(new FileInputStream(fullPath));
			return ois.readObject();
		} catch (FileNotFoundException e) {
			throw new ObjectNotFoundException(messages[17] + fullPath, e);
		} catch (Exception e) {
			throw new ObjectStoreException(messages[18] + fullPath, e);
		}  finally {
			IOUtils.closeQuietly(ois);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getAsInputStream(String key) throws ObjectStoreException,
			ObjectNotFoundException {
		log.debug(messages[0] + key);
		String fullpath = keyToFullPath(key);

		try {
			// The stream is returned open and is not closed here, so the caller owns it and must
			// close it.
			return new BufferedInputStream(new FileInputStream(
					fullpath));
		} catch (FileNotFoundException e) {
			throw new ObjectNotFoundException(messages[2] + fullpath, e);
		} catch (Exception e) {
			throw new ObjectStoreException(messages[1] + fullpath, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectStoreObjectInfo getInfo(String key) throws ObjectStoreException,
			ObjectNotFoundException {
		// Checks exists first, so a key that names a folder is reported as not found. The etag is
		// the last-modified time in hex (4096 ms gives "1000"), so two writes within the clock's
		// resolution share an etag.
		if (!exists(key))
			throw new ObjectNotFoundException(messages[4] + key);

		String fullpath = keyToFullPath(key);
		try {
			File file = new File(fullpath);

			ObjectStoreObjectInfo info = new ObjectStoreObjectInfo();
			info.setEtag(Long.toHexString(file.lastModified()));
			info.setSize(file.length());
			info.setLastModified(new Date(file.lastModified()));
			return info;
		} catch (Exception e) {
			throw new ObjectStoreException(messages[3] + fullpath, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(String key, Object item) throws ObjectStoreException {
		log.debug(messages[20] + key);
		String fullpath = keyToFullPath(key);

		ObjectOutputStream oos =null;
		try {
			// Parent folders are made first so a nested key such as "a/b/c" can be written;
			// FileOutputStream then truncates any existing file, so put overwrites.
			createDirs(fullpath);

			oos =  new ObjectOutputStream(new FileOutputStream(
					fullpath));
			// The item must be Serializable, otherwise the NotSerializableException reaches the
			// caller wrapped in ObjectStoreException.
			oos.writeObject(item);
		} catch (Exception e) {
			throw new ObjectStoreException(messages[21] + fullpath, e);
		} finally {
			IOUtils.closeQuietly(oos);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(String key, File file) throws ObjectStoreException {
		log.info(messages[43] + key);
		String fullpath = keyToFullPath(key);

	    FileInputStream fis = null;
	    FileOutputStream fos = null;
		try {
			createDirs(fullpath);

			fis = new FileInputStream(file);
			fos = new FileOutputStream(fullpath);
			// Copies the bytes and leaves the source file in place.
			IOUtils.copy(fis, fos);
		} catch (Exception e) {
			throw new ObjectStoreException(messages[42] + fullpath, e);
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(String key, InputStream is) throws ObjectStoreException {
		log.info(messages[34] + key);
		String fullpath = keyToFullPath(key);

		 FileOutputStream fos =null;
		try {
			createDirs(fullpath);

			fos = new FileOutputStream(fullpath);
			// The input stream is read to its end but not closed here; rename depends on that,
			// since it closes the stream itself before deleting the old key.
			IOUtils.copy(is, fos);
		} catch (Exception e) {
			throw new ObjectStoreException(messages[33] + fullpath, e);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String create(String key) throws ObjectStoreException {
		log.info(messages[32] + key);
		String fullPath = keyToFullPath(key);
		try {
			// The parts folder is a sibling of the key's file: key "up/data.bin" gives
			// basedir/up/<id>, and mkdirs also makes "up". The returned id must be passed, with
			// the same key, to putPart, commit, cancel and getParts. Ids are random and are not
			// checked against existing folders.
			String partId = getShortUniqueId();
	
			final File parent = new File(fullPath).getParentFile();
	
			final File file = new File(parent, partId);
			file.mkdirs();
			return partId;
		} catch (Exception e) {
			throw new ObjectStoreException(messages[31] + fullPath, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putPart(String key, String partId, int partNumber, InputStream is, long contentLength) throws ObjectStoreException {
		log.info(messages[22] + partNumber + messages[24] + key);
		String fullpath = keyToFullPath(key);

		FileOutputStream fos =null;
		try {
			final File parent = new File(fullpath).getParentFile();
			final File partsDir = new File(parent, partId);
			// The partId comes from the caller and is joined to the path after keyToFullPath has
			// run, so it is checked on its own here; the folder must also already exist, meaning
			// create ran first for the same key.
			if (!isInBaseDir(partsDir) || !partsDir.exists())
				throw new ObjectStoreException(messages[25]);

			// Each part is a file named by its decimal number, so sending the same number again
			// replaces that part.
			File partFile = new File(partsDir, Integer.toString(partNumber));

			fos = new FileOutputStream(partFile);
			IOUtils.copy(is, fos);
		} catch (Exception e) {
			throw new ObjectStoreException(messages[23] + fullpath, e);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	@Override
	public void commit(final String key, final String partId) throws ObjectStoreException {
		log.info(messages[29] + key);
		 String fullPath = keyToFullPath(key);

		FileOutputStream fos =null;
		FileInputStream fis =null;
		try {
			 File parent = new File(fullPath).getParentFile();
	
			 File commitDir = new File(parent, partId);
			// The parts folder is checked the same way as in putPart; the output file at fullPath
			// is created or truncated only after that check passes.
			if (isInBaseDir(commitDir) && commitDir.exists()) {
				 FileChannel dest  =  null;
				fos =new FileOutputStream(fullPath);
				dest = fos.getChannel();
	
				 File[] children = commitDir.listFiles();
				// Sort these by number, 1,2,3, etc
				Arrays.sort(children, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						// Sorting by parsed number puts "10" after "2", where a name sort would
						// not; every entry name must parse as an integer, or the
						// NumberFormatException ends the commit as an ObjectStoreException.
						return Integer.parseInt(o1.getName())
								- Integer.parseInt(o2.getName());
					}

				});
				
				for (  int i = 0; i < children.length; i++) {
	
					if (children[i].isFile()) {
						FileChannel src  = null;
						// fis is reused for each part and closed at the end of each pass, so the
						// finally block only has to close the last one if a transfer fails.
						fis = new FileInputStream(children[i]);
						src = fis.getChannel();
						// one transfer may move fewer bytes than asked: go on until the part is copied
						for (long done = 0; done < src.size(); ) {
							done += src.transferTo(done, src.size() - done, dest);
						}
						fis.close();
					}
				}
				// The output is closed before the parts are removed, so if any copy fails the
				// parts folder survives and commit can run again, truncating the output and
				// starting over.
				fos.close();
				deleteDirectory(commitDir);
	
			} else {
				throw new ObjectStoreException(messages[27]);
			}
		} catch (Exception e) {
			throw new ObjectStoreException(messages[28] + fullPath, e);
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel(String key, final String partId) throws ObjectStoreException {
		log.info(messages[13] + key);
		String fullPath = keyToFullPath(key);
		try {
			 File parent = new File(fullPath).getParentFile();
	
			
			final File commitDir = new File(parent, partId);
			if (isInBaseDir(commitDir) && commitDir.exists()) {
				// After the parts are removed, the key's parent folder is also deleted;
				// File.delete refuses a non-empty folder, so it goes only when nothing else is
				// left in it.
				deleteDirectory(commitDir);
				parent.delete();
			} else {
				throw new ObjectStoreException(messages[12]);
			}
		} catch (Exception e) {
			throw new ObjectStoreException(messages[11] + fullPath, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] getParts(final String key, final String partId) throws ObjectStoreException {
		String fullPath = keyToFullPath(key);
		try {
			final File parent = new File(fullPath).getParentFile();
	
			final File partsFolder = new File(parent, partId);
	
			if (isInBaseDir(partsFolder) && partsFolder.exists()) {
	
				final File[] children = partsFolder.listFiles();
				// Sort these by number, 1,2,3, etc
				Arrays.sort(children, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						return Integer.parseInt(o1.getName())
								- Integer.parseInt(o2.getName());
					}
				});
	
				// The array holds one slot per folder entry in sorted order, so parts 3 and 1 give
				// [1, 3]; a slot whose entry is not a regular file keeps the default 0.
				final int[] parts = new int[children.length];
				for (int i = 0; i < children.length; i++) {
					if (children[i].isFile()) {
						parts[i] = Integer.parseInt(children[i].getName());
					}
				}
	
				return parts;
	
			} else {
				throw new ObjectStoreException(messages[40]);
			}
		} catch (Exception e) {
			throw new ObjectStoreException(messages[41] + fullPath, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean exists(String key) throws ObjectStoreException {
		log.debug(messages[9] + key);
		String fullpath = keyToFullPath(key);

		try {
			File file = new File(fullpath);
			// Only a regular file counts, so a folder key, such as a prefix or a parts folder,
			// returns false.
			return file.exists() && file.isFile();
		} catch (Exception e) {
			throw new ObjectStoreException(messages[10] + fullpath, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long length(String key) throws ObjectStoreException,
			ObjectNotFoundException {
		log.debug(messages[44] + key);
		// The same exists check as getInfo, so a folder key raises ObjectNotFoundException rather
		// than returning a size.
		if (!exists(key))
			throw new ObjectNotFoundException(messages[45] + key);

		String fullpath = keyToFullPath(key);
		try {
			return new File(fullpath).length();
		} catch (Exception e) {
			throw new ObjectStoreException(messages[46] + fullpath, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] keys(String keyPrefix) throws ObjectStoreException {
		final String fullPath = keyToFullPath(keyPrefix);
		log.debug(messages[8] + fullPath);

		final ArrayList<String> allFiles = new ArrayList<String>();

		try {
			File file = new File(fullPath);
			// listFiles returns null when the path is not a folder or cannot be read, so a prefix
			// that names a file or nothing gives an empty array.
			File[] subFilesAndDirs = file.listFiles();
			if (subFilesAndDirs == null)
				return new String[0];
			for ( int i = 0; i < subFilesAndDirs.length; i++) {

				if (subFilesAndDirs[i].isDirectory()) {
					// Recursing on the relative key lets keyToFullPath rebuild and recheck the
					// full path. Only files are returned, depth first, in listFiles order, and
					// part files inside unfinished upload folders show up as keys too.
					List<String> subFiles = Arrays.asList(keys(getRelativePath(subFilesAndDirs[i].getPath()))); //  recursive
					allFiles.addAll(subFiles);
				} else if (subFilesAndDirs[i].isFile()) {
					allFiles.add(getRelativePath(subFilesAndDirs[i].getPath()));
				} 
			}
			return allFiles.toArray(new String[0]);
		} catch (Exception e) {
			throw new ObjectStoreException(messages[7]
					+ keyPrefix, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rename(String oldName, String newName)
			throws ObjectStoreException, ObjectNotFoundException {
		InputStream is = null;
		try {
			is = getAsInputStream(oldName);
			put(newName, is);
			// The source stream is closed before delete because an open file can stop deletion on
			// some platforms. closeQuietly in the finally block covers the paths where an
			// exception skips this line.
			is.close();
			delete(oldName);
		} catch (ObjectNotFoundException e) {
			// Rethrown unwrapped so callers can tell a missing source from other failures.
			throw e;
		} catch (Exception e) {
			throw new ObjectStoreException(messages[39] + oldName
					+ messages[38] + newName, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(String key) throws ObjectStoreException,
			ObjectNotFoundException {
		return null;
	}

	/**
	 * Get full path of file/folder in the object store given a relative file
	 * path
	 * 
	 * @param filePath
	 *            relative file/folder path
	 * @return absolute file/folder path
	 * @throws ObjectStoreException
	 *             Throws on exception
	 */
	protected String keyToFullPath(String filePath) throws ObjectStoreException {
		String fullPath;
		try {
			// Forward slashes in the key become the platform separator: base "C:/store" and key
			// "a/b" give "C:\store\a\b" on Windows. A key such as "../x" normalizes to a path
			// outside the base, so it is rejected.
			fullPath = (basedir + File.separator + filePath).replace('/',
					File.separatorChar);
			if (isInBaseDir(new File(fullPath)))
				return fullPath;
		} catch (Exception e) {
			throw new ObjectStoreException(messages[30] + filePath, e);
		}
		throw new ObjectStoreException(messages[30] + filePath);
	}

	private boolean isInBaseDir(File file) {
		// The separator appended to the base folder is dropped again by normalization.
		// Path.startsWith compares whole name elements, so "/data2/x" does not count as inside
		// "/data". Both paths are made absolute and have "." and ".." resolved before the
		// comparison.
		Path base = Paths.get(basedir + File.separator).toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	/**
	 * Get the relative path key from the full file path
	 * 
	 * @param fullPath
	 *            the full path of the folder/file in object store
	 * @return the relative path key
	 * @throws ObjectStoreException
	 *             Throws on exception
	 */
	protected String getRelativePath(String fullPath)
			throws ObjectStoreException {
		try {
			// The base path is switched to the platform separator and adjusted by a pattern pair
			// from the message table; the result is then used as a regular expression, and every
			// match is removed from fullPath.
			String innerPath = basedir + "";
			innerPath = innerPath.replace('/', File.separatorChar);
			innerPath = innerPath.replace('\\', File.separatorChar);
			innerPath = innerPath.replaceAll(messages[15], messages[14]);
			fullPath = fullPath.replaceAll(innerPath, "");

			return fullPath.replace('\\', '/'); // convert windows slashes into
												// generals (we're using general
												// slashes for keys)
		} catch (Exception e) {
			throw new ObjectStoreException(messages[16] + fullPath, e);
		}
	}

	/**
	 * Create all the necessary directories leading up to a file so that any
	 * subsequent writes will succeed. This is like mkdir -p.
	 * 
	 * @param fullpath
	 *            full path of file to create
	 * @throws ObjectStoreException
	 *             Throws on exception
	 */
	protected void createDirs(String fullpath) throws ObjectStoreException {
		try {
			final File file = new File(fullpath);
			// getParentFile is never null here, because keyToFullPath always puts a separator
			// after basedir; mkdirs returns false when the folders already exist, and that result
			// is ignored.
			file.getParentFile().mkdirs();
		} catch (Exception e) {
			throw new ObjectStoreException(messages[37], e);
		}
	}

	public static boolean deleteDirectory(File path) {

		// Children are removed before their folder because File.delete only removes empty folders.
		// Only the final delete decides the return value, so a child that cannot be deleted shows
		// up as false.
		if (!path.exists())
			return false;
		File[] files = path.listFiles();

		for (int i = 0; i < files.length; i++) {

			if (files[i].isDirectory()) {
				deleteDirectory(files[i]);
			}

			else {

				files[i].delete();
			}
		}
		return (path.delete());
	}

	/**
	 * Does nothing for this store.
	 * 
	 * @param fullpath
	 *            full path of file that was deleted
	 * @throws ObjectStoreException
	 *             Throws on exception
	 */
	protected void deleteEmptyDirs(String fullpath) throws ObjectStoreException {
	}

	/**
	 * Return a random 16-character alphanumeric id
	 * 
	 * @return the unique id
	 */
	static public String getShortUniqueId() {
		return getShortUniqueId(null);
	}

	/**
	 * Return a random 16-character alphanumeric id
	 * 
	 * @param prefix
	 *            a prefix to use before the unique id
	 * 
	 * @return the unique id
	 */
	static public String getShortUniqueId(final String prefix) {
		// Draws 16 characters from letters and digits; a null prefix returns the bare id.
		String s = RandomStringUtils.randomAlphanumeric(16);
		if (prefix != null)
			return prefix + s;
		else
			return s;
	}

	@Override
	public void copy(String fromBucketName, String fromObjectKey,
			String toBucketName, String toObjectKey)
			throws ObjectStoreException, ObjectNotFoundException {
		
	}

	@Override
	public ObjectListing listObjects(String bucketName, String objectKey)
			throws ObjectStoreException, ObjectNotFoundException {
		return null;
	}

	@Override
	public ObjectListing listNextBatchOfObjects(
			ObjectListing previousObjectListing) throws ObjectStoreException,
			ObjectNotFoundException {
		return null;
	}

	@Override
	public boolean bucketExists(String bucketName) throws ObjectStoreException {
		return false;
	}

	@Override
	public boolean exists(String bucketName, String key) throws ObjectStoreException {
		return false;
	}

	@Override
	public boolean createbucket(String bucketName) throws ObjectStoreException {
		return false;
	}

	@Override
	public ObjectMetadata getObjectMetadata(String key, long size) {
		return null;
	}

	@Override
	public String getBucketName() {
		return null;
	}

	@Override
	public void checkForWritePermissions() throws ObjectStorePermissionException {
		
	}

	@Override
	public InputStream getAsInputStream(String bucket, String prefix)
			throws ObjectStoreException, ObjectNotFoundException {
		return null;
	}

	@Override
	public void copyContents(CopyRequest item) {
		
	}
	
	/**
	 * Entries are looked up by position throughout the class, so inserting or reordering one
	 * changes every message that uses a later index. The static initializer fills the table when
	 * the class loads, before any constructor runs.
	 */
	private static final String[] messages;

	static {
		// message strings are stored XOR-encoded
		String[] s = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		// Each entry is decoded once, when the class loads, rather than on every use.
		for (int i = 0; i < s.length; i++) {
			s[i] = decode(s[i]);
		}

		messages = s;
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, so decoding an already
	 * decoded string restores the encoded form. Interning lets identical messages share one String
	 * instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 70;
				break;
			case 1:
				key = 100;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 123;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
