/*
 * The root type of every DTO value; the concrete field class serves as the DTO key.
 */
package std.datasource.abstractions.dao;

/**
 * One typed value of a DTO; the field class is the key under which the DTO stores it.
 */
public interface Field<T> {
    T getValue();
}
