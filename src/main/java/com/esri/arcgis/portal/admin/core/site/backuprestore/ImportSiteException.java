package com.esri.arcgis.portal.admin.core.site.backuprestore;

/** A failure while importing a site from a backup. */
public class ImportSiteException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
