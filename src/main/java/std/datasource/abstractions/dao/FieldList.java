/*
 * A field typed to a list of T values.
 */
package std.datasource.abstractions.dao;

import java.util.List;

public interface FieldList<T> extends Field<List<T>> {
}
