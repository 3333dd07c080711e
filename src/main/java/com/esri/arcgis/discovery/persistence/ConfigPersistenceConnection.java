/*
 * Immutable holder of the four settings a store needs to open a JDBC connection: driver name,
 * connection string, user name and password, all fixed at construction.
 */
package com.esri.arcgis.discovery.persistence;

/** JDBC connection settings. */
public class ConfigPersistenceConnection {

    private final String databaseDriver;
    private final String connectionString;
    private final String userName;
    private final String password;

    /**
     * No argument is checked here; null values are stored as given, and the password stays a
     * String for the object's lifetime.
     */
    public ConfigPersistenceConnection(String databaseDriver, String connectionString,
            String userName, String password) {
        this.databaseDriver = databaseDriver;
        this.connectionString = connectionString;
        this.userName = userName;
        this.password = password;
    }

    public String getDatabaseDriver() {
        return databaseDriver;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
