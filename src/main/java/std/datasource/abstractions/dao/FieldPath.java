/*
 * A field typed to a Path value.
 */
package std.datasource.abstractions.dao;

public interface FieldPath extends Field<Path> {
}
