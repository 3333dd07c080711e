/*
 * Holds only compile-time constants: upper-case setting keys such as SHARED_LOCATION and
 * S3_BUCKET, camel-case JSON field names for portals, servers and data stores, file names,
 * delimiters, snapshot type labels and one int. Every field is a static final literal, so the
 * compiler copies its value into each class that references it. After editing a value, every
 * referencing class must be recompiled, or it keeps the old text.
 */
package com.esri.arcgis.webgis;

/**
 * WebGISConstants is a class that contains constants which are used in validating and
 * parsing the backup config file. It contains static constants for validating
 * the backup config input json file.
 * 
 */
public class WebGISConstants {


  /**
   * Private and throwing, so the class cannot be instantiated even through reflection; it serves
   * only as a holder of static fields.
   */
  private WebGISConstants() {
    throw new AssertionError();
  }

  // Custom backup constants
  public static final String SHARED_FOLDER = "SHARED_LOCATION";
  public static final String BACKUP_STORE = "BACKUP_STORE";
  public static final String PORTAL_ADMIN_URL = "PORTAL_ADMIN_URL";
  public static final String PORTAL_ADMIN_USERNAME = "PORTAL_ADMIN_USERNAME";
  public static final String PORTAL_ADMIN_PASSWORD = "PORTAL_ADMIN_PASSWORD";
  /**
   * A separate key from PORTAL_ADMIN_PASSWORD, so a value stored under one is not found by a
   * lookup of the other.
   */
  public static final String PORTAL_ADMIN_PASSWORD_ENCRYPTED = "PORTAL_ADMIN_PASSWORD_ENCRYPTED";
  /**
   * The field name and its value differ: the key this constant matches is
   * INCLUDE_SCENE_TILE_CACHES, so search by that value when tracing where the setting is read.
   */
  public static final String INCLUDE_NOSQL_DATA = "INCLUDE_SCENE_TILE_CACHES";
  public static final String INCLUDE_SPATIOTEMPORAL_DATA = "INCLUDE_SPATIOTEMPORAL_DATA";
  public static final String BACKUP_RESTORE_MODE = "BACKUP_RESTORE_MODE";
  public static final String BACKUP_STORE_PROVIDER = "BACKUP_STORE_PROVIDER";
  public static final String BACKUP_LOCATION = "BACKUP_LOCATION";
  public static final String PORTAL_BACKUP_S3_BUCKET = "PORTAL_BACKUP_S3_BUCKET";
  public static final String PORTAL_BACKUP_S3_REGION = "PORTAL_BACKUP_S3_REGION";
  public static final String PORTAL_BACKUP_BLOB_ACCOUNT_NAME = "PORTAL_BACKUP_BLOB_ACCOUNT_NAME";
  public static final String PORTAL_BACKUP_BLOB_ACCOUNT_KEY = "PORTAL_BACKUP_BLOB_ACCOUNT_KEY";
  public static final String PORTAL_BACKUP_BLOB_ACCOUNT_KEY_ENCRYPTED = "PORTAL_BACKUP_BLOB_ACCOUNT_KEY_ENCRYPTED";
  public static final String PORTAL_BACKUP_BLOB_ACCOUNT_ENDPOINT = "PORTAL_BACKUP_BLOB_ACCOUNT_ENDPOINT";
  public static final String PORTAL_BACKUP_BLOB_ENDPOINT_URL = "PORTAL_BACKUP_BLOB_ENDPOINT_URL";

  // Config file constants
  public static final String WEBGIS_BACKUP_EXTENSION = ".webgissite";
  /**
   * Fixed file names; WEBGIS_BACKUP_EXTENSION includes its leading dot, so append it directly to a
   * base name without adding one.
   */
  public static final String WEBGIS_CONFIG_FILE = "webgis-config.json";
  public static final String CLOUD_REGIONS_FILE = "regionsforcloudstorage.dat";
  public static final String CURRENT_VERSION = "10.5.1";
  /**
   * Two single-character separators, a slash and a hyphen, kept apart so cloud paths and file
   * names can be split or joined independently.
   */
  public static final String CLOUD_DELIMITER = "/";
  public static final String FILE_NAME_DELIMITER = "-";
  public static final String PROVIDER = "provider";
  public static final String CONNECTION_STRING = "connectionString";
  public static final String CLOUD_REGIONS = "regions";
  public static final String CLOUD_ID = "";
  public static final String CLOUD_NAME = "name";
  public static final String CLOUD_ENDPOINT = "";
  public static final String FULL_BACKUP_TIMESTAMP = "fullBackupTimeStamp";
  public static final String FULL_RESTORE_TIMESTAMP = "fullRestoreTimeStamp";
  public static final String BACKUP_TIMESTAMP = "backupTimeStamp";
  /**
   * Same text as DATASTORE_BACKUP_FILE_NAME, so both constants address one JSON field.
   */
  public static final String BACKUP_NAME = "backupName";

  // JSON Keys
  public static final String WEBGIS_PORTAL_JSON_NAME = "portals";
  public static final String WEBGIS_SERVER_JSON_NAME = "servers";
  public static final String WEBGIS_DATASTORE_JSON_NAME = "dataStores";
  public static final String WEBGIS_LOCATION = "location";
  public static final String WEBGIS_TIMESTAMP = "baseBackupTimeStamp";
  public static final String WEBGIS_BACKUP_RESTORE_MODE = "mode";
  public static final String WEBGIS_STATUS = "status";
  /**
   * Shares the value adminURL with PORTAL_ADMIN_URL_NAME, SERVER_ADMIN_URL_NAME and
   * DATASTORE_ADMIN_URL_NAME; changing one of them alone makes the constants refer to different
   * fields.
   */
  public static final String WEBGIS_ADMINURL = "adminURL";
  public static final String WEBGIS_MESSAGE = "message";
  public static final String WEBGIS_TOTAL_TIME = "totalTime";
  /**
   * Same text as SERVER_VERSION.
   */
  public static final String WEBGIS_VERSION = "version";

  public static final String PUBLIC_PORTAL_URL_NAME = "publicPortalURL";
  public static final String PRIVATE_PORTAL_URL_NAME = "privatePortalURL";
  public static final String PRIMARY_MACHINE_URL_NAME = "primaryMachineURL";
  public static final String PORTAL_ADMIN_URL_NAME = "adminURL";
  /**
   * username and password are shared with SERVER_USENAME and SERVER_PASSWORD, so portal and server
   * entries use identical field names.
   */
  public static final String PORTAL_USENAME = "username";
  public static final String PORTAL_PASSWORD = "password";
  public static final String PORTAL_PROVIDER_TYPE = "providerType";
  public static final String PORTAL_BACKUP_BUCKET_NAME = "backupBucket";
  public static final String PORTAL_BACKUP_REGION_NAME = "backupRegion";
  public static final String PORTAL_BACKUP_BLOB_CONNECTION = "blobConnnection";
  public static final String PORTAL_BACKUP_BLOB_URL = "blobUrl";
  public static final String PORTAL_BLOB_ACCOUNT_KEY = "accountKey";
  public static final String PORTAL_BLOB_ACCOUNT_NAME = "accountName";
  /**
   * Same text as CREDENTIAL_TYPE_KEY in the S3 group.
   */
  public static final String PORTAL_BLOB_CREDENTIALTYPE = "credentialType";
  public static final String PORTAL_BLOB_ACCOUNT_ENDPOINT = "accountEndpoint";
  public static final String PORTAL_BLOB_IS_ACCOUNT_KEY_ENCRYPTED = "isEncrypted";

  /**
   * Same text as DATASTORE_REGISTERED_SERVER_URL_NAME.
   */
  public static final String PUBLIC_SERVER_URL_NAME = "serverURL";
  public static final String SERVER_ADMIN_URL_NAME = "adminURL";
  public static final String IS_HOSTED_SERVER = "isHosted";
  public static final String SERVER_USENAME = "username";
  public static final String SERVER_PASSWORD = "password";
  public static final String SERVER_ID = "";
  public static final String SERVER_VERSION = "version";

  public static final String DATASTORE_REGISTERED_SERVER_URL_NAME = "serverURL";
  public static final String DATASTORE_ADMIN_URL_NAME = "adminURL";
  public static final String DATASTORE_ROLE_NAME = "role";
  public static final String DATASTORE_BACKUP_FOLDER_NAME = "backupLoc";
  public static final String DATASTORE_BACKUP_FILE_NAME = "backupName";
  public static final String DATASTORE_INCLUDE_NOSQLDATA_NAME = "includeNoSQLData";
  public static final String DATASTORE_SPATIOTEMPORAL_DATA_NAME = "includeSpatioTempData";
  public static final String DATASTORE_JSON_KEY_NAME = "dataStore";
  public static final String DATASTORE_STAGING_FOLDER_NAME = "stagingDir";

  public static final String DATASTORE_ID = "";
  public static final String DATASTORE_STORE_TYPES = "storeTypes";
  public static final String DATASTORE_ANCESTORS = "ancestors";
  public static final String DATASTORE_RELATIONAL = "relational";
  public static final String DATASTORE_TILECACHE = "tileCache";
  public static final String DATASTORE_SPATIOTEMPORAL = "spatioTemporal";
  public static final String DATASTORE_DS_FEATURE = "dsFeature";
  public static final String DATASTORE_STORE_TYPE = "storeType";
  public static final String DATASTORE_MACHINES = "machines";
  /**
   * Field names inside a snapshot entry; the type field takes one of the two values that follow,
   * FullSnapshot or IncrementalSnapshot, matched exactly including case.
   */
  public static final String DATASTORE_SNAPSHOT_NAME = "name";
  public static final String DATASTORE_SNAPSHOT_TYPE_NAME = "type";
  public static final String DATASTORE_FULL_SNAPSHOT = "FullSnapshot";
  public static final String DATASTORE_INCREMENTAL_SNAPSHOT = "IncrementalSnapshot";

  // S3 Config
  public static final String S3_ACCESSKEY = "S3_ACCESSKEY";
  /**
   * These upper-case S3_* keys are distinct strings from the camel-case JSON names further down,
   * such as accessKeyId, secretAccessKey and bucketName.
   */
  public static final String S3_SECRETKEY = "S3_SECRETKEY";
  public static final String S3_BUCKET = "S3_BUCKET";
  public static final String S3_CREDENTIALTYPE = "S3_CREDENTIALTYPE";
  public static final String S3_REGION = "S3_REGION";
  public static final String S3_BACKUP_NAME = "S3_BACKUP_NAME";
  public static final String S3_BACKUP_FOLDER_NAME = "";
  public static final String S3_CREDENTIAL_TYPE_IAMROLE = "";
  public static final String S3_CREDENTIAL_TYPE_ACCESSKEY = "accessKey";
  public static final String S3_ENCRYPTED = "S3_ENCRYPTED";
  public static final String CREDENTIAL_TYPE_KEY = "credentialType";
  public static final String AWS_ACCESS_KEY_ID = "accessKeyId";
  public static final String AWS_SECRET_KEY = "secretAccessKey";
  public static final String AWS_REGION = "region";
  public static final String BUCKET_NAME = "bucketName";

  public static final String REGIONS_FILE = "regionsFile";

  /**
   * The only int constant; like the strings, its value is inlined at compile time into each class
   * that reads it.
   */
  public static final int NUM_THREADS = 8;
}
