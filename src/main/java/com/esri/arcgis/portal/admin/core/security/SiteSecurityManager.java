package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Keeps the site's security configuration (identity stores and security properties, document
 * "security") and token configuration (document "token") in the config store.
 * The *Local methods apply a change on this machine: they write the store and the machine's
 * copy in the config folder (security-config.json, token-config.json). The site has this one
 * machine, so the site-wide methods apply the change here.
 *
 * An LDAP or WINDOWS identity store is tested by binding to it with these properties:
 * ldapURL (e.g. ldap://host:389/dc=example,dc=com), user (the DN to bind as) and userPassword.
 */
public class SiteSecurityManager {

    public static final String SECURITY = "security";
    public static final String TOKEN = "token";
    public static final String LDAP_URL = "ldapURL";
    public static final String USER = "user";
    public static final String USER_PASSWORD = "userPassword";

    /** The security configuration; null when there is none yet. */
    public SecurityConfig getSecurityConfig() {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        JSONObject doc = store == null ? null : store.getDocument(SECURITY);
        return doc == null ? null : SecurityConfig.fromJSON(doc);
    }

    /** The token configuration; null when there is none yet. */
    public TokenConfig getTokenConfiguration() {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        JSONObject doc = store == null ? null : store.getDocument(TOKEN);
        return doc == null ? null : new TokenConfig(doc.toString());
    }

    public void updateSecurityConfig(SecurityConfig config) {
        updateSecurityConfigLocal(config);
    }

    public void updateSecurityConfigLocal(SecurityConfig config) {
        save(SECURITY, config.toJSON());
    }

    /** Replaces the identity stores and keeps the security properties. */
    public void updateIdentityStore(IdentityStoreConfig user, IdentityStoreConfig group) {
        updateIdentityStoreLocal(user, group);
    }

    public void updateIdentityStoreLocal(IdentityStoreConfig user, IdentityStoreConfig group) {
        SecurityConfig config = new SecurityConfig(user, group);
        SecurityConfig current = getSecurityConfig();
        if (current != null) {
            config.setProperties(current.getProperties());
        }
        updateSecurityConfigLocal(config);
    }

    public void updateTokenConfigurationLocal(TokenConfig config) {
        save(TOKEN, config.toJSON());
    }

    /** Checks that the identity-store JSON names a known store type; null or "" stands for the built-in store. */
    public void validateIdentityConfig(String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            IdentityStoreConfig.fromJSONString(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid identity store configuration: " + e.getMessage(), e);
        }
    }

    /** Binds to each given directory store (group first); a built-in or missing store passes. */
    public void testIdentityStore(IdentityStoreConfig group, IdentityStoreConfig user) throws Exception {
        bind(group);
        bind(user);
    }

    private void bind(IdentityStoreConfig config) throws Exception {
        if (config == null || config.getType() == IdentityStoreType.BUILTIN) {
            return;
        }
        JSONObject props = config.getProperties();
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, props.getString(LDAP_URL));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, props.getString(USER));
        env.put(Context.SECURITY_CREDENTIALS, props.getString(USER_PASSWORD));
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        DirContext ctx = new InitialDirContext(env);
        ctx.close();
    }

    private void save(String name, JSONObject doc) {
        ConfigStoreFactory.requireConfigStore().putDocument(name, doc);
        try {
            FileUtil.writeStringToFile(PathFinder.getConfigDir() + File.separator + name + "-config.json", doc.toString(), true);
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }
}
