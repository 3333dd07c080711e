package com.esri.arcgis.webgis;

/** Backup/restore mode; {@code name()} becomes part of the backup file prefix. */
public enum BackupRestoreMode {
  BACKUP, FULL, INCREMENTAL;

  /** Parses a mode case-insensitively; blank gives {@link #BACKUP}. */
  public static BackupRestoreMode fromString(String value) {
    if (value == null || value.trim().isEmpty()) {
      return BACKUP;
    }
    try {
      return valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new WebGISException("Unknown backup restore mode: " + value, e);
    }
  }
}
