// Stand-in for the view model of the maker's web library (not available here).
package com.esri.commons.web.rest;

import java.util.LinkedHashMap;
import java.util.Map;

/** The object a request renders, plus its breadcrumb trail (label by URL, in insertion order). */
public class JspObject {

    private Object object;
    private final Map<String, String> breadcrumbs = new LinkedHashMap<String, String>();

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Map<String, String> getBreadcrumbs() {
        return breadcrumbs;
    }
}
