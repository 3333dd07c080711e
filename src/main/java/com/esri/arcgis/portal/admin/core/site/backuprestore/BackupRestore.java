package com.esri.arcgis.portal.admin.core.site.backuprestore;

import java.io.File;
import org.apache.commons.io.FileUtils;

/** Tracks this machine's running backup or restore. */
public class BackupRestore {

    private static final BackupRestore instance = new BackupRestore();

    private volatile BackupRestoreInfo info;

    public static BackupRestore getInstance() {
        return instance;
    }

    /** The running backup or restore, or null when none runs. */
    public BackupRestoreInfo getBackupRestoreInfo() {
        return info;
    }

    /** Deletes everything inside the folder and keeps the folder. */
    public void cleanDir(String dir) throws Exception {
        File folder = new File(dir);
        if (folder.isDirectory()) {
            FileUtils.cleanDirectory(folder);
        }
    }
}
