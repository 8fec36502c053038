/*
 * A field typed to a Long value.
 */
package std.datasource.abstractions.dao;

public interface FieldLong extends Field<Long> {
}
