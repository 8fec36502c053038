/*
 * Pairs a binary write of one entity to a DataOutput with a read of one entity from a DataInput.
 */
package de.brilaro.core.io.serialization;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Writes and reads objects of a type in a binary form (the generated serializers implement it).
 */
public interface ISerializer<T> {

    void serialize(DataOutput out, T entity) throws Exception;

    T deserialize(DataInput in) throws Exception;
}
