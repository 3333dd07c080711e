/*
 * Holds one web adaptor's identity, host and ports and converts it to and from a JSON object.
 * toJSON writes the URL under the key webAdaptorURL and fromJSON reads the same keys back, so the
 * two key sets must stay in step.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * A web adaptor registered with the site: the front-end URL through which the portal is reached.
 */
public class WebAdaptor implements JSONSerializable {

    private String id;
    private String machineName;
    private String machineIP;
    private String description;
    private String url;
    /**
     * Both ports stay 0 when the three-argument constructor is used and no setter is called
     * afterwards.
     */
    private int httpPort;
    private int httpsPort;

    public WebAdaptor(String url, String machineName, String machineIP) {
        this.url = url;
        this.machineName = machineName;
        this.machineIP = machineIP;
    }

    /**
     * fromJSON builds through this constructor. It delegates to the three-argument constructor
     * first, so url, machineName and machineIP are assigned in one place only.
     */
    public WebAdaptor(String id, String machineName, String machineIP, String description, String url, int httpPort, int httpsPort) {
        this(url, machineName, machineIP);
        this.id = id;
        this.description = description;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("webAdaptorURL", url);
        json.put("machineName", machineName);
        json.put("machineIP", machineIP);
        json.put("description", description);
        json.put("httpPort", httpPort);
        json.put("httpsPort", httpsPort);
        return json;
    }

    public static WebAdaptor fromJSON(JSONObject json) {
        // Missing string keys come back as null, the same value those fields hold on an adaptor
        // built without them.
        return new WebAdaptor(json.optString("id", null), json.optString("machineName", null), json.optString("machineIP", null),
                json.optString("description", null), json.optString("webAdaptorURL", null), json.optInt("httpPort"), json.optInt("httpsPort"));
    }
}
