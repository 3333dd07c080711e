package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Kills processes recorded in pid files: {@code <runtime dir>/pids/<name>.pid},
 * each holding one process id.
 */
public class ProcessUtil {

    private ProcessUtil() {
    }

    /** The folder of the pid files. */
    public static File getPidDir() {
        return new File(PathFinder.getRuntimeDir(), "pids");
    }

    /**
     * Kills the process of each named pid file and deletes the file; with no names,
     * every *.pid file in the folder.
     */
    public static void killProcessesFromPidFiles(String... names) throws IOException {
        File[] pidFiles;
        if (names.length == 0) {
            pidFiles = getPidDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".pid");
                }
            });
            if (pidFiles == null) {
                return;
            }
        } else {
            pidFiles = new File[names.length];
            for (int i = 0; i < names.length; i++) {
                pidFiles[i] = new File(getPidDir(), names[i] + ".pid");
            }
        }
        for (File pidFile : pidFiles) {
            if (pidFile.isFile()) {
                killProcess(pidFile);
            }
        }
    }

    private static void killProcess(File pidFile) throws IOException {
        String text = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
        if (!text.isEmpty()) {
            Optional<ProcessHandle> process = ProcessHandle.of(Long.parseLong(text));
            if (process.isPresent()) {
                process.get().destroyForcibly();
                process.get().onExit().completeOnTimeout(process.get(), 10, TimeUnit.SECONDS).join();
            }
        }
        Files.delete(pidFile.toPath());
    }
}
