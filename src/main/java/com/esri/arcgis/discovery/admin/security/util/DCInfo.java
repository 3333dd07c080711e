package com.esri.arcgis.discovery.admin.security.util;

/** Information about the domain controller of this computer's domain. */
public class DCInfo {

    public String name;
    public String address;
    public String siteName;
    public String forestName;
    public String ldapURL;
}
