/*
 * Serves the app's drawable and raw resources as a read-only tree with two levels: the root holds
 * one folder per R class, and each folder holds one entry per resource name. The constructor scans
 * the given R classes by reflection into mResources and declares what the transaction supports.
 * execute hands every caller the same Tx, which answers entry and child-listing queries from that
 * map and opens resource streams through the Context. Every entry carries the given version as its
 * revision. The map is filled once in the constructor and is never modified afterwards.
 */
package com.brilaro.datasource.androidresource;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * The app's own drawable and raw resources as a read-only data source: the folders "drawable"
 * and "raw" hold one entry per resource, named as in the R classes. The revision is the given
 * version, so cached copies change with the app.
 */
public class DataSourceAndroidRes implements DataSource {

    private static final String DIR_DRAWABLE = "drawable";
    private static final String DIR_RAW = "raw";

    private final Context mContext;
    private final String mId;
    /**
     * This is the revision shared by every entry: the decimal form of the constructor's version.
     */
    private final String mRevision;
    /**
     * folder -> resource name -> resource id
     */
    private final Map<String, Map<String, Integer>> mResources = new TreeMap<>();
    private final Capabilities mCapabilities;
    /**
     * There is one transaction object for all calls; Tx has no fields of its own and only reads
     * the outer ones.
     */
    private final Tx mTx = new Tx();

    public DataSourceAndroidRes(Context context, int version, String id, Class<?> drawableClass, Class<?> rawClass) {
        mContext = context;
        mId = id;
        mRevision = String.valueOf(version);
        // A null R class still yields a folder, just an empty one, so that folder exists and lists
        // like any other.
        mResources.put(DIR_DRAWABLE, scan(drawableClass));
        mResources.put(DIR_RAW, scan(rawClass));
        // Declares exactly the four query kinds that withEntries dispatches, the three read
        // abstractions that Tx implements and the seven properties that toDTO sets.
        mCapabilities = Capabilities.CapabilitiesBuilder.declare()
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
                .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
                .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
                .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
                .create();
    }

    /**
     * The public static int fields of an R class.
     */
    private static Map<String, Integer> scan(Class<?> rClass) {
        // The TreeMap keeps names sorted, so child listings come out in name order.
        Map<String, Integer> result = new TreeMap<>();
        if (rClass == null) {
            return result;
        }
        // getFields returns only public fields, inherited ones included. Each static int field
        // becomes an entry, and its value is the id later passed to openRawResource.
        for (Field f : rClass.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                try {
                    result.put(f.getName(), f.getInt(null));
                } catch (IllegalAccessException e) {
                    // not readable: not a resource
                }
            }
        }
        return result;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transaction) {
        // The isolation level is ignored; the capabilities declare only None.
        return transaction.apply(mTx);
    }

    @Override
    public String getId() {
        return mId;
    }

    private class Tx implements DataSourceTransaction, DSIdRead, DSPathRead, DSPathId, DSQuery {

        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
            // Returns Tx itself for any interface it implements; any other type is an
            // invalidAbstraction error.
            if (type.isInstance(this)) {
                return Result.ok((T) this);
            }
            return Result.err(DSErr.invalidAbstraction(type));
        }

        private Integer resourceId(Path path) {
            // Only a path of exactly folder/name denotes a resource; the root, a folder or a
            // deeper path gives null.
            if (path.getSegmentCount() != 2) {
                return null;
            }
            Map<String, Integer> dir = mResources.get(path.getSegment(0));
            return dir == null ? null : dir.get(path.getSegment(1));
        }

        @Override
        public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
            Integer res = resourceId(path);
            if (res == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no resource " + path));
            }
            // try-with-resources closes the stream after the consumer returns, so the consumer
            // must finish reading inside apply. Runtime exceptions from opening the stream or from
            // the consumer are mapped to a DSErr, just like I/O errors.
            try (InputStream in = mContext.getResources().openRawResource(res)) {
                return consumer.apply(in);
            } catch (IOException | RuntimeException e) {
                return Result.err(DS.mapDSErr(e, "failed to read resource " + path, mId, path));
            }
        }

        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
            // The id is turned into a path, so id reads and path reads share one lookup.
            return read(id.toPath(), consumer);
        }

        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return Result.ok(mCapabilities);
        }

        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> then) {
            // The query kinds are tried in a fixed order and the first match wins; a query of none
            // of the four kinds is an invalidQuery error.
            Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
            if (byId.isPresent()) {
                return entry(byId.get().getId().toPath(), then);
            }
            Optional<QueryByFilterPath.QueryByFilterPathAccess> byPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
            if (byPath.isPresent()) {
                return entry(byPath.get().getPath(), then);
            }
            Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            if (idChildren.isPresent()) {
                return children(idChildren.get().getParentId().toPath(), then);
            }
            Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> pathChildren = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
            if (pathChildren.isPresent()) {
                return children(pathChildren.get().getParentPath(), then);
            }
            return Result.err(DSErr.invalidQuery(query));
        }

        private boolean exists(Path path) {
            // The root always exists; a one-segment path exists only as a known folder, and a
            // two-segment path only as a resource in it.
            return path.getSegmentCount() == 0
                    || (path.getSegmentCount() == 1 && mResources.containsKey(path.getSegment(0)))
                    || resourceId(path) != null;
        }

        private <T> Result<T, DSErr> entry(Path path, Function<Result<T, DSErr>, Iterator<DTO>> then) {
            if (!exists(path)) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no resource " + path));
            }
            // Yields a single-element iterator; a path that does not exist is an error rather than
            // an empty result.
            return then.apply(DS.iteratorFrom(Collections.singletonList(toDTO(path))));
        }

        private <T> Result<T, DSErr> children(Path parent, Function<Result<T, DSErr>, Iterator<DTO>> then) {
            List<DTO> dtos = new ArrayList<>();
            // Unlike entry, an unknown folder, a resource or a deeper path yields an empty listing
            // here, not an error.
            if (parent.getSegmentCount() == 0) {
                for (String dir : mResources.keySet()) {
                    dtos.add(toDTO(Path.create(dir)));
                }
            } else if (parent.getSegmentCount() == 1 && mResources.containsKey(parent.getSegment(0))) {
                for (String name : mResources.get(parent.getSegment(0)).keySet()) {
                    dtos.add(toDTO(Path.createChild(parent, name)));
                }
            }
            return then.apply(DS.iteratorFrom(dtos));
        }

        private DTO toDTO(Path path) {
            // Two segments mean a resource, shown as a regular entry; the root and the folders are
            // directories.
            boolean file = path.getSegmentCount() == 2;
            DTOBuilder b = DTOBuilder.define(mId)
                    .put(DTId.class, new DTId(path.toId(mId)))
                    .put(DTPath.class, new DTPath(path))
                    .put(DTDisplayName.class, new DTDisplayName(path.getName()))
                    .put(DTEntryType.class, new DTEntryType(file ? DTEntryType.EntryType.Regular : DTEntryType.EntryType.Directory))
                    .put(DTRevision.class, new DTRevision(mRevision));
            // Parent id and parent path are set only when the path has a parent.
            if (path.getParent().isPresent()) {
                b.put(DTParentPath.class, new DTParentPath(path.getParent().get()));
                b.put(DTParentId.class, new DTParentId(path.getParent().get().toId(mId)));
            }
            return b.create();
        }
    }
}
