/*
 * Keeps site resources as named JSON documents in the config store and changes them by
 * read-modify-write. Each method fetches a document through document() or store(), changes it in
 * memory and writes the whole document back with putDocument. Keyed documents such as web adaptors
 * and directories hold one entry per id or name, and the register, edit and unregister methods
 * check presence first so that adding and replacing stay separate. Every call goes through
 * requireConfigStore, so all methods throw PortalException when this machine has no config store
 * connection. Registering the first web adaptor also creates the shared key.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.Cryptographer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The site's system resources, all kept as documents of the config store: system properties,
 * web adaptors and their shared config, server directories, languages, indexer and licence
 * manager settings, licensed apps and the database admin account.
 *
 * The *Local methods act on this machine. The site has one machine, so the site-wide methods
 * do the same work through them.
 */
public class SystemManager {

    /**
     * Document names in the config store; each is stored as the name plus ".json", so WEB_ADAPTORS
     * lives in webadaptors.json.
     */
    static final String WEB_ADAPTORS = "webadaptors";
    static final String WEB_ADAPTOR_CONFIG = "webadaptorconfig";
    static final String DIRECTORIES = "directories";
    static final String LANGUAGES = "languages";
    static final String SYSTEM_PROPERTIES = "systemproperties";
    static final String INDEXER = "indexer";
    static final String LICENSE_MANAGER = "licensemanager";
    static final String LICENSED_APPS = "licensedapps";
    static final String DB_ADMIN = "dbadmin";
    static final String REINDEX = "reindex";

    /** The languages the portal can be set to, by code. */
    private static final String[] LANGUAGE_CODES = {"ar", "de", "en", "es", "fr", "it", "ja", "ko", "nl", "pl", "pt-BR", "ru", "sv", "zh-CN"};

    /**
     * Built once when the class loads, from PathLocator folders, and shared by all instances; only
     * reindex logs through it.
     */
    private static final Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
            PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

    public SystemManager() {
    }

    /**
     * Resolves the store again on each call by reading the connection file, and throws
     * PortalException when this machine has no config store.
     */
    private ConfigStore store() {
        return ConfigStoreFactory.requireConfigStore();
    }

    /**
     * Returns an empty object instead of null for an absent document, so callers can add entries
     * and write it back without a null check; with no keys, the list methods return empty results.
     */
    private JSONObject document(String name) {
        JSONObject doc = store().getDocument(name);
        return doc == null ? new JSONObject() : doc;
    }

    // system properties

    public SystemProperties getSystemProperties() {
        return new SystemProperties(document(SYSTEM_PROPERTIES).toString());
    }

    public void updateSystemPropertiesLocal(SystemProperties properties) {
        store().putDocument(SYSTEM_PROPERTIES, properties);
    }

    // web adaptors

    public WebAdaptor[] getAllWebAdaptors() {
        // Each top-level key is a web adaptor id mapped to its JSON, as written by
        // registerWebAdaptorLocal; the array follows the document's key iteration order.
        JSONObject doc = document(WEB_ADAPTORS);
        List<WebAdaptor> list = new ArrayList<WebAdaptor>();
        for (String id : doc.keySet()) {
            list.add(WebAdaptor.fromJSON(doc.getJSONObject(id)));
        }
        return list.toArray(new WebAdaptor[list.size()]);
    }

    public WebAdaptor getWebAdaptor(String id) {
        JSONObject doc = document(WEB_ADAPTORS);
        // Returns null for an unknown id rather than throwing, unlike the edit and unregister
        // paths.
        return doc.has(id) ? WebAdaptor.fromJSON(doc.getJSONObject(id)) : null;
    }

    public void registerWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
        registerWebAdaptorLocal(webAdaptor, clearCache);
    }

    /** Gives the web adaptor a new id and stores it; the shared key is made on the first registration. */
    public void registerWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
        // Any id the caller set is replaced, so registering the same adaptor twice gives two
        // entries under different ids.
        webAdaptor.setId(UUID.randomUUID().toString());
        JSONObject doc = document(WEB_ADAPTORS);
        doc.put(webAdaptor.getId(), webAdaptor.toJSON());
        store().putDocument(WEB_ADAPTORS, doc);
        // getWebAdaptorConfig gives null when nothing is stored, so an empty config stands in. A
        // key is generated and saved only when none exists. On the first registration the key is
        // created and written; later registrations find it and write nothing.
        WebAdaptorConfig config = getWebAdaptorConfig();
        if (config == null) {
            config = new WebAdaptorConfig(new JSONObject());
        }
        if (config.getSharedKey() == null) {
            config.setSharedKey(newSharedKey());
            updateWebAdaptorConfig(config);
        }
    }

    public void editWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
        editWebAdaptorLocal(webAdaptor, clearCache);
    }

    public void editWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
        // Throws PortalException when the id is absent instead of adding it, so new adaptors
        // arrive only through registration, which assigns the id.
        replaceEntry(WEB_ADAPTORS, webAdaptor.getId(), webAdaptor.toJSON(), "Web adaptor");
    }

    public void unregisterWebAdaptor(String id) {
        unregisterWebAdaptorLocal(id);
    }

    public void unregisterWebAdaptorLocal(String id) {
        JSONObject doc = document(WEB_ADAPTORS);
        // JSONObject.remove returns the removed value, or null when the id is absent; in that case
        // the method throws before writing, leaving the document unchanged.
        if (doc.remove(id) == null) {
            throw new PortalException("Web adaptor '" + id + "' is not registered.");
        }
        store().putDocument(WEB_ADAPTORS, doc);
    }

    /** The shared web adaptor settings, or null before any are stored. */
    public WebAdaptorConfig getWebAdaptorConfig() {
        // Returns null rather than an empty config when nothing is stored, unlike document().
        JSONObject doc = store().getDocument(WEB_ADAPTOR_CONFIG);
        return doc == null ? null : new WebAdaptorConfig(doc);
    }

    public void updateWebAdaptorConfig(WebAdaptorConfig config) {
        store().putDocument(WEB_ADAPTOR_CONFIG, config.toJSON());
    }

    private static String newSharedKey() {
        // 24 random bytes from SecureRandom, encoded as URL-safe Base64 without padding. 24 bytes
        // make 8 groups of 3, so the key is always 32 characters drawn from letters, digits, '-'
        // and '_'.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // server directories

    public ServerDirectory[] getAllServerDirectories() {
        // Directories are keyed by name, the same key that registerServerDirectory checks for
        // duplicates.
        JSONObject doc = document(DIRECTORIES);
        List<ServerDirectory> list = new ArrayList<ServerDirectory>();
        for (String name : doc.keySet()) {
            list.add(ServerDirectory.fromJSON(doc.getJSONObject(name)));
        }
        return list.toArray(new ServerDirectory[list.size()]);
    }

    /**
     * Filters the full list by enum identity; a type with no directories gives an empty array, not
     * null.
     */
    public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
        List<ServerDirectory> list = new ArrayList<ServerDirectory>();
        for (ServerDirectory directory : getAllServerDirectories()) {
            if (directory.getDirectoryType() == type) {
                list.add(directory);
            }
        }
        return list.toArray(new ServerDirectory[list.size()]);
    }

    public ServerDirectory getServerDirectory(String name) {
        JSONObject doc = document(DIRECTORIES);
        return doc.has(name) ? ServerDirectory.fromJSON(doc.getJSONObject(name)) : null;
    }

    public void registerServerDirectory(ServerDirectory directory) {
        JSONObject doc = document(DIRECTORIES);
        // Only adds: a name that is already present throws without writing, and changes to an
        // existing directory go through editDirectoryLocal.
        if (doc.has(directory.getName())) {
            throw new PortalException("Directory '" + directory.getName() + "' is already registered.");
        }
        doc.put(directory.getName(), directory.toJSON());
        store().putDocument(DIRECTORIES, doc);
    }

    public void editDirectory(ServerDirectory directory) {
        editDirectoryLocal(directory);
    }

    public void editDirectoryLocal(ServerDirectory directory) {
        replaceEntry(DIRECTORIES, directory.getName(), directory.toJSON(), "Directory");
    }

    /** Replaces a registered entry of a document; what names the kind of entry in the error. */
    private void replaceEntry(String document, String key, JSONObject value, String what) {
        // Rereads the document, throws if the key is absent, and otherwise replaces the entry and
        // writes the whole document back; editing an unknown directory "temp" throws "Directory
        // 'temp' is not registered."
        JSONObject doc = document(document);
        if (!doc.has(key)) {
            throw new PortalException(what + " '" + key + "' is not registered.");
        }
        doc.put(key, value);
        store().putDocument(document, doc);
    }

    // languages

    /** Language code to its English name. */
    public Map<String, String> getAllLanguages() {
        // The codes come from LANGUAGE_CODES, not from the store. The TreeMap orders them by code,
        // and each name comes from Locale: "de" gives "German" and "pt-BR" gives "Portuguese
        // (Brazil)".
        Map<String, String> languages = new TreeMap<String, String>();
        for (String code : LANGUAGE_CODES) {
            languages.put(code, Locale.forLanguageTag(code).getDisplayName(Locale.ENGLISH));
        }
        return languages;
    }

    /** {"languages":[codes]}; empty before any are chosen. */
    public JSONObject getLanguagesConfig() {
        JSONObject doc = document(LANGUAGES);
        // The empty array is added only to the returned object and is not written back, so the
        // store has no languages document until updateLanguagesConfig runs.
        if (!doc.has(LANGUAGES)) {
            doc.put(LANGUAGES, new JSONArray());
        }
        return doc;
    }

    public void updateLanguagesConfig(List<String> languages) {
        // Replaces the whole document with the given codes in list order. Duplicates are kept, and
        // the codes are not checked against LANGUAGE_CODES. An empty list stores {"languages":[]}.
        JSONArray codes = new JSONArray();
        for (String language : languages) {
            codes.put(language);
        }
        JSONObject doc = new JSONObject();
        doc.put(LANGUAGES, codes);
        store().putDocument(LANGUAGES, doc);
    }

    // indexing

    /**
     * Records a reindex request (what, which group or folder, when) in the "reindex" document,
     * where the indexer picks it up.
     */
    public void reindex(IndexOptions mode, String id, String path, boolean flag) {
        // Each request records the mode by name and the time in epoch milliseconds; id and path
        // are stored as given, whichever of them the mode uses.
        JSONObject request = new JSONObject();
        request.put("mode", mode.name());
        request.put("id", id);
        request.put("path", path);
        request.put("flag", flag);
        request.put("time", System.currentTimeMillis());
        JSONObject doc = document(REINDEX);
        // Requests are appended to the "requests" array, which is created on the first call; this
        // method only appends, so two calls leave two requests.
        if (!doc.has("requests")) {
            doc.put("requests", new JSONArray());
        }
        doc.getJSONArray("requests").put(request);
        store().putDocument(REINDEX, doc);
        logger.debug("Reindex requested: " + request);
    }

    public void updateIndexerInfoLocal(IndexerInfo indexerInfo) {
        // Replaces the indexer document with the settings JSON exactly as given; no fields are
        // checked.
        store().putDocument(INDEXER, indexerInfo.toJSON());
    }

    // licensing and accounts

    public void updateLicenseManagerLocal(LicenseManagerInfo info) {
        // Stores the given JSON unchanged, replacing any earlier licence manager document.
        store().putDocument(LICENSE_MANAGER, info.toJSON());
    }

    /** App id to its licence, from {appId:{"licenseType":"AUTHORIZATION"}}. */
    public Map<String, LicensedAppInfo> getLicensedAppInfoMap() {
        JSONObject doc = document(LICENSED_APPS);
        Map<String, LicensedAppInfo> apps = new HashMap<String, LicensedAppInfo>();
        for (String appId : doc.keySet()) {
            // valueOf throws IllegalArgumentException for a type name other than AUTHORIZATION or
            // ENTITLEMENT, so one bad entry fails the whole map; an absent document gives an empty
            // map.
            LicenseType type = LicenseType.valueOf(doc.getJSONObject(appId).getString("licenseType"));
            apps.put(appId, new LicensedAppInfo(appId, type));
        }
        return apps;
    }

    /** Stores the database admin account, the password encrypted. */
    public void updateDBAdminAccountLocal(String username, String password) {
        JSONObject doc = new JSONObject();
        doc.put("username", username);
        // Encryption happens before the write, so if it fails the PortalException leaves the
        // stored account unchanged; on success the whole document is replaced, holding only the
        // username and the encrypted password.
        try {
            doc.put("password", new Cryptographer().encrypt(password));
        } catch (Exception e) {
            throw new PortalException(e);
        }
        store().putDocument(DB_ADMIN, doc);
    }
}
