/*
 * A field typed to a java.io.File value.
 */
package std.datasource.abstractions.dao;

public interface FieldFile extends Field<java.io.File> {
}
