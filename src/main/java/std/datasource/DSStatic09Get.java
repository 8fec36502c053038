/*
 * Lookup helpers that fetch a DTO by Id or Path and test whether a path exists. Handle overloads
 * pick the concrete handle type with Lang.match, unwrapping delegates, and route to the
 * DataSource, transaction or pool overloads. DataSource overloads open a Default transaction, and
 * transaction overloads run a single-result query with the full projection unless one is given. A
 * NoData error on the queried element is turned into ResourceNotFound, which exists then maps to
 * false.
 */
package std.datasource;

import std.Lang;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.implementations.DataSourceCache;

class DSStatic09Get extends DSStatic08Copy {

	/**
	 * Any handle type not listed ends in unsupportedInstance; delegate handles are unwrapped once
	 * and dispatched again by their static type.
	 */
	public static Result<DTO, DSErr> get(DSHandle dataSource, Id id) {
		return Lang.match(dataSource,
				Lang.unmatched(other -> unsupportedInstance(dataSource)),
				Lang.is(DataSourceTransaction.class, transaction -> get(transaction, id)),
				Lang.is(DelegateDataSourceTransaction.class, transaction -> get(transaction.getDataSourceTransaction(), id)),
				Lang.is(DataSource.class, ds -> get(ds, id)),
				Lang.is(DelegateDataSource.class, ds -> get(ds.getDataSource(), id)),
				Lang.is(DataSourcePool.class, pool -> get(pool, id)),
				Lang.is(DelegateDataSourcePool.class, pool -> get(pool.getDataSourcePool(), id))
		);
	}

	/**
	 * Path lookups accept only local handles, so pools are not among the cases here.
	 */
	public static Result<DTO, DSErr> get(DSHandleLocal dataSource, Path path) {
		return Lang.match(dataSource,
				Lang.unmatched(other -> unsupportedInstance(dataSource)),
				Lang.is(DataSourceTransaction.class, transaction -> get(transaction, path)),
				Lang.is(DelegateDataSourceTransaction.class, transaction -> get(transaction.getDataSourceTransaction(), path)),
				Lang.is(DataSource.class, ds -> get(ds, path)),
				Lang.is(DelegateDataSource.class, ds -> get(ds.getDataSource(), path))
		);
	}

	/**
	 * Only ResourceNotFound becomes false; any other error is returned as an error rather than as
	 * false.
	 */
	public static Result<Boolean, DSErr> exists(DataSourceTransaction dataSource, Path Path) {
		var resourceResult = get(dataSource, Path);
		return resourceResult
				.map(dto -> true)
				.recoverIf(e -> e.getType() == DSErr.DSErrType.ResourceNotFound, false);
	}

	public static Result<Boolean, DSErr> exists(DataSource dataSource, Path Path) {
		return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default,
				transaction -> exists(transaction, Path)
		);
	}

	/**
	 * Checks the pool's cache first, then the data source owning the id, and stores a successful
	 * source result in the cache. A failed cache write is only logged, so the DTO is still
	 * returned, and any cache lookup error falls through to the source.
	 */
	public static Result<DTO, DSErr> get(DataSourcePool dataSource, Id id) {
		var cache = dataSource.getCache();
		if (cache.isPresent()) {
			var fromCache = DataSourceCache.getDTO(cache.get(), dataSource, id);
			if (fromCache.isOk()) return fromCache;
		}
		var source = dataSource.getDataSource(id);
		if (source.isPresent()) {
			var result = get(source.get(), id);
			if (cache.isPresent() && result.isOk()) {
				DataSourceCache.putDTO(cache.get(), result.get()).logErr();
			}
			return result;
		}
		// Reached only when the pool has no data source for the id, whatever the cache lookup
		// returned.
		return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '" + id.getDataSourceId() + "'"));
	}

	/**
	 * this is a shortcut or convenience method to both move by one and access the next element
	 *
	 * @param iterator to get the dto from
	 * @return a dto on success, the error of moving, or NoData if there is no next entry
	 */
	public static Result<DTO, DSErr> getNextEntry(Iterator<DTO> iterator) {
		var result = iterator.move(1);
		if (result.isOk() && result.get() > 0) {
			return iterator.getCurrent();
		}
		// A move that succeeds with 0 steps means the iterator is exhausted and yields NoData; a
		// failed move passes its own error through.
		if (result.hasErr()) return Result.err(result);
		return Result.err(new DSErr(DSErr.DSErrType.NoData, "no entries in iterator"));
	}

	public static Result<DTO, DSErr> get(DataSource dataSource, Id id) {
		return get(dataSource, DSQuery.ProjectionBuilder.all(), id);
	}

	public static Result<DTO, DSErr> get(DataSourceTransaction dataSource, Id id) {
		return get(dataSource, DSQuery.ProjectionBuilder.all(), id);
	}

	/**
	 * Runs a QueryByFilterId and reads only the first result: after move(1), getCurrent supplies
	 * the DTO. When getCurrent reports NoData, the error is rewrapped as ResourceNotFound with the
	 * original as cause; other errors pass through unchanged, and a failed move is returned as is.
	 */
	public static Result<DTO, DSErr> get(DataSourceTransaction dataSource, DSQuery.Projection projection, Id id) {
		return query(dataSource,
				Queries.getMaster(QueryByFilterId.class).create(projection, id),
				iterator -> {
					var r = iterator.move(1);
					if (r.isOk()) {
						var dto = iterator.getCurrent();
						if (dto.isOk()) return dto;
						return Lang.match(dto.getErr(),
								Lang.unmatched(other -> Result.err(dto.getErr())),
								Lang.is(DSErr.class, DSErr.DSErrType.NoData,
										err -> Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, dto.getErr())))
						);
					}
					return Result.castErr(r);
				}
		);
	}

	public static Result<DTO, DSErr> get(DataSource dataSource, DSQuery.Projection projection, Id id) {
		return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default,
				transaction -> get(transaction, projection, id)
		);
	}

	public static Result<DTO, DSErr> get(DataSource dataSource, Path path) {
		return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default,
				transaction -> get(transaction, path));
	}

	public static Result<DTO, DSErr> get(DataSourceTransaction dataSource, Path path) {
		return get(dataSource, DSQuery.ProjectionBuilder.all(), path);
	}

	/**
	 * As with the Id lookup, a NoData error on the current element becomes ResourceNotFound.
	 */
	public static Result<DTO, DSErr> get(DataSourceTransaction dataSource, DSQuery.Projection projection, Path path) {
		return query(dataSource,
				Queries.getMaster(QueryByFilterPath.class).create(projection, path),
				iterator -> {
					// Only the first match is read; any further results of the path query are
					// ignored.
					var r = iterator.move(1);
					if (r.isOk()) {
						var dto = iterator.getCurrent();
						if (dto.isOk()) return dto;
						return Lang.match(dto.getErr(),
								Lang.unmatched(other -> Result.err(dto.getErr())),
								Lang.is(DSErr.class, DSErr.DSErrType.NoData,
										err -> Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, dto.getErr())))
						);
					}
					return Result.castErr(r);
				}
		);
	}

	public static Result<DTO, DSErr> get(DataSource dataSource, DSQuery.Projection projection, Path path) {
		return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default,
				transaction -> get(transaction, projection, path)
		);
	}



}
