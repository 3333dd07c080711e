package com.esri.arcgis.portal.admin.core.site.backuprestore;

/** A backup or restore in progress. */
public class BackupRestoreInfo {
}
