package com.esri.arcgis.portal.admin.core.site.backuprestore;

/** Constants of site backups. */
public class BackupRestoreConstants {

    /** File names never copied into or out of a backup (store locks). */
    public static String[] EXCLUDED_FILES = new String[] {"write.lock", "read.lock"};

    private BackupRestoreConstants() {
    }
}
