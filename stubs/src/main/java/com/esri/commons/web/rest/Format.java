// Stand-in for the response format enum of the maker's web library (not available here).
package com.esri.commons.web.rest;

/** Response formats, chosen by the "f" request parameter. */
public enum Format {
    HTML, JSON, TJSON, PJSON
}
