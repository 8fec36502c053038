/*
 * Byte-array reads and writes against a data source by Id or Path. Handle overloads dispatch on
 * the concrete handle type and unwrap delegates. DataSource overloads run a Default transaction,
 * and pool overloads let pool.execute pick the transaction for the id. All routes end in the
 * transaction overloads, which use the DSIdRead/DSPathRead or DSIdWrite/DSPathWrite abstractions,
 * and writes of a null array go to the delete abstraction instead.
 */
package std.datasource;

import io.Streams;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;

class DSStatic10Bytes extends DSStatic09Get {

	/**
	 * Pools are accepted for Id reads, where the pool can choose the source from the id.
	 */
	public static Result<byte[], DSErr> readBytes(DSHandle dataSource, Id id) {
		return Lang.match(dataSource,
				Lang.unmatched(other -> unsupportedInstance(dataSource)),
				Lang.is(DataSourceTransaction.class, transaction -> readBytes(transaction, id)),
				Lang.is(DelegateDataSourceTransaction.class, transaction -> readBytes(transaction.getDataSourceTransaction(), id)),
				Lang.is(DataSource.class, ds -> readBytes(ds, id)),
				Lang.is(DelegateDataSource.class, ds -> readBytes(ds.getDataSource(), id)),
				Lang.is(DataSourcePool.class, pool -> readBytes(pool, id)),
				Lang.is(DelegateDataSourcePool.class, pool -> readBytes(pool.getDataSourcePool(), id))
		);
	}

	public static Result<byte[], DSErr> readBytes(DSHandleLocal dataSource, Path path) {
		return Lang.match(dataSource,
				Lang.unmatched(other -> unsupportedInstance(dataSource)),
				Lang.is(DataSourceTransaction.class, transaction -> readBytes(transaction, path)),
				Lang.is(DelegateDataSourceTransaction.class, transaction -> readBytes(transaction.getDataSourceTransaction(), path)),
				Lang.is(DataSource.class, ds -> readBytes(ds, path)),
				Lang.is(DelegateDataSource.class, ds -> readBytes(ds.getDataSource(), path))
		);
	}

	/**
	 * Collects the whole blob into memory and returns it as one array.
	 */
	public static Result<byte[], DSErr> readBytes(DataSourceTransaction transaction, Id id) {
		return transaction.getAbstraction(DSIdRead.class)
				.flatMap(read -> read.read(id, input -> {
					// Sizes the buffer from available() when that is positive and otherwise to
					// 4096 bytes, so an accurate available() lets the array fill exactly.
					int s = input.available() > 0 ? input.available() : 64 * 64;
					var bytes = new Streams.ByteArrayOutputStream(s);
					Streams.transfer(input, bytes);
					// When the bytes exactly fill the backing array, it is returned without
					// copying; otherwise toByteArray copies just the written part. For example,
					// available() of 10 with 10 bytes read returns the backing array, while 3
					// bytes read into the 4096 default returns a 3-byte copy.
					if (bytes.getBackingArray().length == bytes.size()) return Result.ok(bytes.getBackingArray());
					return Result.ok(bytes.toByteArray());
				}));
	}

	public static Result<byte[], DSErr> readBytes(DataSource source, Id id) {
		return DS.executeTransaction(source,
				DataSource.IsolationLevel.Default,
				transaction -> readBytes(transaction, id)
		);
	}

	/**
	 * pool.execute selects the transaction for the id, so the read runs against the source that
	 * owns it.
	 */
	public static Result<byte[], DSErr> readBytes(DataSourcePool pool, Id id) {
		return pool.execute(id, transaction -> readBytes(transaction, id));
	}

	/**
	 * Path counterpart of the Id read, with the same buffer sizing and no-copy return.
	 */
	public static Result<byte[], DSErr> readBytes(DataSourceTransaction transaction, Path path) {
		return transaction.getAbstraction(DSPathRead.class)
				.flatMap(read -> read.read(path, input -> {
					int s = input.available() > 0 ? input.available() : 64 * 64;
					var bytes = new Streams.ByteArrayOutputStream(s);
					Streams.transfer(input, bytes);
					if (bytes.getBackingArray().length == bytes.size()) return Result.ok(bytes.getBackingArray());
					return Result.ok(bytes.toByteArray());
				}));
	}

	public static Result<byte[], DSErr> readBytes(DataSource source, Path path) {
		return DS.executeTransaction(source,
				DataSource.IsolationLevel.Default,
				transaction -> readBytes(transaction, path)
		);
	}

	/**
	 * Does a single InputStream.read into bytes at offset, so the count may be less than length,
	 * and is -1 for an empty blob when length is positive. Each call reads from the start of the
	 * blob.
	 */
	public static Result<Integer, DSErr> readBytes(DataSourceTransaction transaction, Id id, byte[] bytes, int offset, int length) {
		return transaction.getAbstraction(DSIdRead.class)
				.flatMap(read -> read.read(id, input -> Result.ok(input.read(bytes, offset, length))));
	}

	/**
	 * Same dispatch as readBytes; pools accept Id writes only.
	 */
	public static Result<None, DSErr> writeBytes(DSHandle dataSource, Id id, byte[] bytes) {
		return Lang.match(dataSource,
				Lang.unmatched(other -> unsupportedInstance(dataSource)),
				Lang.is(DataSourceTransaction.class, transaction -> writeBytes(transaction, id, bytes)),
				Lang.is(DelegateDataSourceTransaction.class, transaction -> writeBytes(transaction.getDataSourceTransaction(), id, bytes)),
				Lang.is(DataSource.class, ds -> writeBytes(ds, id, bytes)),
				Lang.is(DelegateDataSource.class, ds -> writeBytes(ds.getDataSource(), id, bytes)),
				Lang.is(DataSourcePool.class, pool -> writeBytes(pool, id, bytes)),
				Lang.is(DelegateDataSourcePool.class, pool -> writeBytes(pool.getDataSourcePool(), id, bytes))
		);
	}

	public static Result<None, DSErr> writeBytes(DSHandleLocal dataSource, Path path, byte[] bytes) {
		return Lang.match(dataSource,
				Lang.unmatched(other -> unsupportedInstance(dataSource)),
				Lang.is(DataSourceTransaction.class, transaction -> writeBytes(transaction, path, bytes)),
				Lang.is(DelegateDataSourceTransaction.class, transaction -> writeBytes(transaction.getDataSourceTransaction(), path, bytes)),
				Lang.is(DataSource.class, ds -> writeBytes(ds, path, bytes)),
				Lang.is(DelegateDataSource.class, ds -> writeBytes(ds.getDataSource(), path, bytes))
		);
	}

	/**
	 * Writes the whole array, from offset 0 for bytes.length bytes.
	 */
	public static Result<None, DSErr> writeBytes(DataSourceTransaction transaction, Id id, byte[] bytes) {
		return writeBytes(transaction, id, bytes, 0, bytes.length);
	}

	public static Result<None, DSErr> writeBytes(DataSourceTransaction s, Path path, byte[] bytes) {
		return writeBytes(s, path, bytes, 0, bytes.length);
	}

	public static Result<None, DSErr> writeBytes(DataSource s, Path path, byte[] bytes) {
		return DS.executeTransaction(s,
				DataSource.IsolationLevel.Default,
				t -> writeBytes(t, path, bytes, 0, bytes.length)
		);
	}

	public static Result<None, DSErr> writeBytes(DataSource s, Id id, byte[] bytes) {
		return DS.executeTransaction(s,
				DataSource.IsolationLevel.Default,
				t -> writeBytes(t, id, bytes, 0, bytes.length)
		);
	}

	public static Result<None, DSErr> writeBytes(DataSourcePool pool, Id id, byte[] bytes) {
		return pool.execute(id, t -> writeBytes(t, id, bytes, 0, bytes.length));
	}

	/**
	 * A null array deletes the blob for id through DSIdDelete instead of writing. Otherwise
	 * exactly length bytes from offset are written, and the result carries no value.
	 */
	public static Result<None, DSErr> writeBytes(DataSourceTransaction s, Id id, byte[] bytes, int offset, int length) {
		if (bytes == null) return s.getAbstraction(DSIdDelete.class)
				.flatMap(x -> x.delete(id));
		return s.getAbstraction(DSIdWrite.class)
				.flatMap(x -> x.write(id, output -> {
					output.write(bytes, offset, length);
					return Result.none();
				}));
	}

	public static Result<None, DSErr> writeBytes(DataSourceTransaction s, Path path, byte[] bytes, int offset, int length) {
		// A null array again means delete, here through DSPathDelete.
		if (bytes == null) return s.getAbstraction(DSPathDelete.class).flatMap(x -> x.delete(path));
		return s.getAbstraction(DSPathWrite.class)
				.flatMap(x -> x.write(path, output -> {
					output.write(bytes, offset, length);
					return Result.none();
				}));
	}


}
