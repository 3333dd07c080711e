/*
 * Stores and reads named JSON documents in a file-based object store under the folder given by the
 * connection string. Each name maps to the key name plus ".json", stored as UTF-8. The typed
 * getters and putters wrap getDocument, putDocument and removeDocument, turning an absent document
 * into null and converting through each type's own JSON methods. Checked failures of the object
 * store or the JSON parser surface as PortalException, so callers need no throws clause.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.migration.PostUpgradeConfig;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasAccessCredential;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.admin.rest.system.content.LivingAtlasConfig;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.apache.commons.io.IOUtils;

/** The site's configuration documents, one JSON file "<name>.json" each in the store folder. */
public class ConfigStore {

    public static final String SITE = "site";
    public static final String MACHINES = "machines";
    public static final String POST_UPGRADE_CONFIG = "post-upgrade-config";
    public static final String LIVING_ATLAS_CONFIG = "living-atlas-config";
    /**
     * A prefix, not a full name: the credential type's enum name is appended, so each type gets
     * its own document.
     */
    public static final String LIVING_ATLAS_CREDENTIAL = "living-atlas-credential-";

    private final IObjectStore objectStore;

    public ConfigStore(ConfigStoreConnection connection) {
        // The connection string is used directly as the store location.
        this.objectStore = new FileObjectStore(connection.getConnectionString());
    }

    /** The document, or null when it is absent. */
    public JSONObject getDocument(String name) {
        String key = name + ".json";
        try {
            // Checking existence first lets an absent document return null instead of failing in
            // the read, which the typed getters and SiteManager.isSiteConfigured rely on.
            if (!objectStore.exists(key)) {
                return null;
            }
            // try-with-resources closes the stream even when parsing fails, and malformed JSON is
            // wrapped in PortalException just like an I/O error.
            try (InputStream in = objectStore.getAsInputStream(key)) {
                return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    public void putDocument(String name, JSONObject doc) {
        try {
            // Writes the whole document under the same key, replacing any earlier content.
            objectStore.put(name + ".json", new ByteArrayInputStream(doc.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    public void removeDocument(String name) {
        try {
            objectStore.delete(name + ".json");
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    public SiteConfig getSiteConfig() {
        JSONObject doc = getDocument(SITE);
        return doc == null ? null : new SiteConfig(doc);
    }

    public ArrayList<PortalMachine> getAllPortalMachines() {
        ArrayList<PortalMachine> machines = new ArrayList<PortalMachine>();
        JSONObject doc = getDocument(MACHINES);
        // An absent document and a document without a "machines" array both give an empty list,
        // never null; {"machines":[{..},{..}]} gives two PortalMachine objects in array order.
        JSONArray list = doc == null ? null : doc.optJSONArray(MACHINES);
        for (int i = 0; list != null && i < list.length(); i++) {
            machines.add(new PortalMachine(list.getJSONObject(i)));
        }
        return machines;
    }

    public void putLivingAtlasCredential(LivingAtlasAccessCredential credential) {
        // The type's name selects the document, so storing a credential replaces only the earlier
        // one of the same type.
        putDocument(LIVING_ATLAS_CREDENTIAL + credential.getType().name(), credential.toJSON());
    }

    public void removeLivingAtlasCredential(LivingAtlasAccessCredential.Type type) {
        removeDocument(LIVING_ATLAS_CREDENTIAL + type.name());
    }

    /** The credential of this type, or null when none is stored. */
    public LivingAtlasAccessCredential getLivingAtlasCredential(LivingAtlasAccessCredential.Type type) {
        JSONObject doc = getDocument(LIVING_ATLAS_CREDENTIAL + type.name());
        return doc == null ? null : LivingAtlasAccessCredential.fromJSON(doc);
    }

    /** The post-upgrade config, or null when none is stored. */
    public PostUpgradeConfig getPostUpgradeConfig() {
        JSONObject doc = getDocument(POST_UPGRADE_CONFIG);
        // Returns null rather than the default instance when nothing is stored;
        // PostUpgradeConfig.getInstance() is the default, with the flag off.
        return doc == null ? null : PostUpgradeConfig.fromJSON(doc);
    }

    public void putPostUpgradeConfig(PostUpgradeConfig config) {
        putDocument(POST_UPGRADE_CONFIG, config.toJSON());
    }

    public void putLivingAtlasConfig(LivingAtlasConfig config) {
        putDocument(LIVING_ATLAS_CONFIG, config.toJSON());
    }

    /** The curated-content config, or null when none is stored. */
    public LivingAtlasConfig getLivingAtlasConfig() {
        JSONObject doc = getDocument(LIVING_ATLAS_CONFIG);
        return doc == null ? null : LivingAtlasConfig.fromJSON(doc);
    }
}
