package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.util.Map;

/**
 * Fills a content file from its tokenized copy: the copy is read, each token is
 * replaced with its value, and the result is written over the content file.
 */
public class TemplateEditor {

    private final String contentFile;
    private String text;

    public TemplateEditor(String contentFile, String tokenizedFile) throws IOException {
        this.contentFile = contentFile;
        this.text = FileUtil.readFileAsString(tokenizedFile);
    }

    /** Replaces every occurrence of each key with its value. */
    public void replace(Map<String, String> patterns) {
        for (Map.Entry<String, String> pattern : patterns.entrySet()) {
            text = text.replace(pattern.getKey(), pattern.getValue());
        }
    }

    /** Writes the edited text over the content file. */
    public void write() throws IOException {
        FileUtil.writeStringToFile(contentFile, text, true);
    }
}
