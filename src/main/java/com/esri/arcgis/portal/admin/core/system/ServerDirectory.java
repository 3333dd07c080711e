/*
 * Describes a named site directory and converts it to and from JSON, with toJSON and fromJSON as
 * inverses. SystemManager keys the directories document by getName. The name and type are fixed,
 * while the path and description can change.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * A directory of the site on disk (content, index, database...), known by its name.
 */
public class ServerDirectory implements JSONSerializable {

    private final String name;
    private String directoryPath;
    private final ServerDirectoryType directoryType;
    private String description;

    public ServerDirectory(String name, String physicalPath, ServerDirectoryType directoryType) {
        this.name = name;
        this.directoryPath = physicalPath;
        this.directoryType = directoryType;
    }

    public String getName() {
        return name;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public ServerDirectoryType getDirectoryType() {
        return directoryType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        // Stored under "physicalPath", the constructor parameter's name rather than the field's;
        // fromJSON reads the same key.
        json.put("physicalPath", directoryPath);
        // The type is written by its enum name; fromJSON uses valueOf, which throws
        // IllegalArgumentException for a name not in ServerDirectoryType.
        json.put("directoryType", directoryType.name());
        json.put("description", description);
        return json;
    }

    public static ServerDirectory fromJSON(JSONObject json) {
        ServerDirectory directory = new ServerDirectory(json.getString("name"), json.optString("physicalPath", null),
                ServerDirectoryType.valueOf(json.getString("directoryType")));
        // The description is not a constructor argument, so it is set after construction; an
        // absent key gives null.
        directory.setDescription(json.optString("description", null));
        return directory;
    }

    public static ServerDirectory fromJSONString(String json) {
        return fromJSON(new JSONObject(json));
    }
}
