/*
 * Subclasses org.json.JSONObject without adding behaviour; the string constructor parses JSON
 * text.
 */
package com.esri.gw.util.json;

/** The gateway's JSON object. */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    public JSONObject(String source) {
        super(source);
    }
}
