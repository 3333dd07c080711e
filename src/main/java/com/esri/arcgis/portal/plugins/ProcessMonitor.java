/*
 * Keeps this node's local database, web server and Elasticsearch data store running. start
 * launches a daemon Watchdog thread. On each pass, once every checkIntervalMillis, the thread
 * kills processes named in a termination file. It then restarts the database when it is down and
 * the site's target path matches the connection file, starts Elasticsearch and the web server when
 * they are not running, and trims the WAL archive. load must run first, because it supplies the
 * logger and the interval that the plugin and the thread both read. stop and pausePlugin only
 * raise the watchdog's flag; stop then shuts the three services down on parallel threads joined by
 * a latch.
 */
package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.datastore.portalclient.PortalDSClient;
import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentLogCode;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestore;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreInfo;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.impl.NodeAgent;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/*
 *  Watches the database, web server and Elasticsearch processes and restarts them when they stop.
 */

public class ProcessMonitor implements NodeAgentPlugin{
    /**
     * Set from the agent context in load and shared by every method, the stop threads and the
     * watchdog, so no method that logs can run before load.
     */
    private Logger logger = null;
    private Map<String, String> configProps = null;
    /**
     * Read by the Watchdog thread between passes; load replaces the one-minute default with a
     * configured number of minutes.
     */
    private long checkIntervalMillis = 60 * 1000; //default is 60 secs = 1 min

    // Encoded strings, decoded once at class load
    private static final String[] STRINGS;

    static {
        // Eight slots, filled in order from 0 to 7 by the switch below; STRINGS itself is assigned
        // only after the last slot is written.
        String[] decoded = new String[8];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // The starting value of -1 picks the default branch, which writes slot 0 and moves on to
        // case 0. Each case writes the slot held in index, then raises index and nextCase by one,
        // so the passes run default, 0, 1 ... 6 and fill slots 0 to 7.
        int nextCase = -1;
        outer:
        while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int remaining = length;
            char[] buffer = chars;
            int state;
            // State 0 transforms a character and state 1 checks whether the literal is finished. A
            // literal of zero or one characters starts in state 0; a longer one starts at the
            // check, which sends control back to state 0 while characters remain.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] current = buffer;
                    int at = pos;
                    // Only one character is transformed per visit, because the break leaves the
                    // loop whenever remaining is nonzero. Control then passes through the check in
                    // state 1 and returns, so pos walks from 0 to the length one character per
                    // round trip.
                    while (at < remaining) {
                        char ch = current[at];
                        int key;
                        // The key depends only on pos % 5, and XOR with the same key reverses
                        // itself. For example, position 7 gives 7 % 5 = 2 and so uses the key in
                        // case 2.
                        switch (pos % 5) {
                            case 0:
                                key = 39;
                                break;
                            case 1:
                                key = 107;
                                break;
                            case 2:
                                key = 36;
                                break;
                            case 3:
                                key = 20;
                                break;
                            default:
                                key = 113;
                                break;
                        }
                        current[at] = (char) (ch ^ key);
                        pos++;
                        if (remaining != 0) {
                            break;
                        }
                        current = buffer;
                        at = remaining;
                    }
                    state = 1;
                    continue;
                }
                // Once pos reaches the length, every character has been processed; the buffer
                // becomes an interned String, which the switch stores in the current slot.
                if (remaining <= pos) {
                    String value = new String(buffer).intern();
                    switch (currentCase) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            // This is the only assignment of the final field, made after slot 7 is
                            // written; break outer ends the initializer.
                            STRINGS = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * No state is set here; the fields get their values in load, and getName reads only the static
     * table.
     */
    public ProcessMonitor(){
    }

    @Override
    public String getName(){
    	// The name comes from the decoded table, so it is fixed for the life of the class.
    	return STRINGS[4]; 
    }

    @Override
    public void load(Map<String, String> props, NodeAgentContext context)throws NodeAgentException{
        // The map is kept by reference, not copied.
        configProps = props;
        logger = context.getLogger();
        if (configProps.containsKey(STRINGS[5])){
            // The configured value is taken as minutes, so "5" gives 5 * 60 * 1000 = 300000 ms. A
            // value that is not a number throws NumberFormatException out of load and leaves the
            // 60000 ms default in place.
            checkIntervalMillis = Long.parseLong(configProps.get(STRINGS[6])) * 60 * 1000;
        }
    }

    @Override
    public void install() throws NodeAgentException{
        // DO NOTHING
    }

    @Override
    public void start() throws NodeAgentException {
        // Any failure while building or starting the thread is logged and rethrown wrapped in
        // NodeAgentException.
        try{
            logger.log(Level.INFO, NodeAgentLogCode.STARTING_PROCESS_MONITOR);

            // start a watchdog thread that checks the managed processes periodically
            watchdog = new Watchdog();
            watchdog.setDaemon(true); // JVM is allowed to exit if this is only thread left running
            // A new Watchdog is built on each call because a Java Thread can be started only once,
            // and resumePlugin relies on this. The field then refers only to the newest thread, so
            // stopThread reaches only that one.
            watchdog.start();
        }
        catch (Exception ex){
            logger.log(Level.WARNING, NodeAgentLogCode.PROCESS_MON_FAILED_TO_START, ex.getLocalizedMessage());
            throw new NodeAgentException(ex);
        }
    }

    @Override
    public void stop() throws NodeAgentException {
        // This only raises the flag and does not interrupt. A watchdog that is in its interval
        // sleep keeps sleeping and exits after it wakes.
        if (watchdog != null)
            watchdog.stopThread();
        // Clean up any terminate processes flag file that might have been created
        File processTerminationFile = PathFinder.getProcessTerminationFile();
        // Deleting the file keeps the names listed in it from being acted on by a later watchdog
        // pass.
        if(processTerminationFile.exists()) {
            processTerminationFile.delete();
        }

        try{
            logger.log(Level.INFO, NodeAgentLogCode.STOPPING_PROCESS_MON);

            // start threads to stop the web server, DB and Elasticsearch simultaneously
            final CountDownLatch latch = new CountDownLatch(3);
            // The latch count of 3 matches the three stop threads. Each thread counts down in
            // finally, so a stop that throws still releases the wait below.
            Thread webThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        logger.log(Level.INFO, NodeAgentLogCode.STOPPING_WEB_SERVER);
                        // Besides stopping Tomcat, this kills leftover processes recorded in pid
                        // files under a name from the table.
                        stopWebServer();
                    }
                    catch (Exception ex){
                        logger.log(Level.WARNING, CommonLogCode.NO_CODE, ex.getLocalizedMessage());
                    }
                    finally{
                        latch.countDown();
                    }
                }
            });
            webThread.setDaemon(true); // JVM is allowed to exit if this is only thread left running
            webThread.start();

            Thread dbThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        logger.log(Level.INFO, NodeAgentLogCode.STOPPING_DATABASE);
                        stopDatabase();
                    }
                    catch (Exception ex){
                        logger.log(Level.WARNING, CommonLogCode.NO_CODE, ex.getLocalizedMessage());
                    }
                    finally{
                        latch.countDown();
                    }
                }
            });
            dbThread.setDaemon(true); // JVM is allowed to exit if this is only thread left running
            dbThread.start();
            
            Thread elasticThread = new Thread(new Runnable() {
                // Elasticsearch is stopped only when it is found running locally. Errors are
                // logged at debug level and swallowed, so the catch in run seldom fires.
                private void stopElasticsearch() {
                    try {
                        PortalDSClient portalDSClient = new PortalDSClient();
                        if(portalDSClient.isElasticsearchRunningOnLocal()) {
                            logger.log(Level.WARNING, NodeAgentLogCode.STOP_ELASTIC_INSTANCE);
                            portalDSClient.stopDataStore(null);
                            logger.log(Level.WARNING, NodeAgentLogCode.STOPPED_ELASTIC_INSTANCE);
                            // The 15-second pause after stopping counts against the latch wait
                            // below.
                            Thread.sleep(15000L);
                        }
                    } catch (Exception e) {
                    	logger.debug(e);
                    }
                }

                @Override
                public void run() {
                    try{
                    	stopElasticsearch();
                    }
                    catch (Exception ex){
                        logger.log(Level.WARNING, CommonLogCode.NO_CODE, ex.getLocalizedMessage());
                    }
                    finally{
                        latch.countDown();
                    }
                }
            });
            elasticThread.setDaemon(true); // JVM is allowed to exit if this is only thread left running
            elasticThread.start();
            
            
            // wait for the stop threads to finish
            if (!latch.await(10, NodeAgent.THREAD_KILL_WAIT_TIME_UNITS)){
                // kill processes by PID
                logger.debug(STRINGS[7]);
                // This runs when not all three threads have counted down within 10
                // THREAD_KILL_WAIT_TIME_UNITS. It kills every process found in the pid files,
                // whichever thread lagged, while the late daemon threads keep running.
                ProcessUtil.killProcessesFromPidFiles();
            }

            // Finally acknowledge that all processes managed by the server have been stopped
            logger.log(Level.INFO, NodeAgentLogCode.ALL_PROCESSES_HAVE_BEEN_STOPPED);
        }
        catch (Exception ex){
            // An InterruptedException from the latch wait also arrives here and is wrapped like
            // any other failure.
            logger.log(Level.WARNING, NodeAgentLogCode.PROCESS_MON_FAILED_TO_STOP, ex.getLocalizedMessage());
            throw new NodeAgentException(ex);
        }
    }

    @Override
    public void uninstall() throws NodeAgentException{
        // Uninstalling stops the watchdog and all three services through the same path as stop.
        stop();
    }


    @Override
    public boolean isPeriodicTask() {
        // Returning false keeps the agent from scheduling this plugin; the plugin sets its own
        // timing through the watchdog thread.
        return false;
    }

    @Override
    public long getPeriodicInterval() {
        // The interval goes unused because the task is not periodic; the watchdog's pace comes
        // from checkIntervalMillis.
        return 0;
    }

    @Override
    public void pausePlugin(String pluginName) throws NodeAgentException {
        logger.log(Level.DEBUG, NodeAgentLogCode.PAUSING_PROCESS_MONITOR_PLUGIN);
        // Pausing only raises the watchdog's flag; the database, web server and Elasticsearch keep
        // running unwatched.
        if (watchdog != null)
            watchdog.stopThread();
    }

    @Override
    public void resumePlugin(String pluginName) throws NodeAgentException {
        logger.log(Level.DEBUG, NodeAgentLogCode.RESUMING_PROCESS_MONITOR_PLUGIN);
        // Resuming goes through start, which builds a new watchdog; the paused one may still be
        // finishing its last sleep.
        start();
    }

    private void startDatabase() throws Exception{
        ConfigManager cm = new ConfigManager();
        String dbDirPath = cm.getDBDir();
        File dbDir = new File(dbDirPath);
        // listFiles returns null when the path is not a readable directory. Both that case and an
        // empty directory are treated as no database to start.
        File[] files = dbDir.listFiles();
        if (files == null || files.length <= 0){
            // DBDIR is empty
            return;
        }
        int dbPort = cm.getDBPort();
        // create the log folder for the database if it does not already exist
        File logFolder = new File(cm.getLogDir() + File.separator + STRINGS[1]);
        if (!logFolder.exists()){
            // Creating the log folder with its parents gives the server a place to write on the
            // first start.
            logFolder.mkdirs();
        }
        String logFile = logFolder.getAbsolutePath() + File.separator + STRINGS[0];
        // Exceptions from the server start propagate to the caller, which is the watchdog's
        // database branch.
        PostgresUtil.startServer(PathFinder.getDBHomeDir(), dbDirPath, logFile, dbPort);
    }

    private void stopDatabase() throws Exception{
        ConfigManager cm = new ConfigManager();
        String dbDirPath = cm.getDBDir();
        int dbPort = cm.getDBPort();
        // Reads the same directory and port that startDatabase uses, so both calls act on the same
        // database instance.
        PostgresUtil.stopServer(PathFinder.getDBHomeDir(), dbDirPath, dbPort);
    }

    private void startWebServer() throws Exception{
        ConfigManager cm = new ConfigManager();

        logger.log(Level.INFO, NodeAgentLogCode.STARTING_WEB_SERVER);
        // Clean up leftover processes recorded in the pid file folder
        ProcessUtil.killProcessesFromPidFiles(STRINGS[3]);
        TomcatUtil.startServer(PathFinder.getWebServerHomeDir());
        logger.log(Level.INFO, NodeAgentLogCode.STARTED_WEBSERVER);
    }

    private void stopWebServer() throws Exception{
        TomcatUtil.stopServer(PathFinder.getWebServerHomeDir());
        // One more time for good measure - kill any leftover processes recorded in the pid files
        ProcessUtil.killProcessesFromPidFiles(STRINGS[2]);
    }

    /**
     * Holds the most recent watchdog and stays null until start is called.
     */
    private Watchdog watchdog = null;

    /**
     * Runs inside the plugin instance and reads its logger, interval and private start helpers.
     * Each pass runs its steps in a fixed order, and each step has its own try, so one failing
     * step does not skip the rest.
     */
    private class Watchdog extends Thread{
        /**
         * Volatile, so a flag raised by stop or pausePlugin on another thread is seen by the loop.
         */
        private volatile boolean stopRequested = false;

        // Encoded strings, decoded once at class load
        private static final String[] WATCHDOG_STRINGS;

        static {
            // Eleven slots, filled from 0 to 10 by the same scheme as the outer table: the default
            // branch runs first, then cases 0 through 9.
            String[] decoded = new String[11];
            String[] target = decoded;
            int index = 0;
            String encoded = "";
            int nextCase = -1;
            outer:
            while (true) {
                int currentCase = nextCase;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                int remaining = length;
                char[] buffer = chars;
                int state;
                if (length <= 1) {
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state == 0) {
                        char[] current = buffer;
                        int at = pos;
                        while (at < remaining) {
                            char ch = current[at];
                            int key;
                            // The key cycle here differs from the one in the outer table, so the
                            // two tables can't share a decoder.
                            switch (pos % 5) {
                                case 0:
                                    key = 44;
                                    break;
                                case 1:
                                    key = 94;
                                    break;
                                case 2:
                                    key = 85;
                                    break;
                                case 3:
                                    key = 90;
                                    break;
                                default:
                                    key = 9;
                                    break;
                            }
                            current[at] = (char) (ch ^ key);
                            pos++;
                            if (remaining != 0) {
                                break;
                            }
                            current = buffer;
                            at = remaining;
                        }
                        state = 1;
                        continue;
                    }
                    if (remaining <= pos) {
                        String value = new String(buffer).intern();
                        switch (currentCase) {
                            case 0:
                                target[index] = value;
                                target = decoded;
                                index = 2;
                                encoded = "";
                                nextCase = 1;
                                continue outer;
                            case 1:
                                target[index] = value;
                                target = decoded;
                                index = 3;
                                encoded = "";
                                nextCase = 2;
                                continue outer;
                            case 2:
                                target[index] = value;
                                target = decoded;
                                index = 4;
                                encoded = "";
                                nextCase = 3;
                                continue outer;
                            case 3:
                                target[index] = value;
                                target = decoded;
                                index = 5;
                                encoded = "";
                                nextCase = 4;
                                continue outer;
                            case 4:
                                target[index] = value;
                                target = decoded;
                                index = 6;
                                encoded = "";
                                nextCase = 5;
                                continue outer;
                            case 5:
                                target[index] = value;
                                target = decoded;
                                index = 7;
                                encoded = "";
                                nextCase = 6;
                                continue outer;
                            case 6:
                                target[index] = value;
                                target = decoded;
                                index = 8;
                                encoded = "";
                                nextCase = 7;
                                continue outer;
                            case 7:
                                target[index] = value;
                                target = decoded;
                                index = 9;
                                encoded = "";
                                nextCase = 8;
                                continue outer;
                            case 8:
                                target[index] = value;
                                target = decoded;
                                index = 10;
                                encoded = "";
                                nextCase = 9;
                                continue outer;
                            case 9:
                                target[index] = value;
                                // Assigned only after slot 10 is written.
                                WATCHDOG_STRINGS = decoded;
                                break outer;
                            default:
                                target[index] = value;
                                target = decoded;
                                index = 1;
                                encoded = "";
                                nextCase = 0;
                                continue outer;
                        }
                    }
                    state = 0;
                }
            }
        }

        /**
         * Starts the data store only when it is not already running locally, then waits 15
         * seconds. Any exception is logged at debug level and swallowed, so the pass goes on to
         * the database check.
         */
        private void startElasticsearch() {
            try {
                PortalDSClient portalDSClient = new PortalDSClient();
                if(!portalDSClient.isElasticsearchRunningOnLocal()) {	
                    logger.log(Level.WARNING, NodeAgentLogCode.START_ELASTIC_INSTANCE);
                    portalDSClient.startDataStore(null);
                    logger.log(Level.WARNING, NodeAgentLogCode.STARTED_ELASTIC_INSTANCE);
                    Thread.sleep(15000L);
                }
            } catch (Exception e) {
            	logger.debug(e);
            }
        }

        public void run(){
            logger.log(Level.INFO, NodeAgentLogCode.STARTING_WATCHDOG_THREAD_RUN);

            // The flag is checked here at the top of each pass, again before the database and web
            // server checks, and once more after the interval sleep.
            while(!stopRequested) {
                try {
                    // Kill any processes listed in the process termination file
                    try {
                        File processTerminationFile = PathFinder.getProcessTerminationFile();
                        if(processTerminationFile.exists()) {
                            logger.log(Level.INFO, NodeAgentLogCode.KILLING_PROCESSES_MARKED_FOR_TERMINATION);
                            try (BufferedReader br = new BufferedReader(new FileReader(processTerminationFile))) {
                                // Each line is taken as a process name and passed on unchanged,
                                // empty lines included.
                                for(String processName = br.readLine(); processName != null; processName = br.readLine()) {
                                    logger.log(Level.INFO, NodeAgentLogCode.KILLING_PROCESS.params(processName));
                                    ProcessUtil.killProcessesFromPidFiles(processName);
                                    logger.log(Level.INFO, NodeAgentLogCode.KILLED_ALL_PROCESSES_MARKED_FOR_TERMINATION);
                                }
                            }
                            // The file is deleted once all its names are handled, so the same
                            // processes are not killed again on the next pass. The 5-second pause
                            // gives them time to end before the checks that follow.
                            if (processTerminationFile.exists())
                                processTerminationFile.delete();
                            Thread.sleep(5*1000L);
                        }
                    } catch (Exception e) {
                        logger.debug(e);
                        logger.log(Level.WARNING, NodeAgentLogCode.ERROR_DURING_KILL_ROUTINE, e.getLocalizedMessage());
                    }

                    // Check the database only when a config store connection is available
                    try {
                    	// A null connection skips the Elasticsearch, database and WAL steps for
                    	// this pass. An exception jumps to the catch that logs the skip notice
                    	// once.
                    	ConfigStoreConnection connection = ConfigStoreFactory.getConfigStoreConnection();	// A connection means the site is configured
                    	if(connection != null) {
	                	    // Ensure elastic instance is running
	                	    startElasticsearch();
	                	    try {
	                            ConfigManager cm = new ConfigManager();
	                            String dbDirPath = cm.getDBDir();
	                            int dbPort = cm.getDBPort();
	
	                            // Use the database settings from the connection file (if it exists) to decide
	                            // whether this node should take action regarding the database.
	                            File connectionFile = new File(dbDirPath + File.separator + WATCHDOG_STRINGS[5]);
	                            // This fallback stands as the connection path when no connection
	                            // file exists in the database directory.
	                            String defaultDBDirPath = WATCHDOG_STRINGS[3];
	                            String siteTargetDBPath = AdminProperties.get(WATCHDOG_STRINGS[7]);
	                            if (connectionFile.exists()){
	                                // When the connection file exists, the path stored in it
	                                // replaces the fallback.
	                                defaultDBDirPath = ConfigStoreFactory.readConnectionFromDisk(connectionFile.getAbsolutePath()).getString(WATCHDOG_STRINGS[0]);
	                            }
	                            // Check DB state only if not requested to stop.
	                            if (!stopRequested) {
	                                String normalizedSiteDBPath = StringUtil.normalize(siteTargetDBPath, StringUtil.LOWER);
	                                String normalizedConnectionDBPath = StringUtil.normalize(defaultDBDirPath, StringUtil.LOWER);
	                                // The database is restarted only when the two paths match and
	                                // the server is not running. Both paths are lowercased and
	                                // compared ignoring case, so "D:\Data" and "d:\data" match. A
	                                // mismatch leaves the database alone on this node.
	                                if(!normalizedSiteDBPath.equalsIgnoreCase(normalizedConnectionDBPath) ||
	                                   PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), dbDirPath, dbPort)) {
	                                    // noop
	                                } else {
	                                    logger.log(Level.WARNING, NodeAgentLogCode.DB_SERVER_FOUND_STOPPED);
	                                    // startDatabase returns quietly when the data directory is
	                                    // empty, and the re-registration steps below still run.
	                                    startDatabase();
	                                
	                                    try {
	                                        // Re-register apps and keep built-in account passwords from being reset
	                                	    SharingAPIClient sharingAPIClient = new SharingAPIClient(connection);
	                                	    // Runs only right after a restart, before any token
	                                	    // work.
	                                	    sharingAPIClient.updateDBRegisteredApps(null, false);
	                                	    sharingAPIClient.disablePasswordResetOnBuiltInAccounts();
	                                
	                                        // If the gateway configuration matches, update the shared token key in the
	                                        // gateway and portal properties with the current token configuration
	                                        EnhancedProperties gwConfig = new EnhancedProperties(PathFinder.getGwConfigPropertiesFilePath());
	                                
	                                        // The token key is updated only when the gateway
	                                        // config holds the first key and its second value,
	                                        // normalized to lowercase, equals the expected string.
	                                        if(gwConfig.containsKey(WATCHDOG_STRINGS[6]) && StringUtil.normalize(gwConfig.getString(WATCHDOG_STRINGS[9]), StringUtil.LOWER).equalsIgnoreCase(WATCHDOG_STRINGS[1])) {
	                                	
	                                	        int attempts = 5;
	                                	        // The pre-decrement gives at most four tries:
	                                	        // attempts goes 4, 3, 2, 1, and reaching 0 ends the
	                                	        // loop.
	                                	        while(--attempts > 0) {
			                                        try {
			                                	        logger.log(Level.INFO, NodeAgentLogCode.UPDATING_TOKEN_SHARED_KEY_IN_SHARING_API_TO_MATCH_TOKEN_CONFIGURATION);
			                                            TokenConfig tokenConfig = SiteManager.getInstance().getSiteSecurityManager().getTokenConfiguration();
			                                            // A null token configuration writes nothing and
			                                            // still reaches the break, so the loop counts it as
			                                            // done.
			                                            if (tokenConfig != null) {
					                                        gwConfig.setProperty(WATCHDOG_STRINGS[2], tokenConfig.getSharedKey());
					                                        gwConfig.save();
					                    			
					                                        EnhancedProperties portalProps = new EnhancedProperties(PathFinder.getConfigDir() + File.separator + WATCHDOG_STRINGS[10]);
					                                        // The portal property is added only when absent, but
					                                        // the file is saved either way.
					                                        if(!portalProps.containsKey(WATCHDOG_STRINGS[4])) {
					                                	        portalProps.addProperty(WATCHDOG_STRINGS[8], tokenConfig.getSharedKey());
					                                        }
					                                        portalProps.save();
			                                            }
			                                    
                                                        break;
			                                        } catch(Exception e) {
			                                	        // Waits 2 seconds after a failed try. An interrupt
			                                	        // during this sleep escapes to the catch just after
			                                	        // the loop.
			                                	        Thread.sleep(2*1000L);	// Wait to try again
			                                        }
	                                	        }
	                                        }
	                                    } catch(Exception e) {
	                                	    logger.log(Level.WARNING, NodeAgentLogCode.ERROR_CHECKING_DB_STATUS.params(e.getLocalizedMessage()));
	                                    }
	                                }
	                            }
	                            try {
				    		        // The WAL check runs on every pass that has a connection,
				    		        // including when the database check was skipped because a stop
				    		        // was requested.
				    		        String walArchiveDir = ConfigUtil.getWalArchiveDir();
				        	        String baseBackupDir =ConfigUtil.getDBBaseBackupDir();
				        	        long MaxWalSize = ConfigUtil.getMaxWalSize();			
				        	        long walFolderSize = ConfigUtil.getFolderSize(walArchiveDir);
				        	        // When the archive reaches the size limit, it is cleaned only
				        	        // if no backup or restore info exists. Otherwise it is left as
				        	        // it is and a warning is logged.
				        	        if(walFolderSize>= MaxWalSize) {
				        		        BackupRestore restore = BackupRestore.getInstance();
				        		        BackupRestoreInfo backupRestoreInfo = restore.getBackupRestoreInfo();
				    			        if (backupRestoreInfo == null) {
				    				        restore.cleanDir(walArchiveDir);
				    			        } else {
				    				        logger.log(Level.WARNING, NodeAgentLogCode.WAL_EXCEEDED_MAX_SIZE);
				    			        }
				        	        }				    		
							    } catch(Exception e) {
	                                logger.debug(e);
	                                logger.log(Level.SEVERE, CommonLogCode.NO_CODE, e.getLocalizedMessage());
	                            }
	                        } catch (Exception e) {
	                            logger.debug(e);
	                            logger.log(Level.WARNING, NodeAgentLogCode.ERROR_CHECKING_DB_STATUS.params(e.getLocalizedMessage()));
	                        }
                        }
                	} catch(Exception e) {
                		// No config store connection; log the skipped check only once
                		if(!skipNoticeLogged) {
	                		// Logged once per watchdog instance; a watchdog created by
	                		// resumePlugin logs it again.
	                		logger.log(Level.VERBOSE, NodeAgentLogCode.SKIPPING_DB_CHECK);
	                		skipNoticeLogged = true;
                		}
                	}

                    try {
                        // Check the web server only if not requested to stop
                        if (!stopRequested) {
                            // The web server is checked on every pass, whatever the connection
                            // state or the database branch did.
                            if (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())){
                                logger.log(Level.WARNING, NodeAgentLogCode.WEB_SEVER_FOUND_STOPPED);
                                startWebServer();
                            }
                        }
                    } catch (Exception e) {
                        logger.debug(e);
                        logger.log(Level.WARNING, NodeAgentLogCode.ERROR_CHECKING_WEB_SERVER_STATUS.params(e.getLocalizedMessage()));
                    }

                    // Update index credentials on the first pass only, if the site is initialized and configured
                    if (!indexCredentialsUpdated) {
                        // This runs once per watchdog. The flag is set after the calls return,
                        // whether or not the site was initialized, so a site that is not yet ready
                        // on the first pass is never updated by this thread.
                        SiteManager siteManager = SiteManager.getInstance();
                        if (siteManager.isSiteInitialized()) {
                            if(siteManager.isSiteConfigured()) {
                                siteManager.updateIndexCredentials();
                            }
                        }
                        indexCredentialsUpdated = true;
                    }

                    // sleep N number of minutes
                    Thread.sleep(checkIntervalMillis);

                    // after sleeping check that other threads have not requested a stop
                    if (stopRequested) {
                        // Leaving here, right after the sleep, avoids starting another pass once a
                        // stop was requested during the wait.
                        logger.log(Level.INFO, NodeAgentLogCode.STOPPING_WATCHDOG_THREAD);
                        return;
                    }
                } catch (OutOfMemoryError ex) {
                    // After an out-of-memory error the thread pauses 5 seconds and starts the next
                    // pass without the interval sleep. An interrupt during that pause ends the
                    // thread.
                    logger.log(Level.WARNING, NodeAgentLogCode.NODE_AGENT_OUT_OF_MEM);
                    try {
                        Thread.sleep(5*1000L);
                    } catch (java.lang.InterruptedException ignored) {
                    	return;
                    }
                } catch (Exception ex) {
                    // Any other exception, including an interrupt during the interval sleep, is
                    // logged, and the next pass starts at once without waiting the interval.
                    logger.debug(ex);
                    logger.log(Level.WARNING, NodeAgentLogCode.PROC_MONITOR_WATCHDOG_THREAD_ERROR, ex.getLocalizedMessage());
                }
            }
        }

        public void stopThread(){
            // Only the flag is set; a sleeping thread is not woken, so it exits after its current
            // sleep or pass.
            this.stopRequested = true;
        }

        /**
         * Per instance, so each new watchdog tries the index credential update again.
         */
        private boolean indexCredentialsUpdated = false;
        /**
         * Per instance, so the one-time skip notice comes back with each new watchdog.
         */
        private boolean skipNoticeLogged = false;
    }
}
