/*
 * Declares a blob store addressed by string keys, with calls shaped after the Amazon S3 SDK:
 * whole-object put and get, multipart upload, listing, copy and bucket checks. Failures surface as
 * ObjectStoreException, and absent objects on read calls as its subclass ObjectNotFoundException,
 * so one catch of the base type covers both. The listing calls return the SDK's ObjectListing,
 * which listNextBatchOfObjects pages through.
 */
package com.esri.arcgis.discovery.persistence.objectstore;

import java.io.File;
import java.io.InputStream;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;

/** A key/blob store with S3-shaped calls. Keys use '/' separators. */
public interface IObjectStore {

    void delete(String key) throws ObjectStoreException;

    void deleteTree(String key) throws ObjectStoreException;

    Object getAsObject(String key) throws ObjectStoreException, ObjectNotFoundException;

    InputStream getAsInputStream(String key) throws ObjectStoreException, ObjectNotFoundException;

    ObjectStoreObjectInfo getInfo(String key) throws ObjectStoreException, ObjectNotFoundException;

    /**
     * Java picks among the three put overloads by the static type of the argument, so a File
     * passed as an Object goes to this one.
     */
    void put(String key, Object item) throws ObjectStoreException;

    void put(String key, File file) throws ObjectStoreException;

    void put(String key, InputStream is) throws ObjectStoreException;

    /** Starts a multipart upload and returns its part id. */
    String create(String key) throws ObjectStoreException;

    /**
     * Multipart upload order: create returns the part id, putPart sends numbered parts under it,
     * then commit joins them or cancel drops them; getParts returns part numbers for that id.
     */
    void putPart(String key, String partId, int partNumber, InputStream is, long contentLength)
            throws ObjectStoreException;

    void commit(String key, String partId) throws ObjectStoreException;

    void cancel(String key, String partId) throws ObjectStoreException;

    int[] getParts(String key, String partId) throws ObjectStoreException;

    boolean exists(String key) throws ObjectStoreException;

    long length(String key) throws ObjectStoreException, ObjectNotFoundException;

    String[] keys(String keyPrefix) throws ObjectStoreException;

    void rename(String oldName, String newName) throws ObjectStoreException, ObjectNotFoundException;

    String getUrl(String key) throws ObjectStoreException, ObjectNotFoundException;

    /**
     * Copy, listObjects and the two-argument exists take a bucket name as an argument, while the
     * other key calls take a key only.
     */
    void copy(String fromBucketName, String fromObjectKey, String toBucketName, String toObjectKey)
            throws ObjectStoreException, ObjectNotFoundException;

    ObjectListing listObjects(String bucketName, String objectKey)
            throws ObjectStoreException, ObjectNotFoundException;

    ObjectListing listNextBatchOfObjects(ObjectListing previousObjectListing)
            throws ObjectStoreException, ObjectNotFoundException;

    boolean bucketExists(String bucketName) throws ObjectStoreException;

    boolean exists(String bucketName, String key) throws ObjectStoreException;

    boolean createbucket(String bucketName) throws ObjectStoreException;

    /**
     * Unlike its neighbours, this method declares no checked exception.
     */
    ObjectMetadata getObjectMetadata(String key, long size);

    String getBucketName();

    /**
     * Its exception does not extend ObjectStoreException, so a catch of that type does not handle
     * it.
     */
    void checkForWritePermissions() throws ObjectStorePermissionException;

    InputStream getAsInputStream(String bucket, String prefix) throws ObjectStoreException, ObjectNotFoundException;

    void copyContents(CopyRequest request);
}
