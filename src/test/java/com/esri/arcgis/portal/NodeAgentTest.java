/*
 * Exercises the node agent, its plug-in manager, and single plug-ins and observers against a fresh
 * portal home in a JUnit temporary folder. setUp points portal.home and the web server and data
 * store homes at folders under that home, copying the startup and shutdown scripts into each one.
 * It also builds a NodeAgentContext that logs to home/logs, and tearDown stops both servers and
 * restores the system properties. Tests that load a configuration first write
 * framework/etc/nodeagent.json with settings(String). Server state is read through TomcatUtil, and
 * waitFor polls for effects the test cannot expect at once, such as a server coming up after
 * start.
 */
package com.esri.arcgis.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.impl.NodeAgent;
import com.esri.arcgis.portal.impl.PluginManager;
import com.esri.arcgis.portal.observers.HostnameObserver;
import com.esri.arcgis.portal.plugins.LogFileLimiter;
import com.esri.arcgis.portal.plugins.ProcessMonitor;
import com.esri.arcgis.portal.plugins.UninstallPlugin;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeAgentTest {

    @TempDir
    Path home;
    /**
     * Keeps each property's value from before the test so that tearDown can put it back; JUnit
     * makes a new test instance, and so a new record, for every test.
     */
    private final TestSettings settings = new TestSettings();
    private NodeAgentContext context;
    /**
     * These are the homes returned by copyWebServerStandIn, e.g. <home>/web and <home>/datastore;
     * tearDown stops a server in each one whether or not the test started it.
     */
    private String webHome;
    private String dsHome;

    @BeforeEach
    void setUp() throws Exception {
        // Set first: the tests write files under home/framework and expect the code under test to
        // find them there.
        settings.set("portal.home", home.toString());
        webHome = copyWebServerStandIn("web");
        dsHome = copyWebServerStandIn("datastore");
        settings.set("portal.webserver.home", webHome).set("portal.datastore.home", dsHome);
        // The two nulls take the places that the LogFileLimiter test fills with the etc and stats
        // folders.
        context = new NodeAgentContext(LoggerFactory.getPortalAdminLogger(home.resolve("logs").toString(), null, null));
    }

    @AfterEach
    void tearDown() throws Exception {
        // Stopping both servers here keeps a server started by one test, or left up by a failed
        // assertion, from carrying over into the next test.
        TomcatUtil.stopServer(webHome);
        TomcatUtil.stopServer(dsHome);
        settings.restore();
    }

    @Test
    void nodeAgentRunsTheShippedSettings() throws Exception {
        settings(new String(Files.readAllBytes(Paths.get("home/framework/etc/nodeagent.json")), "UTF-8"));
        NodeAgent agent = new NodeAgent(context, new String[] {"start"});
        agent.load();
        // all plug-ins are named "" (hidden strings): the last one, ProcessMonitor, is the one that runs
        agent.start();
        waitFor(() -> running(webHome));
        agent.stop();
        assertFalse(running(webHome));
        // Files.write does not create parent folders, so the runtime folder is made first.
        Files.createDirectories(Paths.get(PathFinder.getRuntimeDir()));
        Path runtimeFile = Files.write(Paths.get(PathFinder.getRuntimeDir(), "kept.jar"), new byte[1]);
        agent.install();
        agent.uninstall();
        assertTrue(Files.exists(runtimeFile), "UninstallPlugin was replaced in the plug-in map");
    }

    @Test
    void aPluginThatCannotLoadIsSkippedOnlyWhenAllowed() {
        settings("{\"\": [{\"class\": \"no.such.Plugin\", \"settings\": {\"\": \"true\"}},"
                + " {\"class\": \"com.esri.arcgis.portal.plugins.UninstallPlugin\"}]}");
        new NodeAgent(context, new String[0]).load();
        settings("{\"\": [{\"class\": \"no.such.Plugin\"}]}");
        assertThrows(NodeAgentException.class, () -> new NodeAgent(context, new String[0]).load());
    }

    @Test
    void anObserverReturningFalseStopsTheStart() {
        settings("{\"observers\": [{\"class\": \"" + Refuser.class.getName() + "\"}]}");
        NodeAgent agent = new NodeAgent(context, new String[0]);
        agent.load();
        assertThrows(NodeAgentException.class, agent::start);
    }

    @Test
    void hostnameObserverTargetsTheEtcFolderItself() throws Exception {
        Files.createDirectories(home.resolve("framework/etc"));
        HostnameObserver observer = new HostnameObserver();
        observer.load(new HashMap<String, String>(), context);
        // the file name is a blank hidden string: the target is the etc folder, which cannot be written
        assertThrows(NodeAgentException.class, observer::beforeStart);
    }

    @Test
    void logFileLimiterTakesTheSavedMaximumAge() throws Exception {
        // a home whose logger is first made after the settings were saved, as in a process of its own
        Path agentHome = home.resolve("agent");
        // portal.home moves to the agent sub-folder before the settings file and the logger exist
        // under it.
        settings.set("portal.home", agentHome.toString());
        Files.writeString(Files.createDirectories(agentHome.resolve("framework/etc")).resolve(LoggerFactory.LOG_SETTINGS_FILE),
                "{\"logDir\":\"\",\"logLevel\":\"WARNING\",\"maxLogFileAge\":5}");
        File oldLog = Files.createDirectories(agentHome.resolve("logs/old")).resolve("a.log").toFile();
        Files.write(oldLog.toPath(), new byte[1]);
        oldLog.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
        // Writing a.log updated its folder's time, so the folder is set back too, to the same
        // 10-day-old time.
        oldLog.getParentFile().setLastModified(oldLog.lastModified());
        Path newLog = Files.write(agentHome.resolve("logs/b.log"), new byte[1]);
        LogFileLimiter limiter = new LogFileLimiter();
        // The logger is built only now, from the PathLocator folders, after the settings file
        // exists under the new home.
        limiter.load(new HashMap<String, String>(), new NodeAgentContext(LoggerFactory.getPortalAdminLogger(
                PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir())));
        limiter.run();
        assertFalse(oldLog.exists());
        assertFalse(oldLog.getParentFile().exists());
        assertTrue(Files.exists(newLog));
    }

    @Test
    void aPeriodicPluginRunsAgainAfterPauseAndRestart() throws Exception {
        settings("{\"\": [{\"class\": \"com.esri.arcgis.portal.plugins.LogFileLimiter\"}]}");
        PluginManager manager = new PluginManager(context);
        manager.load();
        manager.start();
        manager.pausePlugin("");
        // Made while the plug-in is paused, so only a run after resume can delete it.
        File resumed = oldLog("resumed.log");
        manager.resumePlugin("");
        waitFor(() -> !resumed.exists());
        manager.stop();
        // Made after stop, so only a run after the second start can delete it.
        File restarted = oldLog("restarted.log");
        manager.start();
        waitFor(() -> !restarted.exists());
        manager.stop();
    }

    /** A log file in the log home, older than the logger's maximum age. */
    private File oldLog(String name) throws Exception {
        // The log home is created first in case it does not exist yet, and the file is then set
        // 100 days back.
        File log = Files.write(Files.createDirectories(Paths.get(PathLocator.getDefaultLogHomeDir())).resolve(name), new byte[1]).toFile();
        log.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100));
        return log;
    }

    @Test
    void uninstallPluginRemovesRuntimeFiles() throws Exception {
        Path runtimeFile = Files.write(Files.createDirectories(home.resolve("framework/runtime/lib")).resolve("x.jar"), new byte[1]);
        Path etcFile = Files.write(Files.createDirectories(home.resolve("framework/etc")).resolve("keep.txt"), new byte[1]);
        UninstallPlugin plugin = new UninstallPlugin();
        plugin.load(new HashMap<String, String>(), context);
        plugin.uninstall();
        // the blank sub-folder and suffix make every file under the runtime folder go
        assertFalse(Files.exists(runtimeFile));
        assertTrue(Files.exists(etcFile));
    }

    @Test
    void processMonitorWatchesAndStopsTheProcesses() throws Exception {
        Process victim = new ProcessBuilder("sleep", "1000").start();
        Files.write(Files.createDirectories(ProcessUtil.getPidDir().toPath()).resolve("victim.pid"),
                String.valueOf(victim.pid()).getBytes());
        File termination = PathFinder.getProcessTerminationFile();
        Files.createDirectories(termination.getParentFile().toPath());
        Files.write(termination.toPath(), "victim\n".getBytes());
        ProcessMonitor monitor = new ProcessMonitor();
        monitor.load(new HashMap<String, String>(), context);
        monitor.start();
        waitFor(() -> !victim.isAlive() && !termination.exists() && running(webHome));
        // The data store is started outside the monitor, to check that stop shuts it down as well.
        TomcatUtil.startServer(dsHome);
        monitor.stop();
        assertFalse(running(webHome));
        assertFalse(running(dsHome));
        // Ends the sleep process if it is still alive; destroy does nothing to a process that has
        // already exited.
        victim.destroy();
    }

    @Test
    void processMonitorStopsTheDatabase() throws Exception {
        // listFiles gives no order, so when several versions are installed the one used is
        // whichever comes first.
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        assumeTrue(versions != null && versions.length > 0, "PostgreSQL is not installed");
        String bin = versions[0].getAbsolutePath() + "/bin/";
        // pg_ctl refuses root: run it as the postgres user then
        String as = "root".equals(System.getProperty("user.name")) ? "runuser -u postgres -- " : "";
        Path dbHome = Files.createDirectories(home.resolve("pgsql/bin"));
        Path pgCtl = Files.write(dbHome.resolve("pg_ctl"), ("#!/bin/sh\nexec " + as + bin + "pg_ctl \"$@\"\n").getBytes());
        pgCtl.toFile().setExecutable(true);
        // This folder lies outside the JUnit folder, so finally removes it with rm -rf whether the
        // test passes or fails.
        Path data = Files.createTempDirectory("nodeagent-db");
        try {
            // Opened to all users so that initdb, run as postgres when the test runs as root, can
            // create data inside it.
            exec("chmod", "777", data.toString());
            exec("sh", "-c", as + bin + "initdb -A trust -D " + data + "/data >/dev/null");
            String dataDir = data + "/data";
            int port = freePort();
            // The folder above bin, e.g. <home>/pgsql, whose bin/pg_ctl is the wrapper.
            String dbHomeDir = dbHome.getParent().toString();
            PostgresUtil.startServer(dbHomeDir, dataDir, data + "/db.log", port);
            assertTrue(PostgresUtil.isServerRunning(dbHomeDir, dataDir, port));
            // Set after the server is up, so that the monitor's load reads the same home, data
            // folder and port.
            settings.set("portal.db.home", dbHomeDir).set("portal.db.dir", dataDir).set("portal.db.port", String.valueOf(port));
            ProcessMonitor monitor = new ProcessMonitor();
            monitor.load(new HashMap<String, String>(), context);
            monitor.stop();
            assertFalse(PostgresUtil.isServerRunning(dbHomeDir, dataDir, port));
        } finally {
            exec("rm", "-rf", data.toString());
        }
    }

    /**
     * An observer that always refuses in beforeStart; it is public and static so the agent can
     * create it from its class name in the settings.
     */
    public static class Refuser extends HostnameObserver {
        @Override
        public boolean beforeStart() {
            return false;
        }
    }

    /**
     * Overwrites framework/etc/nodeagent.json with the given text, making the folder if needed;
     * I/O errors are rethrown unchecked so that tests without a throws clause can call it.
     */
    private void settings(String json) {
        try {
            Files.createDirectories(home.resolve("framework/etc"));
            Files.write(home.resolve("framework/etc/nodeagent.json"), json.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies startup.sh and shutdown.sh from stubs/webserver/bin in the working directory into
     * <home>/<name>/bin, makes them executable and returns <home>/<name>; Files.copy fails if a
     * script is already there, which a fresh temporary folder rules out.
     */
    private String copyWebServerStandIn(String name) throws Exception {
        Path bin = Files.createDirectories(home.resolve(name + "/bin"));
        for (String script : new String[] {"startup.sh", "shutdown.sh"}) {
            Files.copy(Paths.get("stubs/webserver/bin", script), bin.resolve(script));
            bin.resolve(script).toFile().setExecutable(true);
        }
        return bin.getParent().toString();
    }

    /**
     * Any exception from the check counts as not running, so waitFor keeps polling instead of
     * failing early.
     */
    private static boolean running(String serverHome) {
        try {
            return TomcatUtil.isServerRunning(serverHome);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Polls every 200 ms until the condition holds or 30 seconds pass, at most about 150 tries,
     * then asserts it once more so that a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Output goes to the test's own console through inheritIO, and any exit code other than 0
     * fails the test.
     */
    private static void exec(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Port 0 lets the system pick a free port, and the socket closes on return so that the server
     * can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
