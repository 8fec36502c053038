/*
 * Exposes a CEWE myphotos data source through the generic transaction interface, handing out
 * abstraction objects by requested interface type. Queries by id or by parent id go to the data
 * source, and the resulting DTO iterator is passed to the caller's callback; id reads go to its
 * download method. Thumbnails work in two steps: mapSize picks a photo size and encodes it as its
 * enum ordinal, then read decodes that ordinal, ensures a session exists and calls the photos
 * endpoint.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp2.compat.CompatSession;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceCeweMyPhotosTransaction implements DataSourceTransaction, DSImageThumbnails, DSBlobLocator, DSRemote {
	private DataSourceCeweMyPhotos dataSource;

	public DataSourceCeweMyPhotosTransaction(DataSourceCeweMyPhotos dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Thumbnail, remote and blob-locator requests return this transaction itself; the other types
	 * get a new wrapper over the shared data source on each call, and an unmatched class yields an
	 * invalid-abstraction error.
	 */
	@Override
	public <T> Result<T, DSErr> getAbstraction(Class<T> aClass) {

		Object obj = null;
		if (aClass == DSAuthenticationToken.class) {
			obj = new DataSourceCeweMyPhotosAuthentication(dataSource);
		}
		if (aClass == DSLogout.class) {
			obj = new DataSourceCeweMyPhotosAuthentication(dataSource);
		}
		if (aClass == DSApiDataValidation.class) {
			obj = new DatasourceCeweMyPhotosApiDataValidation();
		}
		if (aClass == DSQuery.class) {
			obj = createDSQuery();
		}
		if (aClass == DSIdRead.class) {
			obj = createDSIdRead();
		}
		if (aClass == DSLogout.class) {
			obj = createDSLogout();
		}
		if (aClass == DSImageThumbnails.class) {
			return Result.ok((T) this);
		}
		if (aClass == DSRemote.class) {
			return Result.ok((T) this);
		}
		if (aClass == DSBlobLocator.class) {
			return Result.ok((T) this);
		}
		if (obj != null) {
			return Result.ok((T) obj);
		}
		return Result.err(DSErr.invalidAbstraction(aClass));
	}

	private DSQuery createDSQuery() {
		return new DSQuery() {
			@Override
			public Result<Capabilities, DSErr> getCapabilities() {
				return Result.ok(dataSource.getCapabilities());
			}

			// The id filter is tried before the parent-id filter; the callback f runs only when
			// the data source lookup succeeds, otherwise the lookup's error is returned unchanged,
			// and a query matching neither shape is rejected as invalid.
			@Override
			public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> f) {
				//try to match the query
				Optional<QueryByFilterId.QueryByFilterIdAccess> filter = Queries.getMaster(QueryByFilterId.class).apply(query);
				if (filter.isPresent()) {
					List projection = query.getProjection().getProjections();
					Result<Iterator<DTO>, DSErr> answer = dataSource.getEntryForId(filter.get().getId(), projection);
					if (answer.isOk()) {
						return f.apply(answer.get());
					}
					return Result.err(answer.getErr());
				}
				Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> filterChild = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
				if (filterChild.isPresent()) {
					List projection = query.getProjection().getProjections();
					Result<Iterator<DTO>, DSErr> answer = dataSource.getEntriesForParentId(filterChild.get().getParentId(), projection);
					if (answer.isOk()) {
						return f.apply(answer.get());
					}
					return Result.err(answer.getErr());
				}
				return Result.err(DSErr.invalidQuery(query));
			}
		};
	}

	private DSIdRead createDSIdRead() {
		return new DSIdRead() {
			@Override
			public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> function) {
				// The callback's result passes straight through to download; mapErr with the
				// identity only adapts the error type.
				return dataSource.download(id, (in) -> function.apply(in).mapErr(e -> e));
			}
		};
	}

	private DSLogout createDSLogout() {
		return new DSLogout() {
			@Override
			public Result<None, DSErr> logout() {
				return dataSource.logout();
			}
		};
	}

	/**
	 * Walks the photo sizes in declaration order and returns the first whose fixed dimension
	 * covers both width and height, e.g. a 300x200 request needs a size of at least 300; the scan
	 * stops at the first size without a fixed dimension, and the mapping id is the enum ordinal.
	 */
	@Override
	public Optional<DSImageThumbnails.ThumbnailMapping> mapSize(int w, int h) {
		for (PhotosEndpoint.PhotoSize size : PhotosEndpoint.PhotoSize.values()) {
			if (!size.hasFixedSize()) {
				break;
			}
			int dim = size.getSize();
			if (dim >= h && dim >= w) {
				return Optional.some(DSImageThumbnails.ThumbnailMapping.createWithId(size.ordinal()));
			}
		}
		return Optional.none();
	}

	@Override
	public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping mapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> function) {
		// A session must exist before the photos endpoint is called; if establishing it fails,
		// that error is returned and the callback never runs.
		Result<?, DSErr> ensureSession = dataSource.ensureSession();
		if(ensureSession.hasErr()){
			return Result.err(ensureSession.getErr());
		}
		// Reverses mapSize: the mapping id is the ordinal of the chosen size, so it must come from
		// this class's mapSize.
		PhotosEndpoint.PhotoSize size = PhotosEndpoint.PhotoSize.values()[(int) mapping.getId()];
		Result<Res, Err> result = dataSource.api.photos.get(id.getLastSegment(), "jpg", size, (in) -> {
			Result<Res, ? extends Object> f = function.apply(in);
			if (f.hasErr()) {
				return Result.err((DSErr) f.getErr());
			}
			return Result.ok(f.get());
		});
		// The endpoint reports the generic Err type; CompatSession.mapErr turns it into a DSErr
		// result.
		return CompatSession.mapErr(result);
	}

	/**
	 * Locating related entries is not supported by this source, so every call fails with
	 * PermissionDenied.
	 */
	@Override
	public Result<List<DTO>, DSErr> locate(DTO dto, int i) {
		// das macht die cmp nicht
		return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied));
	}
}
