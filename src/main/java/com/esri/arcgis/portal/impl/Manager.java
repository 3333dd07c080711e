package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the node agent's managers: a life cycle of load, start, stop,
 * install and uninstall, and the reading of one section of the node agent
 * settings file {@code <config dir>/nodeagent.json}. That file is a JSON object
 * whose keys are section names (the plug-in section's name may be blank); each
 * section is an array of {"class": "<class name>", "settings": {"<key>": "<value>"}}
 * in load order.
 */
public abstract class Manager {

    public static final String SETTINGS_FILE = "nodeagent.json";

    public abstract void load() throws NodeAgentException;

    public abstract void start() throws NodeAgentException;

    public abstract void stop() throws NodeAgentException;

    public abstract void install() throws NodeAgentException;

    public abstract void uninstall() throws NodeAgentException;

    /**
     * The classes of the given section, by class name in file order, each with
     * its settings; null when the settings file or the section is missing.
     */
    protected Map<String, Map<String, String>> load(String section) throws Exception {
        File file = new File(PathFinder.getConfigDir(), SETTINGS_FILE);
        if (!file.exists()) {
            return null;
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray entries = json.optJSONArray(section);
        if (entries == null) {
            return null;
        }
        Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            Map<String, String> settings = new HashMap<String, String>();
            JSONObject values = entry.optJSONObject("settings");
            if (values != null) {
                for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                    String key = keys.next();
                    settings.put(key, values.get(key).toString());
                }
            }
            result.put(entry.getString("class"), settings);
        }
        return result;
    }
}
