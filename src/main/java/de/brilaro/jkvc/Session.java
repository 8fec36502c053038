/*
 * Per-unit handle for writing, reading and removing entries, where put replaces a whole entry
 * while merge only adds or replaces named fields. Sessions come from a SessionProvider and end
 * with close, after which results obtained from them must not be used.
 */
package de.brilaro.jkvc;

/**
 * Access to a key-value store: entries of fields under string keys.
 */
public interface Session {

    Transaction beginTransaction() throws KVCException;

    /**
     * Replaces the entry of the key.
     */
    void put(String id, Entry entry) throws KVCException;

    /**
     * Adds the fields to the entry of the key (replacing fields of the same name).
     */
    void merge(String id, Entry entry) throws KVCException;

    void remove(String id) throws KVCException;

    void removeAll() throws KVCException;

    /**
     * The entry of the key, or null.
     */
    Result get(String id) throws KVCException;

    /**
     * Gives the session back; results obtained from it must not be used afterwards.
     */
    void close() throws KVCException;

    void flush() throws KVCException;

    /**
     * The size of the store (bytes where the store counts them).
     */
    long getSize() throws KVCException;
}
