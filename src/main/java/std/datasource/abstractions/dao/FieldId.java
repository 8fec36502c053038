/*
 * A field typed to an Id value.
 */
package std.datasource.abstractions.dao;

public interface FieldId extends Field<Id> {
}
