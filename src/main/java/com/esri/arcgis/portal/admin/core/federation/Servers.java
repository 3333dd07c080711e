/*
 * Wraps a list of federated Server records and a resource name through ObjectList, adding nothing
 * of its own.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.portal.admin.core.util.ObjectList;

import java.util.List;

/** The rendered list of federated servers. */
public class Servers extends ObjectList<Server> {

    public Servers(List<Server> items, String resourceName) {
        super(items, resourceName);
    }
}
