/*
 * Checks request objects before a store acts on them, and splits '/'-separated container paths.
 * Each validate method throws IllegalArgumentException naming the first missing field, checking
 * the request, then its type, then the container name, and for ITEM requests the item name. The
 * path helpers drop trailing slashes before they split.
 */
package com.esri.arcgis.discovery.persistence;

import java.util.ArrayList;
import java.util.List;

/** Request checks and container-name helpers. Container names are '/'-separated paths. */
public class Util {

    public static void validatePutRequest(PutRequest request) {
        require(request != null, "put request");
        require(request.getType() != null, "request type");
        AbstractItem item = request.getItem();
        require(item != null, "item");
        require(notBlank(item.getContainerName()), "container name");
        // Only ITEM puts need a ConfigItem with a name; a CONTAINER put needs just a container
        // name.
        if (request.getType() == RequestType.ITEM) {
            require(item instanceof ConfigItem, "config item");
            require(notBlank(((ConfigItem) item).getConfigItemName()), "config item name");
        }
    }

    public static void validateGetRequest(GetRequest r) {
        validateItemRequest(r, "get request");
    }

    public static void validateGetAllRequest(GetAllRequest r) {
        require(r != null, "getAll request");
        require(notBlank(r.getContainerName()), "container name");
    }

    public static void validateRemoveRequest(RemoveRequest r) {
        validateItemRequest(r, "remove request");
    }

    public static void validateExistsRequest(ExistsRequest r) {
        validateItemRequest(r, "exists request");
    }

    /**
     * Shared by get, remove and exists; it keeps the same order of checks as a put, but the item
     * name comes from the request itself.
     */
    private static void validateItemRequest(ItemRequest r, String what) {
        require(r != null, what);
        require(r.getType() != null, "request type");
        require(notBlank(r.getContainerName()), "container name");
        if (r.getType() == RequestType.ITEM) {
            require(notBlank(r.getConfigItemName()), "config item name");
        }
    }

    /** "a/b/c" gives {"a", "a/b", "a/b/c"}. */
    public static String[] getHierarchyOfContainers(String containerName) {
        List<String> result = new ArrayList<String>();
        // A null name fails here with NullPointerException, because trim calls endsWith on it.
        String name = trim(containerName);
        // Each search starts one past the last slash found: for "a/b/c" the slashes at 1 and 3
        // give "a" and "a/b", and the whole name is added after the loop.
        int i = -1;
        // A leading slash yields an empty first entry, so "/a" gives {"", "/a"}.
        while ((i = name.indexOf('/', i + 1)) >= 0) {
            result.add(name.substring(0, i));
        }
        result.add(name);
        return result.toArray(new String[0]);
    }

    /** "a/b/c" gives "a/b"; a top-level name gives null. */
    public static String getParentContainerName(String containerName) {
        String name = trim(containerName);
        // For "a/b/c/" the trailing slash is removed first, so the last slash is at 3 and the
        // parent is "a/b".
        int i = name.lastIndexOf('/');
        return i < 0 ? null : name.substring(0, i);
    }

    private static String trim(String name) {
        String s = name;
        // Strips every trailing slash, so "a//" becomes "a" and "/" becomes the empty string.
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static boolean notBlank(String s) {
        // Whitespace-only names count as blank, but names that pass are used untrimmed.
        return s != null && !s.trim().isEmpty();
    }

    private static void require(boolean ok, String what) {
        if (!ok) {
            // For example, a missing container name gives "Missing or invalid container name".
            throw new IllegalArgumentException("Missing or invalid " + what);
        }
    }
}
