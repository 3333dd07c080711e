/*
 * Helpers for servlet request handling: case-insensitive lookup of headers and parameters, input
 * sanitizing, required-field checks and small JSON and array conversions. Header names, request
 * encodings, JSON keys and message fragments are held in requestConstants, which the local decode
 * fills once when the class loads. Parameter lookups walk the request's name enumeration, match
 * names ignoring case and trim what they return. xssSanitize tries the shared HTMLInputFilter
 * first and falls back to escapeHtml only when filtering throws.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.commons.web.rest.HttpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

	/**
	 * Positions are fixed by the readers. Indexes 0 to 2 are JSON keys in successJson, 3 and 8 are
	 * request encodings, 4 to 7 are header names, and 9 and 10 are message fragments.
	 */
	private static final String[] requestConstants = new String[]{
		decode(""), 
		decode(""), 
		decode(""), 
		decode(""),
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")};

	/**
	 * One filter instance serves every call to xssSanitize.
	 */
	public static HTMLInputFilter inputFilter = new HTMLInputFilter(false);

	public static final String TOMCAT_DEFAULT_ENCODING = "";

  // Constants are stored XOR-encoded with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 101;
          break;
        case 1:
          key = 16;
          break;
        case 2:
          key = 94;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 48;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
	
  /**
   * Returns the trimmed value of the first header whose name matches ignoring case and whose value
   * is not empty.
   */
  public static String getHeaderIgnoreCase(String searchHeader, HttpServletRequest request) {
    Enumeration<String> e = request.getHeaderNames();
    while(e.hasMoreElements()) {
      String header = e.nextElement();
      String value = request.getHeader(header);
      if(header.equalsIgnoreCase(searchHeader) && !value.equals("")) {
        return value.trim();
      } else if(searchHeader.equalsIgnoreCase(requestConstants[7]) 
    		  		|| searchHeader.equalsIgnoreCase(requestConstants[4])) {
        // When the caller asks for the name at index 7 or 4, a header named as index 6 or 5 is
        // accepted as a substitute, even with an empty value. Whichever qualifying header the
        // enumeration yields first wins.
        if(header.equalsIgnoreCase(requestConstants[6]) 
        		|| header.equalsIgnoreCase(requestConstants[5])) {
          return value.trim();
        }
      }
    }
    // Null means no header qualified, including the case where every matching header had an empty
    // value.
    return null;
  }

  /**
   * Only the first name that matches ignoring case is used. A single empty value counts as absent
   * and yields null.
   */
  public static String[] getParameterValuesIgnoreCase(String searchParameter, ServletRequest request) {
	  Enumeration<String> e = request.getParameterNames();
	  String[] paramValues = null; 
	  while(e.hasMoreElements()) {
	      String parameter = e.nextElement(); 
	      if(parameter.equalsIgnoreCase(searchParameter)) {
	          paramValues = request.getParameterValues(parameter); 
	          if (paramValues.length == 1 && paramValues[0].equals("")) {
                    paramValues = null;
	          } 
	          break;
	      }
	  }
	  if (paramValues != null && paramValues.length > 0) {
	      // A lone value containing the separator literal is split, so a delimited list sent in
	      // one parameter comes back as separate entries.
	      if (paramValues.length == 1) {
	          if (paramValues[0].contains("")) {
	              paramValues = paramValues[0].split("");
	          }
	      }
	  } else {
	      return null;
	  }
	  
      // Every entry, split or not, is trimmed in place before it is returned.
      for (int i = 0; i < paramValues.length; i++) {
          paramValues[i] = paramValues[i].trim();
      }
	  return paramValues;
  }

  /**
   * Sets the encoding from index 3 before reading parameters, and an unsupported encoding is
   * ignored. Matching names with empty values are skipped, so a later name that differs only in
   * case can still supply the result.
   */
  public static String getParameterIgnoreCase(String searchParameter, ServletRequest request) {
  	try {
	    request.setCharacterEncoding(requestConstants[3]);
    } catch (UnsupportedEncodingException e) {} // ignore
    Enumeration<String> e = request.getParameterNames();
    while(e.hasMoreElements()) {
      String parameter = e.nextElement();
      if(parameter.equalsIgnoreCase(searchParameter)) {
        if(!request.getParameter(parameter).equals("")) {
          return request.getParameter(parameter).trim();
        }
      }
    }
    return null;
  }
    
    /**
     * Like getParameterIgnoreCase but uses the encoding from index 8. The first matching name is
     * returned even when its value is empty, giving an empty string rather than null.
     */
    public static String getParameterIgnoreCaseAllowEmptyString(String searchParameter, ServletRequest request) {
        try {
            request.setCharacterEncoding(requestConstants[8]);
        } catch (UnsupportedEncodingException e) {} // ignore
        Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String parameter = e.nextElement();
            if (parameter.equalsIgnoreCase(searchParameter)) {
                return request.getParameter(parameter).trim();
            }
        }
        return null;
    }
    
    /**
     * Null passes through unchanged. Any exception from the filter falls back to entity-escaping
     * five HTML-significant characters.
     */
    public static String xssSanitize(String input) {
        try {
            if (null == input) return input;
            return inputFilter.filter(input);
        } catch (Exception e) {
            return escapeHtml(input);
        }
    }

    /**
     * Example: a<b&"c becomes a&lt;b&amp;&quot;c, and all other characters are copied unchanged.
     */
    private static String escapeHtml(String input) {
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Throws HttpException for a null or empty value. A value of only spaces passes, unlike with
     * isEmpty. The message joins the field name, constant 9, the type and constant 10.
     */
    public static void validateRequiredField(String fieldName, String fieldValue, String fieldType) throws HttpException {
        if (fieldValue == null || (fieldValue != null && fieldValue.isEmpty())) {
            String msg = fieldName + requestConstants[9] + fieldType + requestConstants[10];
            throw new HttpException(msg);
        }
    }
	
  /**
   * The success flag is always set under key 0. An object holding the message under key 2 is
   * nested under key 1 only when errorMessage is non-null, so an empty message still produces it.
   */
  @SuppressWarnings("unchecked")
  public static JSONObject successJson(boolean success, String errorMessage) {
    JSONObject buildObject = new JSONObject();
    buildObject.put(requestConstants[0], success);
    if(errorMessage != null) {
      JSONObject eobject = new JSONObject();
      eobject.put(requestConstants[2], errorMessage);
      buildObject.put(requestConstants[1], eobject);
    }
    return buildObject;
  }
  
  public static boolean isEmpty(String name) {
  	// Whitespace-only strings count as empty; for example, "  " trims to length 0.
  	return (null == name || name.trim().length() <= 0);
  }

  public static boolean arrayContains(String[] array, String value, boolean ignoreCase) {
  	// A null array or value gives false. Null entries never match, because value is the receiver
  	// of each comparison.
  	if (null==array || null==value) return false;
  	for (String a: array) {
  		if (ignoreCase) {
	      if (value.equalsIgnoreCase(a)) {
	      	return true;
	      }
  		} else {
      	if (value.equals(a)) {
      		return true;
      	}
  		}
  	}
  	return false;
  }
  
  public static List<String> fromStringJsonArray(JSONArray jsonArray) {
    // A null array yields an immutable empty list, while a non-null array yields a new modifiable
    // ArrayList, so adding to the result is only safe in the second case.
    if (null == jsonArray) return Collections.emptyList();
    int length = jsonArray.length();
    List<String> strArray = new ArrayList<String>();
    for (int i = 0; i < length; i++) {
      strArray.add(jsonArray.getString(i));
    }
    return strArray;
  }

}
