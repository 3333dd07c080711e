package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** The site's system properties (e.g. the gateway URL), a plain JSON object. */
public class SystemProperties extends JSONObject {

    public SystemProperties(String json) {
        super(json);
    }
}
