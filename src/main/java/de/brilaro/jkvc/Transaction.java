/*
 * Ends a session's transaction by either keeping or discarding its changes.
 */
package de.brilaro.jkvc;

/**
 * Changes of a session made since {@link Session#beginTransaction()}.
 */
public interface Transaction {

    void commit() throws KVCException;

    void rollback() throws KVCException;
}
