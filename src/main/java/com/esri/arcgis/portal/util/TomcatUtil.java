package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

/**
 * Starts, stops and probes the web server installed at a home folder through its
 * scripts {@code bin/startup.sh} and {@code bin/shutdown.sh}; the running server's
 * process id is in {@code logs/server.pid}.
 */
public class TomcatUtil {

    private TomcatUtil() {
    }

    public static void startServer(String webServerHome) throws IOException, InterruptedException {
        runScript(webServerHome, "startup.sh");
    }

    public static void stopServer(String webServerHome) throws IOException, InterruptedException {
        runScript(webServerHome, "shutdown.sh");
    }

    /** True when the pid file names a live process. */
    public static boolean isServerRunning(String webServerHome) throws IOException {
        File pidFile = new File(webServerHome, "logs" + File.separator + "server.pid");
        if (!pidFile.isFile()) {
            return false;
        }
        String text = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return false;
        }
        Optional<ProcessHandle> process = ProcessHandle.of(Long.parseLong(text));
        return process.isPresent() && process.get().isAlive();
    }

    private static void runScript(String webServerHome, String script) throws IOException, InterruptedException {
        File scriptFile = new File(webServerHome, "bin" + File.separator + script);
        Process process = new ProcessBuilder(scriptFile.getAbsolutePath())
                .directory(new File(webServerHome))
                .inheritIO()
                .start();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException(scriptFile + " ended with exit code " + exitCode);
        }
    }
}
