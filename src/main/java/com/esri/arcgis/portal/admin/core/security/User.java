package com.esri.arcgis.portal.admin.core.security;

/** A portal user. */
public class User {

    /** The licence level of a user; the value is the level as the sharing API stores it. */
    public enum UserLevel {
        LEVEL1("1"),
        LEVEL2("2");

        private final String value;

        UserLevel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
