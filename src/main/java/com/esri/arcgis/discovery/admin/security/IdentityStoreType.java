package com.esri.arcgis.discovery.admin.security;

/** Kinds of user or group store: the portal's own accounts, an LDAP directory, or a Windows domain. */
public enum IdentityStoreType {
    BUILTIN,
    LDAP,
    WINDOWS
}
