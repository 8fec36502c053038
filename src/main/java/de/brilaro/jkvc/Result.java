/*
 * Typed getters over one stored entry, each reading a field by its name and failing with the
 * unchecked KVCException. How a missing field or a value of another type maps to a return value is
 * left to each store, as is what getSize counts.
 */
package de.brilaro.jkvc;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * The stored fields of one key.
 */
public interface Result {

    String getId() throws KVCException;

    String getString(String key) throws KVCException;

    int getInteger(String key) throws KVCException;

    long getLong(String key) throws KVCException;

    float getFloat(String key) throws KVCException;

    double getDouble(String key) throws KVCException;

    byte[] getBytes(String key) throws KVCException;

    boolean getBoolean(String key) throws KVCException;

    Date getDate(String key) throws KVCException;

    Object getObject(String key) throws KVCException;

    InputStream getBinaryStream(String key) throws KVCException;

    /**
     * Reads the field into the buffer.
     *
     * @return the number of bytes read, -1 if there is no such field
     */
    long getBytes(String key, ByteBuffer buffer) throws KVCException;

    /**
     * The size of the stored entry (bytes or fields, depending on the store).
     */
    long getSize() throws KVCException;
}
