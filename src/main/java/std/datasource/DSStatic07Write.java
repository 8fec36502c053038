package std.datasource;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Lang;
import std.Result;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathWrite;

/**
 * Class that contains the write utility possibilities of the DS concept
 */
class DSStatic07Write extends DSStatic06Read {

	/**
	 * A method to write the data with the given id
	 * with the given {@link InputStream}.
	 * @param handle the data source handle to use for the write transaction
	 * @param id the identifier of the data to write
	 * @param stream the stream with the data to write
	 * @return the result of the write operation
	 */
	public static Result<Long, DSErr> write(DSHandle handle, Id id, InputStream stream) {
		// Dispatches on the concrete handle type. Delegate wrappers are unwrapped to their inner
		// transaction, source or pool. Any other handle type yields an unsupportedInstance error.
		return std.Lang.match(handle, std.Lang.unmatched(o -> unsupportedInstance(handle)),
			Lang.is(DataSourceTransaction.class, txn -> write(txn, id, stream)),
			Lang.is(DelegateDataSourceTransaction.class, txn -> write(txn.getDataSourceTransaction(), id, stream)),
			Lang.is(DataSource.class, src -> write(src, id, stream)),
			Lang.is(DelegateDataSource.class, src -> write(src.getDataSource(), id, stream)),
			Lang.is(DataSourcePool.class, pool -> write(pool, id, stream)),
			Lang.is(DelegateDataSourcePool.class, pool -> write(pool.getDataSourcePool(), id, stream))
		);
	}
	
	/**
	 * A method to write the data with the given path
	 * with the given {@link InputStream}.
	 * @param handle the data source handle to use for the write transaction
	 * @param path the path of the data to write
	 * @param stream the stream with the data to write
	 * @return the result of the write operation
	 */
	public static Result<Long, DSErr> write(DSHandle handle, Path path, InputStream stream) {
		// Path writes have no pool branch because a pool resolves sources by id. A pool handle
		// therefore falls to unsupportedInstance.
		return std.Lang.match(handle, std.Lang.unmatched(o -> unsupportedInstance(handle)),
			Lang.is(DataSourceTransaction.class, txn -> write(txn, path, stream)),
			Lang.is(DelegateDataSourceTransaction.class, txn -> write(txn.getDataSourceTransaction(), path, stream)),
			Lang.is(DataSource.class, src -> write(src, path, stream)),
			Lang.is(DelegateDataSource.class, src -> write(src.getDataSource(), path, stream))
		);
	}
	
	/**
	 * A method to write the data with the given id
	 * through the given function, which receives the {@link OutputStream}.
	 * @param handle the data source handle to use for the write transaction
	 * @param id the identifier of the data to write
	 * @param function the function to write the data with
	 * @return the result of the write operation
	 */
	public static <T> Result<T, DSErr> write(DSHandle handle, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
		// Pools are supported here because the id carries the data source id used to pick the
		// source.
		return std.Lang.match(handle, std.Lang.unmatched(o -> unsupportedInstance(handle)),
			Lang.is(DataSourceTransaction.class, txn -> write(txn, id, function)),
			Lang.is(DelegateDataSourceTransaction.class, txn -> write(txn.getDataSourceTransaction(), id, function)),
			Lang.is(DataSource.class, src -> write(src, id, function)),
			Lang.is(DelegateDataSource.class, src -> write(src.getDataSource(), id, function)),
			Lang.is(DataSourcePool.class, pool -> write(pool, id, function)),
			Lang.is(DelegateDataSourcePool.class, pool -> write(pool.getDataSourcePool(), id, function))
		);
	}
	
	/**
	 * A method to write the data with the given path
	 * through the given function, which receives the {@link OutputStream}.
	 * @param handle the data source handle to use for the write transaction
	 * @param path the path of the data to write
	 * @param function the function to write the data with
	 * @return the result of the write operation
	 */	
	public static <T> Result<T, DSErr> write(DSHandle handle, Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
		return std.Lang.match(handle, std.Lang.unmatched(o -> unsupportedInstance(handle)),
			Lang.is(DataSourceTransaction.class, txn -> write(txn, path, function)),
			Lang.is(DelegateDataSourceTransaction.class, txn -> write(txn.getDataSourceTransaction(), path, function)),
			Lang.is(DataSource.class, src -> write(src, path, function)),
			Lang.is(DelegateDataSource.class, src -> write(src.getDataSource(), path, function))
		);
	}
	
	/**
	 * Writes zero bytes to the path, which creates the entry or replaces any existing content with
	 * empty content. The Long result is the number of bytes transferred.
	 */
	public static Result<Long, DSErr> touch(DSHandleLocal handle, Path pathLike) {
		return write(handle, pathLike, new ByteArrayInputStream(new byte[0]));
	}
	
	/**
	 * Id variant of touch. It goes through the id write overloads, so pools are accepted too.
	 */
	public static Result<Long, DSErr> touch(DSHandle handle, Id id) {
		return write(handle, id, new ByteArrayInputStream(new byte[0]));
	}
	
	// single data source integration
	
	public static Result<Long, DSErr> write(DataSource src, Id id, InputStream stream) {
		return write(src, id, os -> Result.ok(Streams.transfer(stream, os)));
	}
	
	public static Result<Long, DSErr> write(DataSourcePool pool, Id id, InputStream stream) {
		return write(pool, id, os -> Result.ok(Streams.transfer(stream, os)));
	}
	
	public static Result<Long, DSErr> write(DataSourceTransaction txn, Id id, InputStream stream) {
		return write(txn, id, os -> Result.ok(Streams.transfer(stream, os)));
	}
	
	public static Result<Long, DSErr> write(DataSourceTransaction txn, Path path, InputStream stream) {
		return write(txn, path, os -> Result.ok(Streams.transfer(stream, os)));
	}
	
	public static Result<Long, DSErr> write(DataSource src, Path path, InputStream stream) {
		// The input stream is copied into the target inside one transaction with the default
		// isolation level. Unlike the read side, errors are not tagged with the source id or the
		// path.
		return DS.executeTransaction(src, DataSource.IsolationLevel.Default, txn -> {
			return txn
				.getAbstraction(DSPathWrite.class)
				.flatMap(dspw -> dspw.write(path, os -> Result.ok(Streams.transfer(stream, os))));
		});
	}
	
	/**
	 * If the DTO has no DTPath abstraction, its error is returned and nothing is written.
	 */
	public static Result<Long, DSErr> write(DataSource src, DTO dto, InputStream stream) {
		var dtoAbs = dto.getAbstraction(DTPath.class);
		if(dtoAbs.hasErr()) return Result.err(dtoAbs);
		
		return write(src, dtoAbs.get().getValue(), stream);
	}
	
	// data source transaction integration
	
	public static <T> Result<T, DSErr> write(DataSourceTransaction txn, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
		// Uses the caller's transaction, so committing or rolling back is left to whoever owns
		// that transaction.
		return txn.getAbstraction(DSIdWrite.class)
			.flatMap(dsiw -> dsiw.write(id, function));
	}
	
	public static <T> Result<T, DSErr> write(DataSourceTransaction txn, Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
		return txn.getAbstraction(DSPathWrite.class)
			.flatMap(dspw -> dspw.write(path, function));
	}
	
	// another method for Id based
	
	public static <T> Result<T, DSErr> write(DataSource src, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
		// Opens its own transaction, so the write is committed or rolled back as a unit by
		// executeTransaction.
		return DS.executeTransaction(src, DataSource.IsolationLevel.Default, txn -> {
			return txn
				.getAbstraction(DSIdWrite.class)
				.flatMap(dsiw -> dsiw.write(id, function));
		});
	}
	
	/**
	 * The target source is chosen from the id's data source id. If the pool lookup fails, that
	 * error is returned and no transaction is started. The pool cache is not written here, so a
	 * cached copy of this id is not updated by this write.
	 */
	public static <T> Result<T, DSErr> write(DataSourcePool pool, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
		return pool
			.get(id.getDataSourceId())
			.flatMap(src -> DS.executeTransaction(src, DataSource.IsolationLevel.Default, txn -> {
				return txn
					.getAbstraction(DSIdWrite.class)
					.flatMap(dsiw -> dsiw.write(id, function));
			})
		);
	}
	
	public static <T> Result<T, DSErr> write(DataSource src, Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
		// Path write in a fresh transaction, returning the function's result.
		return DS.executeTransaction(src, DataSource.IsolationLevel.Default, txn -> {
			return txn
				.getAbstraction(DSPathWrite.class)
				.flatMap(dspw -> dspw.write(path, function));
		});
	}
	
}
