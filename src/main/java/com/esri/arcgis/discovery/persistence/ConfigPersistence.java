/*
 * Declares the store's contract: connect with JDBC settings, then put, get, getAll, remove and
 * exists, each taking a request object and most returning a response. Disconnect ends the session.
 */
package com.esri.arcgis.discovery.persistence;

/** A hierarchical configuration store. */
public interface ConfigPersistence {

    void connect(ConfigPersistenceConnection connection) throws Exception;

    void disconnect();

    PutResponse put(PutRequest request) throws Exception;

    GetResponse get(GetRequest request) throws Exception;

    GetAllResponse getAll(GetAllRequest request) throws Exception;

    void remove(RemoveRequest request) throws Exception;

    ExistsResponse exists(ExistsRequest request) throws Exception;
}
