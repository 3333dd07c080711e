/*
 * Manages this machine's admin logs: the log settings saved in the config folder, deletion of the
 * log files, and queries over them. getLogHomeDir reads the saved settings, so a folder saved by
 * updateLogConfigurationLocal changes which folder cleanAllLogsLocal and queryLocal scan through
 * logFiles. A query parses each line with LINE, appends non-matching lines to the previous kept
 * message, filters by level and time, then sorts the matches and returns one page.
 */
package com.esri.arcgis.portal.admin.core.log;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.util.PathFinder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.FileUtils;

/** This machine's log settings, log files and log queries. */
public class LogManager {

    /** A log line of the discovery FileLogger: time, level, [user], message. */
    private static final Pattern LINE = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2},\\d{3}) (OFF|SEVERE|WARNING|INFO|FINE|VERBOSE|DEBUG) \\[(.*?)\\] (.*)$");

    /** The log folder set by updateLogConfigurationLocal, else the default log folder of the home. */
    public static String getLogHomeDir() {
        JSONObject json = LoggerFactory.readSavedSettings(PathFinder.getConfigDir());
        if (json != null && !json.optString("logDir").isEmpty()) {
            return json.getString("logDir");
        }
        return PathLocator.getDefaultLogHomeDir();
    }

    /** Saves the settings and applies the level to the admin loggers of the default and the set folder and the maximum age to the log service. */
    public void updateLogConfigurationLocal(LogConfig config) throws Exception {
        JSONObject json = new JSONObject();
        // A null folder is stored as "", which getLogHomeDir treats as unset, so the default log
        // folder is used.
        json.put("logDir", config.getLogDir() == null ? "" : config.getLogDir());
        json.put("logLevel", config.getLogLevel().name());
        json.put("maxLogFileAge", config.getMaxLogFileAge());
        File settings = new File(PathFinder.getConfigDir(), LoggerFactory.LOG_SETTINGS_FILE);
        settings.getParentFile().mkdirs();
        // The settings must be written before the loop, so that getLogHomeDir inside it already
        // returns the new folder.
        Files.write(settings.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        // When no folder is set, both entries are the default folder, so the same logger is
        // configured twice.
        for (String dir : new String[] {PathLocator.getDefaultLogHomeDir(), getLogHomeDir()}) {
            LogConfig applied = LoggerFactory.getPortalAdminLogger(dir, PathLocator.getEtcDir(false),
                    PathLocator.getDefaultStatsDir()).getConfig();
            applied.setLogLevel(config.getLogLevel());
            applied.setMaxLogFileAge(config.getMaxLogFileAge());
        }
        // When no log service bean is returned, only the loggers receive the new maximum file age.
        LogServiceMXBean service = LogService.getLogServiceMXBean(PathLocator.getEtcDir(false));
        if (service != null) {
            service.setMaxLogFileAge(config.getMaxLogFileAge());
        }
    }

    /** Deletes every log file under the log folder. */
    public void cleanAllLogsLocal() {
        for (File file : logFiles()) {
            file.delete();
        }
    }

    /**
     * The messages of the log files at or above the request's level and inside its time range,
     * newest first when asked, at most the page size:
     * {"hasMore":..,"startTime":..,"endTime":..,"logMessages":[{"type","message","time","source","machine","user"}]}.
     */
    public Object queryLocal(LogQueryRequest request) throws Exception {
        List<JSONObject> messages = new ArrayList<JSONObject>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSS");
        String machine = java.net.InetAddress.getLocalHost().getHostName();
        for (File file : logFiles()) {
            JSONObject last = null;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                Matcher m = LINE.matcher(line);
                // A non-matching line is added to the last kept message; when the entry before it
                // was filtered out, last is null and the line is dropped.
                if (!m.matches()) {
                    if (last != null) {
                        last.put("message", last.getString("message") + System.lineSeparator() + line);
                    }
                    continue;
                }
                last = null;
                Level level = Level.valueOf(m.group(2));
                // The timestamp is parsed in the JVM's default time zone.
                long time = format.parse(m.group(1)).getTime();
                // A line is kept when its level's ordinal is no greater than the request level's
                // and its time lies within the inclusive start and end bounds; a null bound leaves
                // that side open.
                if (level.ordinal() > request.getLevel().ordinal()
                        || (request.getStartTime() != null && time < request.getStartTime())
                        || (request.getEndTime() != null && time > request.getEndTime())) {
                    continue;
                }
                last = new JSONObject();
                last.put("type", level.name());
                last.put("message", m.group(4));
                last.put("time", time);
                last.put("source", file.getParentFile().getName());
                last.put("machine", machine);
                last.put("user", m.group(3));
                messages.add(last);
            }
        }
        // Messages from all files are merged and sorted oldest first before the optional reversal;
        // Collections.sort is stable, so equal times keep their reading order.
        Collections.sort(messages, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.getLong("time"), b.getLong("time"));
            }
        });
        if (request.isNewestFirst()) {
            Collections.reverse(messages);
        }
        // Only the first page is returned; e.g. 120 matches with page size 50 give 50 messages and
        // hasMore true, and a null page size returns all 120.
        int size = request.getPageSize() == null ? messages.size() : Math.min(request.getPageSize(), messages.size());
        JSONArray page = new JSONArray();
        for (JSONObject message : messages.subList(0, size)) {
            page.put(message);
        }
        JSONObject result = new JSONObject();
        result.put("hasMore", size < messages.size());
        // startTime and endTime belong to the first and last returned messages, so with newest
        // first startTime is the later of the two; both are left out when nothing matched.
        if (size > 0) {
            result.put("startTime", messages.get(0).getLong("time"));
            result.put("endTime", messages.get(size - 1).getLong("time"));
        }
        result.put("logMessages", page);
        return result;
    }

    private static Collection<File> logFiles() {
        String home = getLogHomeDir();
        File dir = home == null ? null : new File(home);
        // A missing or unset log folder gives no files rather than an error.
        if (dir == null || !dir.isDirectory()) {
            return Collections.emptyList();
        }
        // Searches all subfolders for files with the .log extension.
        return FileUtils.listFiles(dir, new String[] {"log"}, true);
    }
}
