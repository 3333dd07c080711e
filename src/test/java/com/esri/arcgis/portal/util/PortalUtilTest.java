/*
 * Tests three file and string helpers, each against its own files in the JUnit temporary folder.
 * TemplateEditor fills a content file from a tokenized copy, StringUtil.normalize is checked for
 * null and for the default locale, and FileUtil.findFiles is checked as a recursive wildcard
 * search.
 */
package com.esri.arcgis.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalUtilTest {

    @TempDir
    Path tmp;

    @Test
    void templateEditorFillsContentFileFromTokenizedCopy() throws Exception {
        Path tokenized = tmp.resolve("tokenized.json");
        Path content = tmp.resolve("content.json");
        // The token appears twice, so the expected text shows that every occurrence is replaced,
        // not only the first.
        Files.write(tokenized, "{\"url\":\"@BASE@/home\",\"again\":\"@BASE@\"}".getBytes(StandardCharsets.UTF_8));
        // The content file starts as "old", and the exact match below shows that write replaces
        // the whole file rather than appending to it.
        Files.write(content, "old".getBytes(StandardCharsets.UTF_8));
        TemplateEditor editor = new TemplateEditor(content.toString(), tokenized.toString());
        editor.replace(Collections.singletonMap("@BASE@", "https://localhost:7443/portal"));
        editor.write();
        assertEquals("{\"url\":\"https://localhost:7443/portal/home\",\"again\":\"https://localhost:7443/portal\"}",
                new String(Files.readAllBytes(content), StandardCharsets.UTF_8));
        // The tokenized source keeps its token, so the editor only reads it and rewrites only the
        // content file.
        assertTrue(new String(Files.readAllBytes(tokenized), StandardCharsets.UTF_8).contains("@BASE@"));
    }

    @Test
    void normalizeIsNullSafeAndIgnoresLocale() {
        // A null input returns null instead of throwing.
        assertNull(StringUtil.normalize(null, StringUtil.LOWER));
        Locale old = Locale.getDefault();
        try {
            // Under tr-TR a locale-sensitive lowercasing turns "I" into a dotless i, so the plain
            // ASCII result shows that normalize lowercases independently of the default locale.
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals("/data/index", StringUtil.normalize("/DATA/INDEX", StringUtil.NormalizationType.LOWER));
        } finally {
            // Restoring in finally keeps a failed assertion from leaving later tests in the same
            // JVM under the Turkish locale.
            Locale.setDefault(old);
        }
    }

    @Test
    void findFilesMatchesNamesAtAnyDepth() throws Exception {
        Files.createDirectories(tmp.resolve("lib/sub"));
        Files.createFile(tmp.resolve("lib/a.jar"));
        Files.createFile(tmp.resolve("lib/sub/b.jar"));
        Files.createFile(tmp.resolve("lib/sub/c.txt"));
        // Both a.jar and sub/b.jar match but c.txt does not, so the count of 2 shows the search
        // descends into subfolders.
        Collection<File> found = FileUtil.findFiles(tmp.resolve("lib").toFile(), "*.jar");
        assertEquals(2, found.size());
        assertTrue(found.stream().allMatch(f -> f.getName().endsWith(".jar")));
        // A folder that does not exist yields an empty collection, not an exception.
        assertTrue(FileUtil.findFiles(tmp.resolve("missing").toFile(), "*.jar").isEmpty());
    }
}
