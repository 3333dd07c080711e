// Stand-in for the JSON conversion exception of the maker's web library (not available here).
package com.esri.commons.web.rest;

/** Thrown when an object cannot be turned into JSON. */
public class JsonConverterException extends Exception {

    public JsonConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
