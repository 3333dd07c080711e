package com.esri.arcgis.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.TestSettings;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalUtilTest {

    @TempDir
    Path tmp;

    private final TestSettings settings = new TestSettings();

    @BeforeEach
    void setHome() {
        settings.set("portal.home", tmp.toString());
    }

    @AfterEach
    void restoreHome() {
        settings.restore();
    }

    @Test
    void templateEditorFillsContentFileFromTokenizedCopy() throws Exception {
        Path tokenized = tmp.resolve("tokenized.json");
        Path content = tmp.resolve("content.json");
        Files.write(tokenized, "{\"url\":\"@BASE@/home\",\"again\":\"@BASE@\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(content, "old".getBytes(StandardCharsets.UTF_8));
        TemplateEditor editor = new TemplateEditor(content.toString(), tokenized.toString());
        editor.replace(Collections.singletonMap("@BASE@", "https://localhost:7443/portal"));
        editor.write();
        assertEquals("{\"url\":\"https://localhost:7443/portal/home\",\"again\":\"https://localhost:7443/portal\"}",
                new String(Files.readAllBytes(content), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(tokenized), StandardCharsets.UTF_8).contains("@BASE@"));
    }

    @Test
    void normalizeIsNullSafeAndIgnoresLocale() {
        assertNull(StringUtil.normalize(null, StringUtil.LOWER));
        Locale old = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals("/data/index", StringUtil.normalize("/DATA/INDEX", StringUtil.NormalizationType.LOWER));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    void findFilesMatchesNamesAtAnyDepth() throws Exception {
        Files.createDirectories(tmp.resolve("lib/sub"));
        Files.createFile(tmp.resolve("lib/a.jar"));
        Files.createFile(tmp.resolve("lib/sub/b.jar"));
        Files.createFile(tmp.resolve("lib/sub/c.txt"));
        Collection<File> found = FileUtil.findFiles(tmp.resolve("lib").toFile(), "*.jar");
        assertEquals(2, found.size());
        assertTrue(found.stream().allMatch(f -> f.getName().endsWith(".jar")));
        assertTrue(FileUtil.findFiles(tmp.resolve("missing").toFile(), "*.jar").isEmpty());
    }

    @Test
    void killProcessesFromPidFilesKillsOnlyTheNamedProcess() throws Exception {
        Process sleeper = new ProcessBuilder("sleep", "60").start();
        try {
            File pidDir = new File(PathFinder.getRuntimeDir(), "pids");
            pidDir.mkdirs();
            File pidFile = new File(pidDir, "webserver.pid");
            Files.write(pidFile.toPath(), String.valueOf(sleeper.pid()).getBytes(StandardCharsets.UTF_8));

            ProcessUtil.killProcessesFromPidFiles("");
            assertTrue(sleeper.isAlive());

            ProcessUtil.killProcessesFromPidFiles("webserver");
            assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
            assertFalse(pidFile.exists());
        } finally {
            sleeper.destroyForcibly();
        }
    }

    @Test
    void webServerIsNotRunningWithoutPidFile() throws Exception {
        assertFalse(TomcatUtil.isServerRunning(tmp.toString()));
    }

    @Test
    void checkForNullRejectsNullArgument() {
        Args.checkForNull("a", Collections.emptyList());
        assertThrows(NullPointerException.class, () -> Args.checkForNull("a", null));
    }
}
