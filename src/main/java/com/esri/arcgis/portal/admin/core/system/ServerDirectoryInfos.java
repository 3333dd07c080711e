/*
 * Passes a list of server directories and a resource name straight to ObjectList, adding no state
 * or behaviour of its own.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.util.ObjectList;

import java.util.List;

/** The rendered list of server directories. */
public class ServerDirectoryInfos extends ObjectList<ServerDirectory> {

    public ServerDirectoryInfos(List<ServerDirectory> items, String resourceName) {
        super(items, resourceName);
    }
}
