package com.esri.arcgis.portal.admin.rest.log;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.HttpException;

/** Log query helpers shared by the rest resources. */
public class LogResource {

    /** A time parameter in milliseconds since the epoch; null when blank. */
    public static Long getValidatedTime(String value, String paramName) {
        if (WebUtil.isBlank(value)) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new HttpException(400, "Invalid value for parameter '" + paramName + "': " + value, e, null);
        }
    }
}
