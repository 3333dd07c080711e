package com.esri.arcgis.portal.admin.core.site;

/** A failure while creating or joining a site. */
public class SiteCreationException extends Exception {

    private static final long serialVersionUID = 1L;
}
