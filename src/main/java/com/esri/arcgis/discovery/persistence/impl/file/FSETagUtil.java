package com.esri.arcgis.discovery.persistence.impl.file;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;

/**
 * Stores ETags as timestamps in small files kept next to the stored files.
 */
public class FSETagUtil
{

    // File name suffixes, XOR-decoded when the class loads.
    private static final String[] eTagSuffixes = {
        decode(""),
        decode(""),
        decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Writes a new ETag for docID and returns it.
     */
    public static long writeETag(
        String indexDirectory,
        String docID) throws Exception {
        long eTag = System.currentTimeMillis() + 1000;

        FSLockUtil.lockAndWriteFile(
            String.valueOf(eTag),
            indexDirectory + File.separator + docID + eTagSuffixes[0]);

        return eTag;
    }

    /**
     * Reads the stored ETag of docID.
     */
    public static long readETag(
        String indexDirectory,
        String docID) throws Exception {
        return Long.parseLong(FileUtil.readFileAsString(indexDirectory + File.separator + docID
            + FSETagUtil.eTagSuffixes[1]));
    }

    /**
     * Convenience method to see if the ETag on the document is equal to expectedETag.
     */
    public static boolean areETagsEqual(
        String indexDirectory,
        String docID,
        long expectedETag) {
        try {
            return (readETag(indexDirectory, docID) == expectedETag);
        }
        catch (Exception e) {
            return false;
        }

    }

    public static boolean eTagExists(
        String indexDirectory,
        String docID) {
        return new File(
            indexDirectory + File.separator + docID + eTagSuffixes[2]).exists();
    }

}
