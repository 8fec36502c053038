/*
 * Adapts a media store to the generic data-source interface by exposing three abstractions:
 * id-based streaming reads, filtered queries and lookup of the local file behind an id. Each
 * abstraction is an anonymous class that calls the shared media store held by the data source. The
 * store's result iterators are released once the caller's callback returns or the lookup ends.
 * Errors from the store are translated into data-source errors, so callers only ever see DSErr
 * values.
 */
package de.brilaro.ds.mediastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameDsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAt;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtAsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtDsc;

public class DataSourceMediaStoreTransaction implements DataSourceTransaction {
    /**
     * Shared by every abstraction created here; supplies both the media store and the capabilities
     * reported to query callers.
     */
    private DataSourceMediaStore dataSource;

    public DataSourceMediaStoreTransaction(DataSourceMediaStore dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Precondition: res must carry an error, because the switch reads getErr() unconditionally. An
     * invalid id and a missing entry both become ResourceNotFound.
     */
    private <T> Result<T, DSErr> wrapErr(Result<T, MediaStoreError> res) {
        switch (res.getErr().getType()) {
            case InvalidId:
            case NotFound:
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, res.getErr()));
            case PermissionDenied:
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, res.getErr()));
            // A missing cursor is not mapped to a fixed type; DSErr.auto classifies the store
            // error's exception form instead.
            case NoCursor:
                return Result.err(DSErr.auto(res.getErr().asException()));
            // Any other store error becomes a protocol error tagged with the "mediastore" source
            // id, so the caller can tell where it came from.
            default:
                DSErr dsErr = new DSErr(DSErr.DSErrType.ProtocolError, res.getErr());
                dsErr.setDataSourceId("mediastore");
                return Result.err(dsErr);
        }
    }

    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> aClass) {

        T ds = null;
        // Matching compares exact class identity, so a subtype of a supported interface is not
        // recognised and falls through to invalidAbstraction. Each call builds a fresh instance.
        if (aClass == DSIdRead.class) {
            ds = (T) DSIdRead();
        }

        if (aClass == DSQuery.class) {
            ds = (T) createDSQuery();
        }

        if (aClass == DSIdMirroredLocalFileSystem.class) {
            ds = (T) mirroredLocalFileSystem();
        }

        // A null ds here means none of the three supported classes matched.
        if (ds != null) {
            return Result.ok(ds);

        }

        return Result.err(DSErr.invalidAbstraction(aClass));

    }

    private DSQuery createDSQuery() {
        return new DSQuery() {

            @Override
            public Result<Capabilities, DSErr> getCapabilities() {
                // Capabilities come from the data source itself rather than from the media store.
                return Result.ok(dataSource.getCapabilities());
            }

            @Override
            public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {


                // The query matchers are tried in a fixed order, and the first one present decides
                // the store call. An id filter therefore takes precedence over the children and
                // time-interval filters.
                Optional<QueryByFilterId.QueryByFilterIdAccess> id = Queries.getMaster(QueryByFilterId.class).apply(query);
                if (id.isPresent()) {
                    // The requested projection classes are passed straight to the store to select
                    // which columns each DTO carries.
                    List clazz = query.getProjection().getProjections();
                    Result<Iterator<DTO>, MediaStoreError> iteratorResult = dataSource.getMediaStore().getMediaEntryForId(id.get().getId(), clazz, null);
                    if (iteratorResult.hasErr()) {
                        return Result.castErr(wrapErr(iteratorResult));
                    }
                    Iterator<DTO> iterator = iteratorResult.get();
                    // The iterator is destroyed after the consumer returns or throws, so a
                    // consumer must not keep it beyond the callback.
                    try {
                        return consumer.apply(iterator);
                    } finally {
                        if (iteratorResult.isOk()) {
                            Lang.destroy(iteratorResult.get());
                        }
                    }
                }
                Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> parent = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
                if (parent.isPresent()) {
                    List clazz = query.getProjection().getProjections();
                    // The two trailing flags map as follows: false,false for unsorted children,
                    // true,false for ascending display names and true,true for descending display
                    // names.
                    Result<MediaStoreIterator, MediaStoreError> iteratorResult = dataSource.getMediaStore().getMediaEntriesForParentId(parent.get().getParentId(), clazz, null, false, false);
                    if (iteratorResult.hasErr()) {
                        return Result.castErr(wrapErr(iteratorResult));
                    }
                    MediaStoreIterator iterator = iteratorResult.get();
                    try {
                        return consumer.apply(iterator);
                    } finally {
                        // Closing in finally releases the store's cursor even if the consumer
                        // throws.
                        iterator.close();
                    }
                }
                // Reuses the children access type, so the parent id is read the same way as for
                // the unsorted children query.
                Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> parentAsc = Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameAsc.class).apply(query);
                if (parentAsc.isPresent()) {
                    List clazz = query.getProjection().getProjections();
                    Result<MediaStoreIterator, MediaStoreError> iteratorResult = dataSource.getMediaStore().getMediaEntriesForParentId(parentAsc.get().getParentId(), clazz, null, true, false);
                    if (iteratorResult.hasErr()) {
                        return Result.castErr(wrapErr(iteratorResult));
                    }
                    MediaStoreIterator iterator = iteratorResult.get();
                    try {
                        return consumer.apply(iterator);
                    } finally {
                        iterator.close();
                    }
                }
                // Same as the ascending query above, except that the descending flag is set.
                Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> parentDsc = Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameDsc.class).apply(query);
                if (parentDsc.isPresent()) {
                    List clazz = query.getProjection().getProjections();
                    Result<MediaStoreIterator, MediaStoreError> iteratorResult = dataSource.getMediaStore().getMediaEntriesForParentId(parentDsc.get().getParentId(), clazz, null, true, true);
                    if (iteratorResult.hasErr()) {
                        return Result.castErr(wrapErr(iteratorResult));
                    }
                    MediaStoreIterator iterator = iteratorResult.get();
                    try {
                        return consumer.apply(iterator);
                    } finally {
                        iterator.close();
                    }
                }
                Optional<QueryByFilterTimeIntervalSortTakenAt.QueryByFilterTimeIntervalSortTakenAtAccess> timeAsc = Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtAsc.class).apply(query);
                if (timeAsc.isPresent()) {
                    List clazz = query.getProjection().getProjections();
                    // The trailing flag is false for the ascending interval query and true for
                    // the descending one.
                    Result<MediaStoreIterator, MediaStoreError> iteratorResult = dataSource.getMediaStore().getMediaEntriesIntervalSortTakenAt(timeAsc.get().getIntervalStart(), timeAsc.get().getIntervalStop(), clazz, null, false);
                    if (iteratorResult.hasErr()) {
                        return Result.castErr(wrapErr(iteratorResult));
                    }
                    MediaStoreIterator iterator = iteratorResult.get();
                    try {
                        return consumer.apply(iterator);
                    } finally {
                        iterator.close();
                    }
                }
                Optional<QueryByFilterTimeIntervalSortTakenAt.QueryByFilterTimeIntervalSortTakenAtAccess> timeDsc = Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtDsc.class).apply(query);
                if (timeDsc.isPresent()) {
                    List clazz = query.getProjection().getProjections();
                    Result<MediaStoreIterator, MediaStoreError> iteratorResult = dataSource.getMediaStore().getMediaEntriesIntervalSortTakenAt(timeDsc.get().getIntervalStart(), timeDsc.get().getIntervalStop(), clazz, null, true);
                    if (iteratorResult.hasErr()) {
                        return Result.castErr(wrapErr(iteratorResult));
                    }
                    MediaStoreIterator iterator = iteratorResult.get();
                    try {
                        return consumer.apply(iterator);
                    } finally {
                        iterator.close();
                    }
                }
                // Reached only when no supported filter matched the query.
                return Result.err(DSErr.invalidQuery(query));
            }


        };
    }

    /**
     * Streams the bytes of the local file behind an id. Only the local-file projection is
     * requested, because nothing else is needed to open the file.
     */
    private DSIdRead DSIdRead() {
        return new DSIdRead() {
            @Override
            public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
                List clazz = new ArrayList<>();
                clazz.add(DTLocalFile.class);
                Result<Iterator<DTO>, MediaStoreError> iteratorResult = dataSource.getMediaStore().getMediaEntryForId(id, clazz, null);
                if (iteratorResult.isOk()) {
                    Iterator<DTO> iterator = iteratorResult.get();
                    // Exactly one entry is required. For example, a size hint of 2 gives
                    // ResourceNotFound carrying the id, and a hint of 0 falls through to the same
                    // error at the end.
                    if (iterator.getSizeHint().get() == 1) {
                        // The iterator starts before the first entry, so one move is needed before
                        // getCurrent can return it.
                        iterator.move(1);
                        // An entry without a local-file abstraction yields ResourceNotFound with
                        // no id attached.
                        Result localFileResult = iterator.getCurrent().get().getAbstraction(DTLocalFile.class);
                        if (localFileResult.isOk()) {
                            DTLocalFile localFile = (DTLocalFile) localFileResult.get();
                            try {
                                FileInputStream fis = new FileInputStream(localFile.getValue());
                                try {
                                    return consumer.apply(fis);
                                } catch (IOException e) {
                                    return Result.err(DSErr.channelIoErr("the consumer failed to apply", e, "mediastore", Path.fromFile(localFile.getValue())));
                                } finally {
                                    // If close itself throws, the outer catch replaces the
                                    // consumer's result with a mapped read error.
                                    fis.close();
                                    Lang.destroy(iterator);
                                }
                            } catch (IOException e) {
                                return Result.err(DS.mapDSErr(e, "failed to read data: " + id, "mediastore", Path.fromFile(localFile.getValue())));
                            }
                        } else {
                            Lang.destroy(iterator);
                            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                        }
                    } else if (iterator.getSizeHint().get() > 1) {
                        Lang.destroy(iterator);
                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, id.toString()));
                    } else {
                        Lang.destroy(iterator);
                    }

                }
                // A store error is not passed through wrapErr here; it and the empty case both end
                // as ResourceNotFound with the id.
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, id.toString()));
            }
        };
    }

    private DSIdMirroredLocalFileSystem mirroredLocalFileSystem() {
        return new DSIdMirroredLocalFileSystem() {
            @Override
            public Result<File, DSErr> getLocalFile(Id id) {
                // All projections are requested, even though only the local-file value is
                // returned.
                List clazz = DSQuery.ProjectionBuilder.all().getProjections();
                Result<Iterator<DTO>, MediaStoreError> iteratorResult = dataSource.getMediaStore().getMediaEntryForId(id, clazz, null);
                try {
                    if (iteratorResult.hasErr()) {
                        return Result.castErr(wrapErr(iteratorResult));
                    }
                    // Moves onto the first entry; a store that returns no rows surfaces as the
                    // move's error.
                    Result moveResult = iteratorResult.get().move(1);
                    if(moveResult.hasErr()){
                        // Move and getCurrent errors are cast directly, which relies on the
                        // iterator reporting DSErr values.
                        return Result.err((DSErr) moveResult.getErr());
                    }
                    Result entry = iteratorResult.get().getCurrent();
                    if(entry.hasErr()){
                        return Result.err((DSErr) entry.getErr());
                    }
                    // Returns the DTO's own result for the local-file field, so a missing field is
                    // reported by the DTO.
                    return ((DTO) entry.get()).get(DTLocalFile.class);
                } finally {
                    // Runs on every return path after a successful lookup, including the early
                    // error returns inside the try.
                    if (iteratorResult.isOk()) {
                        Lang.destroy(iteratorResult.get());
                    }
                }
            }
        };
    }
}
