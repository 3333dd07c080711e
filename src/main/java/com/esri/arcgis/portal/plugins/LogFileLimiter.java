/*
 * Deletes log files older than a configured number of days as a periodic node-agent plugin. load
 * reads the day limit from the logger configuration and an optional interval from the properties.
 * start registers a JMX listener that refreshes the limit whenever the log service reports an
 * attribute change, and stop removes it. Each run then walks a subdirectory of the log home,
 * deleting old files and any subdirectories left empty. maxLogFileAge is shared between the
 * listener callback and run.
 */
package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentLogCode;
import com.esri.arcgis.portal.NodeAgentPeriodicTask;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.admin.core.log.LogManager;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

public class LogFileLimiter extends NodeAgentPeriodicTask implements NodeAgentPlugin {

    private static final String keyA;
    private static final String keyB;
    private static final String[] strings;

    /**
     * A value of -1 or lower makes run return without touching any file.
     */
    private int maxLogFileAge = -1;
    private Logger logger;
    private NotificationListener notificationListener;
    /**
     * One day expressed in minutes, i.e. 1440; a numeric property read in load replaces it without
     * any unit conversion.
     */
    private static final long DEFAULT_PERIODIC_INTERVAL = TimeUnit.DAYS.toMinutes(1L);
    private long periodicInterval = DEFAULT_PERIODIC_INTERVAL;

    static {
        keyA = decode("", 1, 116, 63, 50, 28);
        keyB = decode("", 1, 116, 63, 50, 28);
        strings = new String[] {
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28),
            decode("", 1, 116, 63, 50, 28)
        };
    }

    // XOR-decodes a hidden string literal with a repeating five-value key.
    private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character position, so index 7 (7 mod 5 = 2) is XORed with
            // k2.
            switch (i % 5) {
                case 0:
                    key = k0;
                    break;
                case 1:
                    key = k1;
                    break;
                case 2:
                    key = k2;
                    break;
                case 3:
                    key = k3;
                    break;
                default:
                    key = k4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

@Override
public String getName() {return strings[12];}

@Override
public void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException
  {
    try {
      logger = context.getLogger();
      // This is only the starting value; the listener registered in start overwrites it later.
      maxLogFileAge = logger.getConfig().getMaxLogFileAge();
      logger.debug(strings[9] + maxLogFileAge);

      if (props.containsKey(strings[11]))
      {
        // A non-numeric value makes parseLong throw NumberFormatException, which is not caught
        // here and leaves load.
        periodicInterval = Long.parseLong(props.get(strings[10]));
      }
    }
    catch (NodeAgentException e) {
      throw e;
    }
  }

@Override
public void install() throws NodeAgentException
  {
  }

@Override
public void start() throws NodeAgentException
  {
    // Only AttributeChangeNotification instances trigger a re-read of the age limit; other
    // notifications are ignored.
    notificationListener = new NotificationListener()
    {
      private static final String debugPrefix = decode("", 89, 55, 21, 39, 82);

      @Override
      public void handleNotification(Notification notification, Object handback) {
        if ((notification instanceof AttributeChangeNotification)) {
          maxLogFileAge = logger.getConfig().getMaxLogFileAge();
          logger.debug(debugPrefix + maxLogFileAge);
        }
      }
    };
    LogService.getLogServiceMXBean(notificationListener, PathLocator.getEtcDir(false));
  }

@Override
public void stop() throws NodeAgentException
  {
    try {
      if (notificationListener != null) {
        // Unregistering needs the same etc directory used in start; clearing the field makes a
        // second stop call do nothing.
        LogService.removeLogServiceListener(notificationListener, PathLocator.getEtcDir(false));
        notificationListener = null;
      }
    }
    catch (NodeAgentException e) {
      throw e;
    }
  }

@Override
public void uninstall() throws NodeAgentException
  {
  }

@Override
public boolean isPeriodicTask() {
    return true;
  }

@Override
public long getPeriodicInterval() {
    return periodicInterval;
  }

@Override
public void run() {
    try {
      if (maxLogFileAge <= -1) {
        return;
      }
    } catch (Exception e) {
      throw e;
    }

    try
    {
      // The cleanup root is a fixed child of the log home directory, not the log home itself.
      File logHome = new File(LogManager.getLogHomeDir());
      File historyDir = new File(
        logHome.getAbsolutePath() + 
        File.separator + 
        strings[0]);

      logger.log(Level.INFO, 
        NodeAgentLogCode.STARTED_REMOVING_LOGS_OLDER_THAN.
        params(Integer.valueOf(maxLogFileAge), historyDir.getAbsolutePath()), new String[0]);

      removeOldLogs(historyDir, maxLogFileAge);

      logger.log(Level.INFO, 
        NodeAgentLogCode.FINISHED_REMOVING_LOGS_OLDER_THAN.
        params(Integer.valueOf(maxLogFileAge), historyDir.getAbsolutePath()), new String[0]);
    } catch (Exception e) {
      // Any failure during a pass is logged at debug level only and not rethrown from run.
      logger.debug(e);
    }
  }

private void removeOldLogs(File dir, int thresholdAgeDays) {
    logger.debug(strings[3] + dir.getAbsolutePath());

    // The recursive search keeps only entries whose last-modified time is older than the AgeFilter
    // cutoff.
    List oldFiles = FileUtil.findFiles(dir, new AgeFilter(thresholdAgeDays), true);
    for (Object f : oldFiles) {
      File oldFile = (File)f;

      if ((oldFile.isFile()) && (oldFile.exists()))
      {
        // When the companion lock file exists and cannot be deleted, the old log is kept and the
        // log service bean is asked to reset its current log, with errors swallowed. If the lock
        // file is missing, or is deleted successfully, the old log is deleted instead.
        File lockFile = new File(oldFile.getPath() + strings[1]);
        if ((lockFile.exists()) && (!lockFile.delete())) {
          LogServiceMXBean bean = LogService.getLogServiceMXBean(PathLocator.getEtcDir(false));
          if (bean != null) {
            try {
              bean.resetCurrentLog();
            }
            catch (Exception e)
            {
            }
          }
        }
        else {
          logger.debug(strings[2] + oldFile.getAbsolutePath());
          // The return value of delete is ignored, so a file that cannot be removed is simply
          // retried on the next run.
          oldFile.delete();
        }
      }
      else {
        // The reference comparison prevents recursing into the starting directory again. After
        // recursion the directory is removed only if it is now empty; a null listing from an I/O
        // error keeps it.
        if ((oldFile.isDirectory()) && (oldFile != dir)) {
          removeOldLogs(oldFile, thresholdAgeDays);
          String[] list = oldFile.list();
          if ((list != null) && (list.length == 0))
          {
            oldFile.delete();
          }
        }
      }
    }
  }

/**
 * Prunes a directory once it holds more than maxSize entries, deleting down to count. For example,
 * 12 entries with maxSize 10 and count 8 give 12 - 8 = 4 deletions.
 */
private void trimDirectory(File dir, int maxSize, int count) {
    if (dir.isDirectory()) {
      logger.debug(strings[5] + dir.getAbsolutePath());

      File[] files = dir.listFiles();

      if (files.length > maxSize) {
        int filesToDelete = files.length - count;

        logger.debug("" + filesToDelete + strings[4] + dir.getAbsolutePath());
        
        deleteFiles(filesToDelete, files, null);
      }
    }
  }

private void deleteFiles(int count, File[] files, String pattern) {
    logger.debug(strings[7]);

    // Deletion starts from the front of the sorted array, so FileUtil.sort's ordering decides
    // which files go first.
    FileUtil.sort(files);
    StringBuilder sb = new StringBuilder(strings[6]);
    int deleted = 0;
    // Only files that still exist count toward the total, so missing entries do not reduce the
    // number actually deleted.
    for (int i = 0; (deleted < count) && (i < files.length); i++) {
      File f = files[i];

      if (f.exists()) {
        f.delete();
        sb.append(f.getAbsolutePath());
        sb.append("");
        deleted++;
      }
      else {
        logger.debug(strings[8] + f.getAbsolutePath());
      }
    }

    sb.append("");
    logger.debug(sb.toString());
  }

@Override
public void pausePlugin(String pPluginName) throws NodeAgentException {
  }

@Override
public void resumePlugin(String pPluginName) throws NodeAgentException {
  }

private class AgeFilter
    implements FileFilter
  {
    /**
     * The time is captured once at construction, so every file in one pass is measured against the
     * same cutoff.
     */
    private long startTime = System.currentTimeMillis();
    private final int maxAgeDays;

    private AgeFilter(int maxAgeDays) { this.maxAgeDays = maxAgeDays; }

    @Override
    public boolean accept(File file)
    {
      // For maxAgeDays 30 the cutoff is startTime minus 2,592,000,000 ms, so a file last modified
      // 31 days ago is accepted. A file whose lastModified reports 0 is always accepted.
      return file.lastModified() < this.startTime - TimeUnit.DAYS.toMillis(this.maxAgeDays);
    }
  }
}
