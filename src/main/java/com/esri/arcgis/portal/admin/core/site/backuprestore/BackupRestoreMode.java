package com.esri.arcgis.portal.admin.core.site.backuprestore;

/** How much of a site a backup or restore covers. */
public enum BackupRestoreMode {
    FULL,
    INCREMENTAL
}
