package std.datasource;

import io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Lang;
import std.Result;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.implementations.DataSourceCache;

/**
 * Class that contains the read utility possibilities of the DS concept
 */
class DSStatic06Read extends DSStatic05Mkdirs {

	/**
	 * A method to read the data with the given id and
	 * write it to the given stream.
	 * @param handle the data source handle to use for the read transaction
	 * @param id the identifier of the data to read
	 * @param stream the stream where to forward the data
	 * @return the result of the read operation
	 */
	public static Result<Long, DSErr> read(DSHandle handle, Id id, OutputStream stream) {
		return std.Lang.match(handle, std.Lang.unmatched(o -> unsupportedInstance(handle)),
			Lang.is(DataSourceTransaction.class, txn -> read(txn, id, stream)),
			Lang.is(DelegateDataSourceTransaction.class, txn -> read(txn.getDataSourceTransaction(), id, stream)),
			Lang.is(DataSource.class, src -> read(src, id, stream)),
			Lang.is(DelegateDataSource.class, src -> read(src.getDataSource(), id, stream)),
			Lang.is(DataSourcePool.class, pool -> read(pool, id, stream)),
			Lang.is(DelegateDataSourcePool.class, pool -> read(pool.getDataSourcePool(), id, stream))
		);
	}

	/**
	 * A method to read the data with the given path and
	 * write it to the given stream.
	 * @param handle the data source handle to use for the read transaction
	 * @param path the path of the data to read
	 * @param stream the stream where to forward the data
	 * @return the result of the read operation
	 */
	public static Result<Long, DSErr> read(DSHandleLocal handle, Path path, OutputStream stream) {
		return std.Lang.match(handle, std.Lang.unmatched(o -> unsupportedInstance(handle)),
			Lang.is(DataSourceTransaction.class, txn -> read(txn, path, stream)),
			Lang.is(DelegateDataSourceTransaction.class, txn -> read(txn.getDataSourceTransaction(), path, stream)),
			Lang.is(DataSource.class, src -> read(src, path, stream)),
			Lang.is(DelegateDataSource.class, src -> read(src.getDataSource(), path, stream))
		);
	}
	
	/**
	 * A method to open the data with the given id and
	 * use it to generate a result.
	 * @param handle the data source handle to use for the read transaction
	 * @param id the identifier of the data to read
	 * @param function the function that accepts the bytes to read and returns the result
	 * @return the result of the read operation
	 */
	public static <T> Result<T, DSErr> read(DSHandle handle, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> function) {
		return std.Lang.match(handle, std.Lang.unmatched(o -> unsupportedInstance(handle)),
				Lang.is(DataSourceTransaction.class, txn -> read(txn, id, function)),
				Lang.is(DelegateDataSourceTransaction.class, txn -> read(txn.getDataSourceTransaction(), id, function)),
				Lang.is(DataSource.class, src -> read(src, id, function)),
				Lang.is(DelegateDataSource.class, src -> read(src.getDataSource(), id, function)),
				Lang.is(DataSourcePool.class, pool -> read(pool, id, function)),
				Lang.is(DelegateDataSourcePool.class, pool -> read(pool.getDataSourcePool(), id, function))
			);
	}
	
	/**
	 * A method to open the data with the given path and
	 * use it to generate a result.
	 * @param handle the data source handle to use for the read transaction
	 * @param path the path of the data to read
	 * @param function the function that accepts the bytes to read and returns the result
	 * @return the result of the read operation
	 */	
	public static <T> Result<T, DSErr> read(DSHandle handle, Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> function) {
		return std.Lang.match(handle, std.Lang.unmatched(o -> unsupportedInstance(handle)),
				Lang.is(DataSourceTransaction.class, txn -> read(txn, path, function)),
				Lang.is(DelegateDataSourceTransaction.class, txn -> read(txn.getDataSourceTransaction(), path, function)),
				Lang.is(DataSource.class, src -> read(src, path, function)),
				Lang.is(DelegateDataSource.class, src -> read(src.getDataSource(), path, function))
			);
	}
	
	// single data source integration
	
	public static Result<Long, DSErr> read(DataSource src, Id id, OutputStream stream) {
		return read(src, id, is -> Result.ok(Streams.transfer(is, stream)));
	}
	
	public static Result<Long, DSErr> read(DataSourcePool pool, Id id, OutputStream stream) {
		return read(pool, id, is -> Result.ok(Streams.transfer(is, stream)));
	}
	
	public static Result<Long, DSErr> read(DataSourceTransaction txn, Id id, OutputStream stream) {
		return read(txn, id, is -> Result.ok(Streams.transfer(is, stream)));
	}
	
	public static Result<Long, DSErr> read(DataSourceTransaction txn, Path path, OutputStream stream) {
		return read(txn, path, is -> Result.ok(Streams.transfer(is, stream)));
	}
	
	public static Result<Long, DSErr> read(DataSource src, Path path, OutputStream stream) {
		// Runs the path read in its own transaction with the default isolation level. On failure
		// the error is tagged with this source's id and the path, so the caller can tell which
		// source and path failed.
		return DS.executeTransaction(src, DataSource.IsolationLevel.Default, txn -> {
			return txn
				.getAbstraction(DSPathRead.class)
				.flatMap(dspr -> dspr.read(path, is -> Result.ok(Streams.transfer(is, stream))));
		}).mapErr(dsErr -> dsErr.setFailedDataSourceId(src.getId()).setFailedPath(path));
	}
	
	/**
	 * Resolves the DTO to a path through its DTPath abstraction and delegates to the path read. If
	 * the DTO has no path abstraction, its error is returned unchanged and nothing is read.
	 */
	public static Result<Long, DSErr> read(DataSource src, DTO dto, OutputStream stream) {
		var dtoAbs = dto.getAbstraction(DTPath.class);
		if(dtoAbs.hasErr()) return Result.err(dtoAbs);
		
		return read(src, dtoAbs.get().getValue(), stream)
			.mapErr(dsErr -> dsErr.setFailedPath(dtoAbs.get().getValue()).setFailedDataSourceId(src.getId()));
	}
	
	/**
	 * The id read runs in its own transaction. Errors carry both the id and the source's id.
	 */
	public static <T> Result<T, DSErr> read(DataSource src, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> function) {
		return DS.executeTransaction(src, DataSource.IsolationLevel.Default, txn -> {
			return txn
				.getAbstraction(DSIdRead.class)
				.flatMap(dsir -> dsir.read(id, function));
		}).mapErr(err -> err.setFailedId(id).setFailedDataSourceId(src.getId()));
	}
	
	// data source pool integration

	public static <T> Result<T, DSErr> read(
			DataSourcePool pool,
			Id id,
			ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> function
	) {
		// With a cache configured, the cache is tried first. Only a ResourceNotFound miss falls
		// through to the sources. Any other cache error is returned as it is, without trying the
		// source.
		var cacheSrc = pool.getCache();
		if(cacheSrc.isPresent()) {
			var opt = DataSourceCache.readBlob(cacheSrc.get(), id, function);
			if(opt.isOk() || opt.hasErr() && opt.getErr().getType() != DSErr.DSErrType.ResourceNotFound) {
				return opt.mapErr(err -> err.setFailedId(id)); 
			}
			// OK, so not found in the cache?
			// => Resolve source
			var src = pool.getDataSource(id);
			
			// Without a source for the id's data source id, the read ends as ResourceNotFound,
			// even though a cache exists.
			if(!src.isPresent()) return Result.err(new DSErr(
				DSErr.DSErrType.ResourceNotFound,
				"the data source is unkown: '" + id.getDataSourceId() + "'"
			));
			
			// => Remote?
			var remote = DS.executeTransaction(src.get(), DataSource.IsolationLevel.Default, txn -> {
				// A source counts as remote when its transaction offers DSRemote. Only remote
				// sources are copied into the cache. Local sources are read directly further
				// below.
				return txn.getAbstraction(DSRemote.class);
			});
			if(remote.isOk()) {
				// Copies the whole blob from the remote source into the cache. The caller's
				// function is then run on the cached copy, never on the remote stream.
				var cacheWrite = DataSourceCache.writeBlob(cacheSrc.get(), id, output -> read(src.get(), id, is -> {
					return Result.ok(Streams.transfer(is, output));
				}));
				
				// If the cache write fails, the error is only logged and the read falls through to
				// the direct source read below. A broken cache therefore does not block reads.
				if(cacheWrite.isOk()) {
					return DataSourceCache.readBlob(cacheSrc.get(), id, function)
						.mapErr(err -> err.setFailedId(id));
				} else cacheWrite.logErr();
			}
		}
		
		// Without a cache, or for a local source, or after a failed cache fill, the source is
		// looked up again and read directly.
		var src = pool.getDataSource(id);
		if(src.isPresent()) {
			return read(src.get(), id, function)
				.mapErr(err -> err.setFailedId(id));
		}
		
		// No data source is registered for the id's data source id.
		return Result.err(new DSErr(
			DSErr.DSErrType.ResourceNotFound,
			"the data source is unkown: '" + id.getDataSourceId() + "'"
		));
	}
	
	// data source transaction integration
	
	public static <T> Result<T, DSErr> read(DataSourceTransaction txn, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> function) {
		// Runs inside the caller's transaction, so no new transaction is opened. Only the id is
		// added to the error. The data source id is not set here.
		return txn
			.getAbstraction(DSIdRead.class)
			.flatMap(dsir -> dsir.read(id, function))
			.mapErr(dsErr -> dsErr.setFailedId(id));
	}
	
	public static <T> Result<T, DSErr> read(DataSource src, Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> function) {
		// Same as the stream-based path read, but the caller's function consumes the input stream,
		// and its result is returned.
		return DS.executeTransaction(src, DataSource.IsolationLevel.Default, txn -> {
			return txn
				.getAbstraction(DSPathRead.class)
				.flatMap(dspr -> dspr.read(path, function));
		}).mapErr(dsErr -> dsErr.setFailedPath(path).setFailedDataSourceId(src.getId()));
	}
	
	public static <T> Result<T, DSErr> read(DataSourceTransaction txn, Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> function) {
		// Works within an existing transaction. Errors are tagged with the path only.
		return txn
			.getAbstraction(DSPathRead.class)
			.flatMap(dspr -> dspr.read(path, function))
			.mapErr(dsErr -> dsErr.setFailedPath(path));
	}


}
