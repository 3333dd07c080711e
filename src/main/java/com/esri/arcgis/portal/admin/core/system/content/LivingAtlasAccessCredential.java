/*
 * Holds the user name, password and kind of one content-access account and converts it to and from
 * JSON. The password is written only in encrypted form: toJSON encrypts it with a new
 * Cryptographer and fromJSON decrypts it. getTypes turns comma separated text into a list of
 * kinds.
 */
package com.esri.arcgis.portal.admin.core.system.content;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.util.Cryptographer;

import java.util.ArrayList;
import java.util.List;

/**
 * The account through which the portal reaches one kind of curated content.
 * In its JSON form the password is encrypted.
 */
public class LivingAtlasAccessCredential {

    public enum Type {
        SUBSCRIBER,
        PREMIUM
    }

    private String username;
    private String password;
    private Type type;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // type must be set before toJSON is called; a null type fails here on name().
        json.put("type", type.name());
        json.put("username", username);
        try {
            // Any failure while encrypting, checked or not, is wrapped in a PortalException, so
            // callers deal with one exception type.
            json.put("password", new Cryptographer().encrypt(password));
        } catch (Exception e) {
            throw new PortalException(e);
        }
        return json;
    }

    public static LivingAtlasAccessCredential fromJSON(JSONObject json) {
        LivingAtlasAccessCredential credential = new LivingAtlasAccessCredential();
        // The type key is required and must match a constant name exactly, in upper case; valueOf
        // throws on anything else.
        credential.setType(Type.valueOf(json.getString("type")));
        credential.setUsername(json.optString("username", null));
        try {
            // Unlike the optional username, the password key is read with getString and must be
            // present.
            credential.setPassword(new Cryptographer().decrypt(json.getString("password")));
        } catch (Exception e) {
            throw new PortalException(e);
        }
        return credential;
    }

    /** The types named in a comma separated list such as "subscriber,premium"; an unknown name is refused. */
    public static List<Type> getTypes(String commaSeparated) {
        List<Type> types = new ArrayList<Type>();
        if (commaSeparated == null) {
            return types;
        }
        // For example, " subscriber, ,premium" gives SUBSCRIBER then PREMIUM. The blank piece is
        // dropped, the others are trimmed and upper-cased, and an unknown name makes valueOf
        // throw. Null input gives an empty list.
        for (String name : commaSeparated.split(",")) {
            if (!name.trim().isEmpty()) {
                types.add(Type.valueOf(name.trim().toUpperCase()));
            }
        }
        return types;
    }
}
