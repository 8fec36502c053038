/*
 * Static helpers that move bytes between data sources: blob copies by path or id, recursive
 * directory copies with progress, zip extraction into an AccessPath, stream transfers in and out,
 * moves, and resolving an id to a local File. Each DataSource overload opens a Default-isolation
 * transaction through DS.executeTransaction and delegates to the matching transaction overload.
 * Copies across two sources nest the target transaction inside the source one. The transaction
 * overloads first look up the abstraction they need (DSPathRead, DSIdWrite and so on), so a source
 * that lacks it yields that lookup's error as the result.
 */
package std.datasource;

import io.IOErr;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;
import std.datasource.implementations.DataSourceCache;

class DSStatic08Copy extends DSStatic07Write {

	/**
	 * Streams the blob at fromPath straight into a write of toPath. The read callback opens the
	 * write, so both streams are open at once, and the result is the byte count Streams.transfer
	 * reports.
	 */
	public static Result<Long, DSErr> copyBlob(
			DataSourceTransaction fromTransaction, Path fromPath,
			DataSourceTransaction toTransaction, Path toPath) {
		return fromTransaction.getAbstraction(DSPathRead.class)
				.flatMap(reader -> toTransaction.getAbstraction(DSPathWrite.class)
						.flatMap(writer -> reader.read(fromPath,
								input -> writer.write(toPath, output -> Result.ok(Streams.transfer(input, output))))));
	}

	public static Result<Long, DSErr> copyBlob(
			DataSource fromSource, Path fromPath,
			DataSource toSource, Path toPath) {
		// The target transaction runs inside the source one, so both are open while the inner
		// copyBlob streams the data.
		return DS.executeTransaction(fromSource, DataSource.IsolationLevel.Default,
				fromTransaction -> DS.executeTransaction(toSource, DataSource.IsolationLevel.Default,
						toTransaction -> copyBlob(
								fromTransaction, fromPath,
								toTransaction, toPath)));
	}

	/**
	 * Same as the path copy except that the source is addressed by Id through DSIdRead;
	 * provideLocalFile uses this form to fill the cache.
	 */
	public static Result<Long, DSErr> copyBlob(
			DataSourceTransaction fromTransaction, Id fromId,
			DataSourceTransaction toTransaction, Path toPath) {
		return fromTransaction.getAbstraction(DSIdRead.class)
				.flatMap(reader -> toTransaction.getAbstraction(DSPathWrite.class)
						.flatMap(writer -> reader.read(fromId,
								input -> writer.write(toPath, output -> Result.ok(Streams.transfer(input, output))))));
	}

	public static Result<Long, DSErr> copyDirectory(
			DataSource fromSource, Path fromPath,
			DataSource toSource, Path toPath,
			@Nullable Progress<Float> progress) {
		return DS.executeTransaction(fromSource, DataSource.IsolationLevel.Default,
				fromTransaction -> DS.executeTransaction(toSource, DataSource.IsolationLevel.Default,
						toTransaction -> copyDirectory(
								fromTransaction, fromPath,
								toTransaction, toPath,
								progress)));
	}

	public static Result<Long, DSErr> copyDirectory(
			DataSourceTransaction fromTransaction, Path fromPath,
			DataSourceTransaction toTransaction, Path toPath,
			@Nullable Progress<Float> progress) {
		var todo = new ArrayList<DTO>();
		var listRecursiveResult = listRecursive(fromTransaction, fromPath, todo);
		if (listRecursiveResult.hasErr()) return Result.castErr(listRecursiveResult);
		// Entries without a DTBlobSize count as 0, so directories add nothing to the total.
		long sum = 0;
		for (var dto : todo) {
			sum += dto.get(DTBlobSize.class, 0L);
		}
		long copied = 0;
		for (var dto : todo) {
			var entryTypeResult = dto.getAbstraction(DTEntryType.class);
			if (entryTypeResult.hasErr()) return Result.castErr(entryTypeResult);
			var pathResult = dto.getAbstraction(DTPath.class);
			if (pathResult.hasErr()) return Result.castErr(pathResult);
			// Re-roots the entry: its path relative to fromPath is merged onto toPath.
			var targetPath = Path.merge(toPath, pathResult.get().getValue()
					.relativeTo(fromPath));
			// Any entry type other than Regular, not only directories, is recreated as a directory
			// at the target and skips both the blob copy and the progress update.
			if (entryTypeResult.get().getValue() != DTEntryType.EntryType.Regular) {
				var mkdirResult = toTransaction.getAbstraction(DSPathMkDir.class)
						.flatMap(mkdir -> mkdir.createDirectory(targetPath));
				if (mkdirResult.isOk()) continue;
				return Result.castErr(mkdirResult);
			}
			var result = copyBlob(fromTransaction, pathResult.get().getValue(),
					toTransaction, targetPath);
			if (result.hasErr()) return result;
			// Progress is bytes copied over total bytes: with blobs of 100 and 200 bytes, the
			// first publish is 100/300 ≈ 0.33 and the last is 1.0.
			copied += dto.get(DTBlobSize.class, 0L);
			if (progress != null) {
				progress.publishProgress(copied / (float) sum);
				// Interruption is checked only after a blob has been copied and only when a
				// progress object is given; it ends the copy with an Io channel error of type
				// Interrupt.
				if (progress.isInterrupted()) return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt))));
			}
		}
		return Result.ok(copied);
	}

	/**
	 * Returns a File for the blob of id, trying in order: the source's own mirrored local file, an
	 * existing cache entry, then copying the blob into the cache and reading its local file.
	 * Failures on the cache route are thrown as IOException rather than returned.
	 */
	public static File provideLocalFile(DataSourcePool pool, Id id) throws IOException {
		var dataSource = pool.getDataSource(id);
		if (dataSource.isPresent()) {
			var result = DS.executeTransaction(dataSource.get(), DataSource.IsolationLevel.Default,
					transaction -> transaction.getAbstraction(DSIdMirroredLocalFileSystem.class)
							.flatMap(mirrored -> mirrored.getLocalFile(id)));
			// Any error from the mirror lookup, including the source lacking
			// DSIdMirroredLocalFileSystem, is dropped and the cache route is tried instead.
			if (result.isOk()) return result.get();
		}
		var cache = pool.getCache();
		if (!cache.isPresent()) throw new IOException("expected to have a cache");
		var capsResult = DS.getCapabilities(cache.get());
		if (capsResult.hasErr()) throw new IOException("caps missing");
		// The cache must guarantee the DTLocalFile projection, because both cache reads below call
		// assertOk on it.
		if (!capsResult.get().hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTLocalFile.class))
			throw new IOException("the cache needs to guarantee DTLocalFile");
		var cachePath = DataSourceCache.getCachePath(id, DataSourceCache.CacheElement.Blob);
		var cacheResult = DS.get(cache.get(), cachePath);
		if (cacheResult.isOk()) return cacheResult.get()
				.get(DTLocalFile.class)
				.assertOk()
				.get();
		// The copy needs the pool to have a data source for the id. If it does not, this fails
		// with an IOException.
		if (!dataSource.isPresent()) throw new IOException("no data source for the id");
		// The source transaction is outer and the cache transaction inner; the blob is written at
		// the cache path derived from the id.
		Result<Long, DSErr> result = DS.executeTransaction(dataSource.get(), DataSource.IsolationLevel.Default,
				fromTransaction -> cache.get().execute(DataSource.IsolationLevel.Default,
						toTransaction -> copyBlob(
								fromTransaction, id,
								toTransaction, cachePath)));
		if (result.hasErr()) {
			// The id is attached only when the error names neither an id nor a data source, so an
			// error that already carries one keeps it.
			if (
					!result.getErr().getId().isPresent() && !result.getErr().getDataSourceId().isPresent()
			) result.getErr().setId(id);
			throw new IOException(result.getErr().asException());
		}
		// Re-reads the entry just written so that its DTLocalFile can be returned.
		return DS.get(cache.get(), cachePath)
				.get()
				.get(DTLocalFile.class)
				.assertOk()
				.get();
	}

	/**
	 * Extracts each zip entry into accessPath under the entry's own name and returns the total
	 * bytes written. Entries with an absolute, drive-lettered or .. name, or with a name
	 * Path.parse rejects, are drained and skipped with a warning. An IOException becomes a DSErr,
	 * and an error returned by an accessPath write stops extraction and is returned.
	 */
	public static Result<Long, DSErr> copyDirectory(ZipInputStream zipIn, AccessPath accessPath) {
		try {
			// One buffer serves every entry; each write callback refills it from the start, so no
			// data carries over between entries.
			byte[] buffer = new byte[8192];
			long accSize = 0;
			while (true) {
				var entry = zipIn.getNextEntry();
				if (entry == null) break;
				if (!isRelativeEntryName(entry.getName())) {
					LoggerFactory.getLogger(DS.class)
							.warn("skipping entry outside of target " + entry.getName());
					Streams.transfer(zipIn, new Streams.NullOutputStream());
					continue;
				}
				var path = Path.parse(entry.getName());
				if (!path.isPresent()) {
					LoggerFactory.getLogger(DS.class)
							.warn("unparseable filename " + entry.getName());
					Streams.transfer(zipIn, new Streams.NullOutputStream());
					continue;
				}
				var result = accessPath.write(path.get(), output -> {
					long size = 0;
					while (true) {
						// ZipInputStream.read returns -1 at the end of the current entry, which
						// ends this loop and that entry's write.
						int x = zipIn.read(buffer);
						if (x > 0) {
							output.write(buffer, 0, x);
							size += x;
						} else break;
					}
					return Result.ok(size);
				});
				if (result.hasErr()) return result;
				accSize += result.get();
			}
			return Result.ok(accSize);
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	/**
	 * Rejects names that start with / or \, that have a colon as second character such as C:x, or
	 * that contain a .. segment split on either slash. So a/../b and ..\x fail, while a/..b and
	 * a/b pass.
	 */
	private static boolean isRelativeEntryName(String name) {
		if (name.startsWith("/") || name.startsWith("\\")) return false;
		if (name.length() > 1 && name.charAt(1) == ':') return false;
		for (var segment : name.split("[/\\\\]")) {
			if (segment.equals("..")) return false;
		}
		return true;
	}

	/**
	 * Each transfer overload opens its own transaction and pipes one stream through the matching
	 * abstraction, returning the byte count from Streams.transfer. The overloads given an
	 * OutputStream read the stored blob into it, and those given an InputStream write it into the
	 * store.
	 */
	public static Result<Long, DSErr> transfer(
			DataSource dataSource, DataSource.IsolationLevel l,
			Id id, OutputStream out) {
		return DS.executeTransaction(dataSource, l, transaction -> transaction.getAbstraction(DSIdRead.class)
				.flatMap(p -> p.read(id, (in) -> Result.ok(Streams.transfer(in, out)))
				));
	}

	public static Result<Long, DSErr> transfer(
			DataSource dataSource, DataSource.IsolationLevel l,
			Path path, OutputStream out) {
		return DS.executeTransaction(dataSource, l, transaction -> transaction.getAbstraction(DSPathRead.class)
				.flatMap(p -> p.read(path, (in) -> Result.ok(Streams.transfer(in, out)))
				));
	}

	/**
	 * Same as the overload above, fixed to the Default isolation level.
	 */
	public static Result<Long, DSErr> transfer(
			DataSource dataSource,
			Path path, OutputStream out) {
		return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default,
				transaction -> transaction.getAbstraction(DSPathRead.class)
						.flatMap(p -> p.read(path, (in) -> Result.ok(Streams.transfer(in, out)))
						));
	}

	public static Result<Long, DSErr> transfer(
			DataSource dataSource, DataSource.IsolationLevel l,
			Id id, InputStream in) {
		return DS.executeTransaction(dataSource, l, transaction -> transaction.getAbstraction(DSIdWrite.class)
				.flatMap(p -> p.write(id, (out) -> Result.ok(Streams.transfer(in, out)))
				));
	}

	public static Result<Long, DSErr> transfer(
			DataSource dataSource,
			Id id, InputStream in) {
		return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default,
				transaction -> transaction.getAbstraction(DSIdWrite.class)
						.flatMap(p -> p.write(id, (out) -> Result.ok(Streams.transfer(in, out)))
						));
	}

	public static Result<Long, DSErr> transfer(
			DataSource dataSource, DataSource.IsolationLevel l, Path path, InputStream in) {
		return DS.executeTransaction(dataSource, l, transaction -> transaction.getAbstraction(DSPathWrite.class)
				.flatMap(p -> p.write(path, (out) -> Result.ok(Streams.transfer(in, out)))
				));
	}

	/**
	 * Moves existing to destination through DSPathMove inside one transaction at the given level.
	 */
	public static Result<None, DSErr> move(
			DataSource dataSource, DataSource.IsolationLevel level,
			Path existing, Path destination, DSPathMove.CopyOption... options
	) {
		return DS.executeTransaction(dataSource, level,
				transaction -> transaction.getAbstraction(DSPathMove.class)
						.flatMap(m -> m.move(existing, destination))
		);
	}

}
