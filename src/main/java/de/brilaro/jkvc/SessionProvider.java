/*
 * Factory for sessions on one store, with store-wide flush and close.
 */
package de.brilaro.jkvc;

/**
 * Creates sessions on one store.
 */
public interface SessionProvider {

    Session createSession() throws KVCException;

    void flush() throws KVCException;

    void close() throws KVCException;
}
