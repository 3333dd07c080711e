/*
 * An HttpException with its status fixed at 400; the constructor passes the message, cause and
 * detail strings straight through.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.commons.web.rest.HttpException;

/** A request the caller must correct (HTTP 400). */
public class BadRequestException extends HttpException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message, Throwable cause, String[] details) {
        super(400, message, cause, details);
    }
}
