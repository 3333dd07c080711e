/*
 * Runs the node agent process. main takes the command from the first argument and builds a context
 * with the portal admin logger. Every command loads first, except a stop that finds a running
 * agent: loading creates each class named in the observers section, then hands off to the
 * PluginManager. start and stop run observer hooks before and after the plug-in manager, install
 * and uninstall run observers then plug-ins, and upgrade runs only observers. For start, the
 * process records its pid and blocks; a shutdown hook then stops everything and removes the pid
 * file.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentObserver;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The node agent: {@code NodeAgent start|stop|install|uninstall|upgrade}. It loads
 * the observers of the settings section {@value #OBSERVERS_SECTION} and the
 * PluginManager's plug-ins, and runs them in the order: observers' hook, plug-ins,
 * observers' after-hook. {@code start} keeps running until the process is ended
 * (its pid is in {@code <runtime dir>/nodeagent.pid}); {@code stop} ends a running
 * node agent, whose shutdown hook then stops the plug-ins, or stops them itself
 * when no node agent runs.
 */
public class NodeAgent extends Manager {

    /** Unit of the time the process monitor waits for its stop threads. */
    public static final TimeUnit THREAD_KILL_WAIT_TIME_UNITS = TimeUnit.SECONDS;

    public static final String OBSERVERS_SECTION = "observers";

    private final NodeAgentContext context;
    /**
     * Kept for install and uninstall, which pass the whole command line, command word included, to
     * each observer.
     */
    private final String[] args;
    private final PluginManager pluginManager;
    /**
     * Filled by load in file order and read by every other command. It stays empty until load
     * runs.
     */
    private final List<NodeAgentObserver> observers = new ArrayList<NodeAgentObserver>();

    public NodeAgent(NodeAgentContext context, String[] args) {
        this.context = context;
        this.args = args;
        this.pluginManager = new PluginManager(context);
    }

    public static void main(String[] args) throws Exception {
        // With no arguments the command is empty text and falls through to the usage branch.
        String command = args.length > 0 ? args[0] : "";
        NodeAgentContext context = new NodeAgentContext(LoggerFactory.getPortalAdminLogger(
                PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()));
        final NodeAgent agent = new NodeAgent(context, args);
        if (command.equals("start")) {
            agent.load();
            agent.start();
            // The pid is written only after start returns, so a failed start leaves no pid file
            // for stop to find.
            writePid();
            // The hook runs when the JVM shuts down, for example after stop destroys this process.
            // It stops observers and plug-ins, then deletes the pid file.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    agent.stop();
                    getPidFile().delete();
                }
            });
            // Waits on a latch that nothing counts down, which keeps the main thread alive until
            // the process is ended.
            new CountDownLatch(1).await();
        } else if (command.equals("stop")) {
            // When no live agent is recorded, this process loads the same settings and stops the
            // plug-ins itself.
            if (!stopRunningAgent()) {
                agent.load();
                agent.stop();
            }
        } else if (command.equals("install")) {
            agent.load();
            agent.install();
        } else if (command.equals("uninstall")) {
            agent.load();
            agent.uninstall();
        } else if (command.equals("upgrade")) {
            agent.load();
            agent.upgrade();
        } else {
            System.err.println("usage: NodeAgent start|stop|install|uninstall|upgrade");
            System.exit(1);
        }
    }

    /** Loads the observers, then the plug-ins. */
    @Override
    public void load() throws NodeAgentException {
        try {
            Map<String, Map<String, String>> infos = load(OBSERVERS_SECTION);
            if (infos != null) {
                for (Map.Entry<String, Map<String, String>> info : infos.entrySet()) {
                    // Each listed class needs a no-argument constructor.
                    Object instance = Class.forName(info.getKey()).getDeclaredConstructor().newInstance();
                    if (!(instance instanceof NodeAgentObserver)) {
                        throw new Exception(info.getKey() + " is not a node agent observer");
                    }
                    NodeAgentObserver observer = (NodeAgentObserver) instance;
                    observer.load(info.getValue(), context);
                    observers.add(observer);
                }
            }
        } catch (Exception ex) {
            // Any failure here, such as an unreadable settings file or a missing class, is
            // wrapped, and the plug-ins are then not loaded.
            throw new NodeAgentException(ex);
        }
        pluginManager.load();
    }

    /**
     * Starts the plug-ins unless an observer's beforeStart returns false. An observer
     * that fails is logged and does not stop the start.
     */
    @Override
    public void start() throws NodeAgentException {
        for (NodeAgentObserver observer : observers) {
            boolean allowed;
            try {
                // Only a NodeAgentException from beforeStart is logged and skipped; any other
                // exception propagates.
                allowed = observer.beforeStart();
            } catch (NodeAgentException ex) {
                warn(observer, ex);
                continue;
            }
            if (!allowed) {
                // A false answer aborts before any plug-in starts, and observers later in the list
                // are not asked.
                throw new NodeAgentException(observer.getName() + " did not allow the node agent to start");
            }
        }
        pluginManager.start();
        for (NodeAgentObserver observer : observers) {
            // afterStart runs only once pluginManager.start has returned.
            observer.afterStart();
        }
    }

    @Override
    public void stop() throws NodeAgentException {
        for (NodeAgentObserver observer : observers) {
            // Unlike start, no observer can veto a stop, and an exception from any hook ends the
            // stop at that point.
            observer.beforeStop();
        }
        pluginManager.stop();
        for (NodeAgentObserver observer : observers) {
            observer.afterStop();
        }
    }

    @Override
    public void install() throws NodeAgentException {
        for (NodeAgentObserver observer : observers) {
            // args includes the command word itself, as in ["install", ...].
            observer.install(args);
        }
        pluginManager.install();
    }

    @Override
    public void uninstall() throws NodeAgentException {
        for (NodeAgentObserver observer : observers) {
            observer.uninstall(args);
        }
        pluginManager.uninstall();
    }

    public void upgrade() throws NodeAgentException {
        for (NodeAgentObserver observer : observers) {
            // Only observers take part in an upgrade; the plug-in manager is not called.
            observer.upgrade();
        }
    }

    private void warn(NodeAgentObserver observer, Exception ex) {
        // Logged as a warning with no code, prefixed by the observer's name.
        context.getLogger().log(Level.WARNING, CommonLogCode.NO_CODE,
                observer.getName() + ": " + ex.getLocalizedMessage());
    }

    private static File getPidFile() {
        return new File(PathFinder.getRuntimeDir(), "nodeagent.pid");
    }

    private static void writePid() throws Exception {
        File pidFile = getPidFile();
        // Creates the runtime folder if needed, then writes the pid as decimal text.
        pidFile.getParentFile().mkdirs();
        Files.write(pidFile.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
    }

    /** Ends the node agent named by the pid file and waits for it; false when none runs. */
    private static boolean stopRunningAgent() throws Exception {
        File pidFile = getPidFile();
        if (!pidFile.isFile()) {
            return false;
        }
        String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
        // ProcessHandle.of is empty when no such process exists. A stale pid file is deleted, and
        // main then stops the plug-ins in this process.
        ProcessHandle process = ProcessHandle.of(Long.parseLong(pid)).orElse(null);
        if (process == null || !process.isAlive()) {
            pidFile.delete();
            return false;
        }
        // destroy requests a normal end, which lets the other process's shutdown hook stop its
        // plug-ins and delete the pid file. get then waits up to two minutes and throws
        // TimeoutException if the process is still running.
        process.destroy();
        process.onExit().get(2, TimeUnit.MINUTES);
        return true;
    }
}
