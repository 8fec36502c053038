/*
 * A field typed to a String value.
 */
package std.datasource.abstractions.dao;

public interface FieldString extends Field<String> {
}
