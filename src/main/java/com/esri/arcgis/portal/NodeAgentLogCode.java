/*
 * Lists the node agent's log messages, each constant carrying fixed English text that message()
 * returns unchanged. The messages cover log clean-up and uninstall. They also cover starting and
 * stopping the process monitor, web server, database and data store, plus the watchdog's checks
 * and kills. Some texts contain numbered placeholders such as {0}, which message() returns as
 * written, with no substitution.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.discovery.logging.LogCode;


/**
 * The node agent's message codes.
 */
public enum NodeAgentLogCode implements LogCode {
    STARTED_REMOVING_LOGS_OLDER_THAN("Removing log files older than {0} days from {1}."),
    FINISHED_REMOVING_LOGS_OLDER_THAN("Finished removing log files older than {0} days from {1}."),
    UNINSTALLING_NODE_AGENT("Uninstalling the node agent."),
    PERFORMING_UNINSTALL_FOR_UPGRADE("Uninstalling the node agent runtime for an upgrade."),
    STARTING_PROCESS_MONITOR("Starting the process monitor."),
    /**
     * Several failure codes follow their step code, as STARTING_PROCESS_MONITOR is followed by
     * this one, and end in ": {0}" for a detail.
     */
    PROCESS_MON_FAILED_TO_START("The process monitor failed to start: {0}"),
    STOPPING_PROCESS_MON("Stopping the process monitor."),
    STOPPING_WEB_SERVER("Stopping the web server."),
    STOPPING_DATABASE("Stopping the database."),
    STOP_ELASTIC_INSTANCE("Stopping the data store instance."),
    STOPPED_ELASTIC_INSTANCE("Stopped the data store instance."),
    ALL_PROCESSES_HAVE_BEEN_STOPPED("All processes have been stopped."),
    PROCESS_MON_FAILED_TO_STOP("The process monitor failed to stop: {0}"),
    PAUSING_PROCESS_MONITOR_PLUGIN("Pausing the process monitor."),
    RESUMING_PROCESS_MONITOR_PLUGIN("Resuming the process monitor."),
    STARTING_WEB_SERVER("Starting the web server."),
    STARTED_WEBSERVER("Started the web server."),
    START_ELASTIC_INSTANCE("Starting the data store instance."),
    STARTED_ELASTIC_INSTANCE("Started the data store instance."),
    STARTING_WATCHDOG_THREAD_RUN("The process monitor's watchdog is running."),
    KILLING_PROCESSES_MARKED_FOR_TERMINATION("Killing the processes marked for termination."),
    KILLING_PROCESS("Killing process {0}."),
    KILLED_ALL_PROCESSES_MARKED_FOR_TERMINATION("Killed the processes marked for termination."),
    ERROR_DURING_KILL_ROUTINE("Error while killing the processes marked for termination: {0}"),
    DB_SERVER_FOUND_STOPPED("The database was found stopped. Starting it."),
    UPDATING_TOKEN_SHARED_KEY_IN_SHARING_API_TO_MATCH_TOKEN_CONFIGURATION("Updating the shared token key to match the token configuration."),
    WAL_EXCEEDED_MAX_SIZE("The database's write-ahead log archive exceeds its maximum size, but a backup or restore is running."),
    ERROR_CHECKING_DB_STATUS("Error while checking the database: {0}"),
    SKIPPING_DB_CHECK("No site is configured. Skipping the database check."),
    WEB_SEVER_FOUND_STOPPED("The web server was found stopped. Starting it."),
    ERROR_CHECKING_WEB_SERVER_STATUS("Error while checking the web server: {0}"),
    STOPPING_WATCHDOG_THREAD("Stopping the process monitor's watchdog."),
    NODE_AGENT_OUT_OF_MEM("The node agent ran out of memory."),
    /**
     * The semicolon ends the constant list, so a new constant goes before it with a comma after
     * the previous one.
     */
    PROC_MONITOR_WATCHDOG_THREAD_ERROR("Error in the process monitor's watchdog: {0}");

    private final String text;

    /**
     * Enum constructors are implicitly private, so texts can be set only in the constant list
     * above.
     */
    NodeAgentLogCode(String text) {
        this.text = text;
    }

    public String message() {
        return text;
    }
}
