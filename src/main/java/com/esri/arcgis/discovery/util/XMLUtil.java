/*
 * Parses an XML string into a DOM Document using a default DocumentBuilderFactory, which is not
 * namespace-aware. Parse errors surface through the declared Exception.
 */
package com.esri.arcgis.discovery.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** XML helpers. */
public class XMLUtil {

    /** Parses XML text. */
    public static Document openXMLDocument(String xmlText) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xmlText)));
    }
}
