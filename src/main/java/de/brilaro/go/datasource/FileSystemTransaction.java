/*
 * Adapts the data source read, delete, move, mkdir, query and thumbnail abstractions onto the
 * parent's vfs FileSystem. Each operation turns its Path or Id into a string, calls the file
 * system under Std.background(), and maps any exception through FileSystemDataSource.auto into a
 * DSErr instead of throwing. withEntries dispatches queries by trying matchers in a fixed order.
 * Child listings go through getLocalPathChildren, which wraps a paged ResultSet in
 * PagedEntryIterator and DTOIterator, and single lookups go through readAttrs. Thumbnails are
 * chosen by mapSize and then read as ordinary blobs at a suffixed path.
 */
package de.brilaro.go.datasource;

import de.brilaro.cewe.std.Context;
import de.brilaro.cewe.std.Std;
import de.brilaro.cewe.vfs.Blob;
import de.brilaro.cewe.vfs.Entry;
import de.brilaro.cewe.vfs.ResultSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSDestroy;
import std.datasource.abstractions.ds.DSIdCreate;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenEntryType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModDsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModDsc;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

class FileSystemTransaction implements DataSourceTransaction, DSDestroy, DSPathRead, DSPathMkDir, DSPathDelete, DSPathMove, DSPathId, DSPathWrite, DSPathWriteFSync, DSIdCreate, DSIdRead, DSIdWrite, DSIdDelete, DSIdMkDir, DSQuery, DSImageThumbnails,DSRemote {

	/**
	 * Numeric ids of the three thumbnail mappings, and getSuffix switches on these same values. A
	 * new size therefore needs a constant, a mapping, a branch in mapSize and a case in getSuffix.
	 */
	private static final int ISM = 1;
	private static final int IM = 2;
	private static final int IXL = 3;

	private static final ThumbnailMapping SM = DSImageThumbnails.ThumbnailMapping.createWithId(ISM);
	private static final ThumbnailMapping M = DSImageThumbnails.ThumbnailMapping.createWithId(IM);
	private static final ThumbnailMapping XL = DSImageThumbnails.ThumbnailMapping.createWithId(IXL);

	/**
	 * Supplies the FileSystem, the id and the Android context used by every operation; the
	 * transaction holds no other state.
	 */
	private final FileSystemDataSource parent;

	public FileSystemTransaction(FileSystemDataSource parent) {
		this.parent = parent;
	}

	/**
	 * Returns the transaction itself whenever its class implements the requested type, so every
	 * interface in the implements list is reachable; any other type yields invalidAbstraction.
	 */
	@Override public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
		if (type.isAssignableFrom(getClass())) {
			return Result.ok((T) this);
		}

		return Result.err(DSErr.invalidAbstraction(type));
	}

	@Override
	public Result<None, DSErr> destroy() {
		// Closes the FileSystem owned by the parent data source, which every transaction of that
		// source shares, not only this one.
		try {
			parent.getFileSystem().close();
			return Result.none();
		} catch (Exception e) {
			return Result.err(FileSystemDataSource.auto(e));
		}
	}

	@Override
	public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> then) {
		// Like the other Id overloads, converts the id with toPath and delegates to the Path
		// variant, so both forms share one code path and one error mapping.
		return read(id.toPath(), then);
	}

	@Override
	public Result<Capabilities, DSErr> getCapabilities() {
		return Result.ok(parent.getCapabilities());
	}

	@Override
	public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> then) {
		// The first matcher that accepts the query decides the result. Every children variant,
		// including the sorted, mime-type and entry-type ones, ends in the same
		// getLocalPathChildren call with only the parent taken from the query, so no sort key or
		// filter is passed on.
		Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> pathChildren = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
		if (pathChildren.isPresent()) {
			return getLocalPathChildren(pathChildren.get().getParentPath().join("/"), then);
		}

		Optional<QueryByFilterPath.QueryByFilterPathAccess> path = Queries.getMaster(QueryByFilterPath.class).apply(query);
		if (path.isPresent()) {
			Path p = path.get().getPath();
			try {
				// A single entry is read with readAttrs and wrapped as a one-element iterator. The
				// DTOIterator receives the entry's parent path, or the root when the path has no
				// parent.
				Entry entry = parent.getFileSystem().readAttrs(getContext(), p.toString(), null);
				List<Entry> id = new ArrayList<>(1);
				id.add(entry);
				DTOIterator itDTO = new DTOIterator(parent.getId(), parent.context, p.getParent().get(Path.getRoot()), DS.iteratorFrom(id));
				return then.apply(itDTO);

			} catch (Exception e) {
				return Result.err(FileSystemDataSource.auto(e));
			}
		}

		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
		if (idChildren.isPresent()) {
			return getLocalPathChildren(idChildren.get().getParentId().join("/"), then);
		}

		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildrenSortLastModAsc = Queries.getMaster(QueryByFilterIdChildrenSortLastModAsc.class).apply(query);
		if (idChildrenSortLastModAsc.isPresent()) {
			return getLocalPathChildren(idChildrenSortLastModAsc.get().getParentId().join("/"), then);
		}

		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildrenSortLastModDsc = Queries.getMaster(QueryByFilterIdChildrenSortLastModDsc.class).apply(query);
		if (idChildrenSortLastModDsc.isPresent()) {
			return getLocalPathChildren(idChildrenSortLastModDsc.get().getParentId().join("/"), then);
		}

		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildrenMimeTypeSortLastModDsc = Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModDsc.class).apply(query);
		if (idChildrenMimeTypeSortLastModDsc.isPresent()) {
			return getLocalPathChildren(idChildrenMimeTypeSortLastModDsc.get().getParentId().join("/"), then);
		}

		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildrenMimeTypeSortLastModAsc = Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class).apply(query);
		if (idChildrenMimeTypeSortLastModAsc.isPresent()) {
			return getLocalPathChildren(idChildrenMimeTypeSortLastModAsc.get().getParentId().join("/"), then);
		}

		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildrenMimeType = Queries.getMaster(QueryByFilterIdChildrenMimeType.class).apply(query);
		if (idChildrenMimeType.isPresent()) {
			return getLocalPathChildren(idChildrenMimeType.get().getParentId().join("/"), then);
		}

		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildrenEntryType = Queries.getMaster(QueryByFilterIdChildrenEntryType.class).apply(query);
		if (idChildrenEntryType.isPresent()) {
			return getLocalPathChildren(idChildrenEntryType.get().getParentId().join("/"), then);
		}

		Optional<QueryByFilterId.QueryByFilterIdAccess> id = Queries.getMaster(QueryByFilterId.class).apply(query);
		if (id.isPresent()) {
			// The id lookup repeats the single-path lookup after converting the id with toPath.
			Path p = id.get().getId().toPath();
			try {
				Entry entry = parent.getFileSystem().readAttrs(getContext(), p.toString(), null);
				List<Entry> ids = new ArrayList<>(1);
				ids.add(entry);
				DTOIterator itDTO = new DTOIterator(parent.getId(), parent.context, p.getParent().get(Path.getRoot()), DS.iteratorFrom(ids));
				return then.apply(itDTO);


			} catch (Exception e) {
				return Result.err(FileSystemDataSource.auto(e));
			}
		}

		// Reached only when no matcher accepted the query.
		return Result.err(DSErr.invalidQuery(query));
	}


	/**
	 * Reads the bucket at parentPath lazily: PagedEntryIterator pulls further pages only as the
	 * caller moves, and DTOIterator converts each Entry against the parent path parsed back from
	 * the same string. Any exception becomes a DSErr through FileSystemDataSource.auto, including
	 * one thrown by then or an unsupported path rejected by parse.
	 */
	private <T> Result<T, DSErr> getLocalPathChildren(String parentPath, Function<Result<T, DSErr>, Iterator<DTO>> then) {
		try {
			ResultSet rs = parent.getFileSystem().readBucket(getContext(), parentPath, null);
			PagedEntryIterator rsIt = new PagedEntryIterator(getContext(), rs);

			return then.apply(new DTOIterator(parent.getId(), parent.context, FileSystemDataSource.parse(parentPath), rsIt));
		} catch (Exception e) {
			return Result.err(FileSystemDataSource.auto(e));
		}
	}

	/**
	 * Every vfs call in this class runs under Std.background(), because the transaction carries no
	 * context of its own.
	 */
	private Context getContext() {
		return Std.background();
	}

	@Override
	public <Res> Result<Id, DSErr> create(ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> then) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Result<None, DSErr> delete(Id id) {
		return delete(id.toPath());
	}

	@Override
	public Result<None, DSErr> createDirectory(Id id) {
		return createDirectory(id.toPath());
	}

	@Override
	public <Res> Result<Res, DSErr> write(Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> then) {
		return write(id.toPath(), then);
	}

	@Override
	public Result<None, DSErr> delete(Path path) {
		try {
			parent.getFileSystem().delete(getContext(), path.toString());
			return Result.none();
		} catch (Exception e) {
			return Result.err(FileSystemDataSource.auto(e));
		}
	}

	@Override
	public Result<None, DSErr> createDirectory(Path path) {
		try {

			parent.getFileSystem().mkBucket(getContext(), path.toString(), null);
			return Result.none();
		} catch (Exception e) {
			return Result.err(FileSystemDataSource.auto(e));
		}
	}

	@Override
	public Result<None, DSErr> move(Path source, Path target, CopyOption... options) {
		try {

			// The copy options are not passed on; only the source and target strings reach rename.
			parent.getFileSystem().rename(getContext(), source.toString(), target.toString());
			return Result.none();
		} catch (Exception e) {
			return Result.err(FileSystemDataSource.auto(e));
		}
	}

	@Override
	public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> then) {
		try {
			// Opens the blob at offset 0 and hands its stream to then. The finally block closes
			// the blob as soon as then returns or throws, so the stream must not be kept or read
			// after the callback. Failures from open, the callback or close all end up as a DSErr.
			Blob blob = parent.getFileSystem().open(getContext(), path.toString(), 0L, null);
			try {
				return then.apply(new BlobInputStream(blob));
			} finally {
				blob.close();
			}
		} catch (Exception e) {
			return Result.err(FileSystemDataSource.auto(e));
		}
	}

	@Override
	public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> then) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Optional<ThumbnailMapping> mapSize(int width, int height) {
		Optional<ThumbnailMapping> result = Optional.none();

		// Picks the smallest size whose inclusive bounds hold both dimensions. For example,
		// 200x100 exceeds 160 but fits 320, giving M; 1280x1280 gives XL; 1281x10 exceeds every
		// bound and gives none.
		if (width <= 160 && height <= 160) {
			result = Optional.some(SM);
		} else if (width <= 320 && height <= 320) {
			result = Optional.some(M);
		} else if (width <= 1280 && height <= 1280) {
			result = Optional.some(XL);
		}

		return result;
	}

	@Override
	public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping mapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> then) {

		// Thumbnails are read as ordinary blobs at the entry path plus a colon and the suffix:
		// mapping M on an id whose path prints as /a/b.jpg reads /a/b.jpg:m. The suffix is checked
		// before parsing, so an unknown mapping id becomes ResourceNotFound.
		String path = id.toPath().toString();
		String suffix = getSuffix(mapping);
		if (suffix == null) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "invalid thumbnail size"));
		}
		Path p = Path.parse(path + ":" + suffix).get();
		return read(p, then);
	}

	/**
	 * Returns the path suffix of the given thumbnail mapping or null if the mapping is unknown.
	 */
	private String getSuffix(ThumbnailMapping mapping) {

		String result;
		// Mapping ids are compared as int; any id other than ISM, IM or IXL returns null, which
		// the thumbnail read turns into an error.
		switch ((int) mapping.getId()) {
			case ISM:
				result = "sm";
				break;
			case IM:
				result = "m";
				break;
			case IXL:
				result = "xl";
				break;
			default:
				return null;

		}
		return result;
	}
}
