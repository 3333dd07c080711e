/*
 * A list of web adaptors under a resource name; the items and the name are handed to ObjectList
 * unchanged.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.util.ObjectList;

import java.util.List;

/** The rendered list of web adaptors. */
public class WebAdaptorInfos extends ObjectList<WebAdaptor> {

    public WebAdaptorInfos(List<WebAdaptor> items, String resourceName) {
        super(items, resourceName);
    }
}
