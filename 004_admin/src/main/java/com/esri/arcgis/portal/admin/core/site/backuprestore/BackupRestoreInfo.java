package com.esri.arcgis.portal.admin.core.site.backuprestore;

/** A backup or restore in progress. */
public class BackupRestoreInfo {

    private final BackupRestoreMode mode;
    private final long startTime;

    public BackupRestoreInfo(BackupRestoreMode mode, long startTime) {
        this.mode = mode;
        this.startTime = startTime;
    }

    public BackupRestoreMode getMode() {
        return mode;
    }

    public long getStartTime() {
        return startTime;
    }
}
