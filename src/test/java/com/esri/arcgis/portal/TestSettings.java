package com.esri.arcgis.portal;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Test helper: system properties set for a test and put back afterwards, and a site's config-store connection. */
public final class TestSettings {

    private final Map<String, String> saved = new HashMap<String, String>();

    /** Sets key to value, keeping its earlier value for {@link #restore()}. */
    public TestSettings set(String key, String value) {
        if (!saved.containsKey(key)) {
            saved.put(key, System.getProperty(key));
        }
        System.setProperty(key, value);
        return this;
    }

    /** Puts back every property set since the last restore. */
    public void restore() {
        for (Map.Entry<String, String> e : saved.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        saved.clear();
    }

    /** Writes the config-store connection file under portal.home, for a file-system store in the folder store. */
    public static void connect(Path store) throws IOException {
        File etc = new File(PathFinder.getConfigDir());
        etc.mkdirs();
        Files.writeString(new File(etc, ConfigStoreFactory.CONNECTION_FILE).toPath(),
                new JSONObject().put("type", "FILESYSTEM").put("connectionString", store.toString()).toString());
    }
}
