/*
 * All three public operations run pg_ctl through pgCtl and act on its exit code. Start and stop
 * turn a nonzero code into an IOException. The status probe reads a zero code as a running server
 * and any other code as not running.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Starts, stops and probes a PostgreSQL instance through {@code <dbHome>/bin/pg_ctl}:
 * data in {@code dataDir}, listening on {@code port}, its socket in {@code dataDir}.
 */
public class PostgresUtil {

    private PostgresUtil() {
    }

    public static void startServer(String dbHome, String dataDir, String logFile, int port)
            throws IOException, InterruptedException {
        // The -o string reaches the server as its own options, so a port of 5432 and a data folder
        // of /d give `-p 5432 -k "/d"`. The quotes keep a folder path with spaces as one -k value.
        // The -w flag makes pg_ctl wait until startup is done, so its exit code reports the real
        // result.
        int exitCode = pgCtl(dbHome, "-D", dataDir, "-l", logFile,
                "-o", "-p " + port + " -k \"" + dataDir + "\"", "-w", "start");
        if (exitCode != 0) {
            throw new IOException("pg_ctl start ended with exit code " + exitCode + "; see " + logFile);
        }
    }

    public static void stopServer(String dbHome, String dataDir, int port) throws IOException, InterruptedException {
        // Fast mode ends open sessions instead of waiting for clients. The -w flag holds the call
        // until the server is down.
        int exitCode = pgCtl(dbHome, "-D", dataDir, "-m", "fast", "-w", "stop");
        if (exitCode != 0) {
            throw new IOException("pg_ctl stop ended with exit code " + exitCode);
        }
    }

    /** True when pg_ctl reports a server running on {@code dataDir}. */
    public static boolean isServerRunning(String dbHome, String dataDir, int port) throws IOException, InterruptedException {
        return pgCtl(dbHome, "-D", dataDir, "status") == 0;
    }

    private static int pgCtl(String dbHome, String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        // For a dbHome of /opt/pg this gives /opt/pg/bin/pg_ctl; a relative dbHome is resolved
        // against the working folder.
        command[0] = new File(dbHome, "bin" + File.separator + "pg_ctl").getAbsolutePath();
        System.arraycopy(args, 0, command, 1, args.length);
        // The merged output goes straight to this JVM's own output, so no pipe needs draining and
        // the wait cannot stall on a full buffer.
        Process process = new ProcessBuilder(Arrays.asList(command))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .start();
        // Blocks until pg_ctl exits. An interrupt during the wait surfaces as
        // InterruptedException.
        return process.waitFor();
    }
}
