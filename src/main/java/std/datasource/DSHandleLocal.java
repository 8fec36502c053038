package std.datasource;

/**
 * Anything that can resolve a {@link std.datasource.abstractions.dao.Path} of one data source: a
 * data source, a transaction or one of their delegates (not a pool).
 */
public interface DSHandleLocal extends DSHandle {
}
