/*
 * Holds operation names as string constants in three groups: general operations, local operations
 * with longer self-describing names, and a last group for HA, restore, restart, site key and
 * indexer actions. Every field is a static final String set from a literal, so each is a
 * compile-time constant that the compiler copies into any class using it, and a changed value only
 * takes effect there after that class is recompiled.
 */
package com.esri.arcgis.portal.admin.rest;

public class AdminOperations {
    //~ Static variables/initializers ----------------------------------------------------------------------------------

    // Operations
    public static final String CREATE_NEW_SITE = "createNewSite";
    public static final String JOIN_SITE = "joinSite";
    /**
     * Shares the value register with REGISTER_SERVER_DIR, as edit and unregister are shared too,
     * so these constants cannot be told apart by value and a lookup from value back to constant is
     * ambiguous.
     */
    public static final String REGISTER_WEB_ADAPTOR = "register";
    public static final String EDIT_WEB_ADAPTOR = "edit";
    public static final String UNREGISTER_WEB_ADAPTOR = "unregister";
    /**
     * update is the value of seven constants in this group: this one and the token, security,
     * indexer, languages, system property and log configuration updates.
     */
    public static final String UPDATE_WEB_ADAPTOR_CONFIG = "update";
    public static final String REGISTER_SERVER_DIR = "register";
    public static final String EDIT_SERVER_DIR = "edit";
    public static final String UNREGISTER_SERVER_DIR = "unregister";
    public static final String UPDATE_TOKEN_CONFIG = "update";
    public static final String UPDATE_DATABASE_ADMIN_ACCOUNT = "updateAdminAccount";
    public static final String REINDEX = "reindex";
    public static final String UPDATE_IDENTITY_STORE = "updateIdentityStore";
    public static final String TEST_IDENTITY_STORE = "testIdentityStore";
    public static final String CREATE_USER = "createUser";
    public static final String CREATE_USERS = "createUsers";
    public static final String CREATE_USERS_FROM_FILE = "createUsersFromFile";
    public static final String UPDATE_SECURITY_CONFIG = "update";
    public static final String UPDATE_INDEXER_CONFIG = "update";
    public static final String UPDATE_LANGUAGES = "update";
    public static final String SEARCH_ENTERPRISE_GROUPS = "searchEnterpriseGroups";
    public static final String SEARCH_ENTERPRISE_USERS = "searchEnterpriseUsers";
    public static final String REFRESH_USER_MEMBERSHIP = "refreshMembership";
    /**
     * Same value as REFRESH_USER_MEMBERSHIP, so user and group membership refreshes carry one
     * operation name.
     */
    public static final String REFRESH_GROUP_MEMBERSHIP = "refreshMembership";
    public static final String UPDATE_SYSTEM_PROPS = "update";
    public static final String UPDATE_LOG_CONFIG = "update";
    public static final String GET_USERS_WITHIN_ENT_GROUP = "getUsersWithinEnterpriseGroup";
    public static final String GET_ENT_GROUPS_FOR_USER = "getEnterpriseGroupsForUser";
    public static final String OAUTH_APP_CHANGE_APP_ID = "changeAppID";
    public static final String OAUTH_APP_GET_APPINFO = "getAppInfo";
    public static final String OAUTH_APP_UPDATE_APPINFO = "updateAppInfo";
    public static final String IMPORT_ENTITLEMENTS = "importEntitlements";
    /**
     * Same value as LOCAL_UPDATE_LICENSE_MANAGER, just as UPDATE_IDENTITY_STORE matches
     * LOCAL_UPDATE_IDENTITY_STORE.
     */
    public static final String UPDATE_LICENSE_MANAGER = "updateLicenseManager";
    public static final String GET_ENTITLEMENTS = "getEntitlements";
    public static final String REMOVE_ALL_ENTITLEMENTS = "removeAllEntitlements";
    public static final String RELEASE_LICENSE = "releaseLicense";
    public static final String UPDATE_ENTERPRISE_USER = "updateEnterpriseUser";
    public static final String GET_ENTERPRISE_USER = "getEnterpriseUser";
    public static final String REBUILD_ITEM_DEPENDENCIES = "rebuildItemDependencies";
    public static final String STOP_REBUILD_ITEM_DEPENDENCIES = "stopRebuildItemDependencies";

    // Local operations
    public static final String LOCAL_REGISTER_WEB_ADAPTOR = "registerWebAdaptor";
    public static final String LOCAL_EDIT_WEB_ADAPTOR = "editWebAdaptor";
    public static final String LOCAL_UNREGISTER_WEB_ADAPTOR = "unregisterWebAdaptor";
    public static final String LOCAL_EDIT_SERVER_DIR = "editDirectory";
    public static final String LOCAL_UPDATE_TOKEN_CONFIG = "updateTokenConfig";
    /**
     * Differs from UPDATE_DATABASE_ADMIN_ACCOUNT, whose value is updateAdminAccount, and String
     * equality is case-sensitive, so the capital B is part of the value.
     */
    public static final String LOCAL_UPDATE_DATABASE_ADMIN_ACCOUNT = "updateDataBaseAdminAccount";
    public static final String LOCAL_UPDATE_IDENTITY_STORE = "updateIdentityStore";
    public static final String LOCAL_UPDATE_SECURITY_CONFIG = "updateSecurityConfig";
    public static final String LOCAL_UPDATE_INDEXER_CONFIG = "updateIndexConfig";
    public static final String LOCAL_UPDATE_SYSTEM_PROPS = "updateSystemProperties";
    public static final String LOCAL_UPDATE_LICENSE_MANAGER = "updateLicenseManager";
    public static final String LOCAL_UPDATE_WEBSERVER_CERT = "updateWebServerCertificateConfig";
    public static final String LOCAL_LOG_QUERY = "logQuery";
    public static final String LOCAL_LOG_CLEAN = "logClean";
    public static final String LOCAL_LOG_EDIT = "logEdit";

    /**
     * Unlike the earlier groups, each value from here on appears only once in the class.
     */
    public static final String RESUME_HA_PLUGIN = "resumeHAPlugin";
    public static final String STOP_HA_PLUGIN = "stopHAPlugin";
    public static final String DELETE_HA_CONF = "deleteHA";
    public static final String RESTORE_PORTAL_SITE = "restore";
    public static final String ROLLBACK_HA_CONF = "rollbackHA";
    public static final String RESTART = "restart";
    public static final String SITE_KEY = "siteKey";
    public static final String START_INDEXER = "startIndexer";
    public static final String STOP_INDEXER = "stopIndexer";
    public static final String UPDATE_INDEXER_CREDENTIAL = "updateIndexCredential";
}
