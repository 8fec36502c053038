package std.datasource;

/**
 * Anything that can resolve an {@link std.datasource.abstractions.dao.Id}: a data source, a
 * transaction, a pool or one of their delegates. The DS statics dispatch on the concrete type.
 */
public interface DSHandle {
}
