/*
 * Serializes the object held by a JspObject into JSON text, indenting by 4 for the TJSON and PJSON
 * formats and wrapping the text in a callback when the request names one. Error and validation
 * texts come from an XOR-encoded table decoded once at class load, which works because MESSAGE_KEY
 * is declared, and so initialized, before messageTable.
 */
package com.esri.arcgis.portal.admin.rest;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JsonConverterException;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.resources.RootResource;

public abstract class AdminBaseResource extends RootResource {
    //~ Static variables/initializers ----------------------------------------------------------------------------------
    
    public static final String ALPHANUMERIC_REGEX_PATTERN = "";
    public static boolean validationEnabled = false;

    // XOR key applied to the stored message text, cycling per character
    private static final int[] MESSAGE_KEY = { 16, 113, 20, 55, 64 };

    // Messages
    private static final String[] messageTable = new String[]
    {
            decode(""),

            decode(""),

            decode(""),
            
            decode(""),
            
            decode(""),
            
            decode(""),
            
            decode(""),
            
            decode(""),
    };
    
    //~ Abstract methods -----------------------------------------------------------------------------------------------

    public abstract void buildResourceBreadcrumbs();

    //~ Methods --------------------------------------------------------------------------------------------------------

    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Character i is XORed with key entry i % 5, so index 7 uses entry 2 (20); running the
            // same step again restores the input.
            chars[i] = (char) (chars[i] ^ MESSAGE_KEY[i % 5]);
        }
        return new String(chars).intern();
    }

    @Override
    protected String generateJsonString(final JspObject jspObject) throws JsonConverterException {
        String jsonStr = null;

        try {
            final String callback = baseContext.getCallbackFunctionName();
            Object obj = jspObject.getObject();

            // Substitute an error object when there is nothing to serialize
            if (obj == null) {
                // A null payload is replaced by an error object built from entry 1, which then
                // passes through the same type checks as any other object.
                obj = AdminMacros.createJSONErrorObject(new String[] { messageTable[1] });
            }

            final Format format = baseContext.getFormat();

            // JSONSerializable is tested before JSONObject, so an object that is both goes through
            // toJSON(); a format other than JSON, TJSON or PJSON matches no case and leaves
            // jsonStr null.
            if (obj instanceof JSONSerializable) {
                switch (format) {
                case JSON:
                    jsonStr = ((JSONSerializable) obj).toJSON().toString();
                    break;
                case TJSON:
                case PJSON:
                    jsonStr = ((JSONSerializable) obj).toJSON().toString(4);
                    break;
                }
            } else if (obj instanceof JSONObject) {
                switch (format) {
                case JSON:
                    jsonStr = ((JSONObject) obj).toString();
                    break;
                case TJSON:
                case PJSON:
                    jsonStr = ((JSONObject) obj).toString(4);
                    break;
                }
            } else if (obj instanceof HttpException) {
                // HttpException payloads go to the parent's serializer and return at once, so the
                // callback wrapping below never applies to them.
                return super.generateJsonString(jspObject);
            } else {
                jsonStr = AdminMacros.createJSONErrorObject(new String[] { messageTable[0] }).toString();
            }

            // With callback cb and text {}, the result is cb + {} + entry 2; a blank callback
            // leaves the JSON as it is.
            if (!WebUtil.isBlank(callback)) {
                jsonStr = callback + "" + jsonStr + messageTable[2];
            }
        } catch (JSONException e) {
        }

        return jsonStr;
    }

    public void assertAlphaNumericStrings(final String paramValue, final String paramName) {
        // assert if null
        if (paramValue == null) {
            // Null is checked first because calling matches on null would throw
            // NullPointerException instead of an HttpException.
            throw new HttpException(messageTable[3] + paramName + messageTable[5]);
        }
        // assert if not alphanumeric
        if (!paramValue.matches(messageTable[6])) {
            // String.matches needs the whole value to fit the pattern from entry 6, not just part
            // of it; the parameter name sits between entries 7 and 4.
            throw new HttpException(messageTable[7] + paramName + messageTable[4]);
        }
    }

    
    public static String sanitize(final String input){
        return RequestUtil.xssSanitize(input);
    }
}
