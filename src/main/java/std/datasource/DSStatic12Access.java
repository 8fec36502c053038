/*
 * Adapts three kinds of backing store, a DataSource, an open DataSourceTransaction and a
 * DataSourcePool plus data source id, to the AccessPath and AccessId interfaces. Every adapter
 * method forwards to a DS static helper with the wrapped target. Transaction adapters run all work
 * inside the caller's existing transaction. DataSource adapters hand the DataSource to DS. The
 * pool adapter looks up its DataSource from the pool on every call and then behaves like the
 * DataSource adapter. The access and accessById factories choose the adapter from the argument
 * type.
 */
package std.datasource;

import io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.HashCalculator;
import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

class DSStatic12Access extends DSStatic11Text {


    /**
     * Each call wraps the DataSource in a new adapter that holds no state of its own besides the
     * reference.
     */
    public static AccessPath access(DataSource ds) {
        return new DSAccessPathDataSource(ds);
    }

    public static AccessPath access(DataSourceTransaction tx) {
        return new DSAccessPathTransaction(tx);
    }

    /**
     * The dsId is not checked here; a bad id only shows up as an error from pool.get when an
     * operation runs.
     */
    public static AccessPath access(DataSourcePool pool, String dsId) {
        return new DSAccessPathPool(pool, dsId);
    }


    public static AccessId accessById(DataSource ds) {
        return new DSAccessIdDataSource(ds);
    }

    public static AccessId accessById(DataSourceTransaction tx) {
        return new DSAccessIdTransaction(tx);
    }

    /**
     * No wrapper is built: the pool itself is returned as the AccessId.
     */
    public static AccessId accessById(DataSourcePool pool) {
        return pool;
    }


    /**
     * Id-based access that reuses one transaction the caller owns. Every method forwards to the DS
     * overloads taking a DataSourceTransaction, so all reads take part in that transaction.
     */
    private static class DSAccessIdTransaction implements AccessId, DelegateDataSourceTransaction {
        private final DataSourceTransaction transaction;

        public DSAccessIdTransaction(DataSourceTransaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public DataSourceTransaction getDataSourceTransaction() {
            return transaction;
        }


        /**
         * Applies fn directly to the wrapped transaction instead of opening a new one.
         */
        @Override
        public <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
            return fn.apply(transaction);
        }

        @Override
        public Result<byte[], DSErr> readBytes(Id id) {
            return DS.readBytes(transaction, id);
        }

        @Override
        public <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn) {
            return DS.read(transaction, id, fn);
        }

        @Override
        public Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm algorithm) {
            return DS.getHash(transaction, id, algorithm);
        }

        @Override
        public Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query) {
            return DS.query(transaction, query);
        }
    }

    /**
     * Id-based access over one DataSource. Only execute compares the Id's data source id with this
     * DataSource. readBytes, read, getHash and query pass straight to DS.
     */
    private static class DSAccessIdDataSource implements AccessId, DelegateDataSource {
        private final DataSource ds;

        public DSAccessIdDataSource(DataSource ds) {
            this.ds = ds;
        }

        @Override
        public DataSource getDataSource() {
            return ds;
        }

        /**
         * Rejects ids from another data source before any transaction starts. For example, with
         * ds.getId() "a" and an id whose getDataSourceId() is "b", the result is a
         * ResourceNotFound DSErr whose message names both ids. Otherwise fn runs in a new
         * transaction at IsolationLevel.Default.
         */
        @Override
        public <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
            if (!ds.getId().equals(id.getDataSourceId())) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound,
                        "data source id does not match. Expected " + ds.getId() + " but got " + id.getDataSourceId()));
            }
            return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, fn);
        }

        @Override
        public Result<byte[], DSErr> readBytes(Id id) {
            return DS.readBytes(ds, id);
        }

        @Override
        public <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn) {
            return DS.read(ds, id, fn);
        }

        @Override
        public Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm algorithm) {
            return DS.getHash(ds, id, algorithm);
        }

        @Override
        public Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query) {
            return DS.query(ds, query);
        }
    }


    /**
     * Path-based access that resolves the target DataSource by id from the pool on each call.
     * Every operation chains on getDS() through flatMap. A changed pool entry is therefore picked
     * up by the next call.
     */
    private static class DSAccessPathPool implements AccessPath, DelegateDataSourcePool {

        private final DataSourcePool pool;
        private final String dataSourceId;

        public DSAccessPathPool(DataSourcePool pool, String dataSourceId) {
            this.pool = pool;
            this.dataSourceId = dataSourceId;
        }

        /**
         * Returns the pool's Result directly, so a failed lookup is the value every operation
         * chains on.
         */
        Result<DataSource, DSErr> getDS() {
            return pool.get(dataSourceId);
        }

        @Override
        public <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> fn) {
            // The pool-resolved DataSource gets a fresh transaction at IsolationLevel.Default for
            // fn.
            return getDS().flatMap(ds -> DS.executeTransaction(ds, DataSource.IsolationLevel.Default, fn));
        }

        @Override
        public Result<String, DSErr> readUTF8(Path path) {
            return getDS().flatMap(ds -> DS.readUTF8(ds, path));
        }

        @Override
        public Result<None, DSErr> writeUTF8(Path path, String content) {
            return getDS().flatMap(ds -> DS.writeUTF8(ds, path, content));
        }

        @Override
        public Result<None, DSErr> createEmpty(Path path) {
            // An empty file is made by writing a zero-length byte array.
            return getDS().flatMap(ds -> DS.writeBytes(ds, path, new byte[0]));
        }

        @Override
        public Result<None, DSErr> mkDirs(Path path) {
            return getDS().flatMap(ds -> DS.mkdirs(ds, path));
        }

        @Override
        public Result<None, DSErr> delete(Path path) {
            return getDS().flatMap(ds -> DS.delete(ds, path));
        }

        @Override
        public Result<byte[], DSErr> readBytes(Path path) {
            return getDS().flatMap(ds -> DS.readBytes(ds, path));
        }

        @Override
        public Result<None, DSErr> writeBytes(Path path, byte[] content) {
            return getDS().flatMap(ds -> DS.writeBytes(ds, path, content));
        }

        @Override
        public <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn) {
            return getDS().flatMap(ds -> DS.read(ds, path, fn));
        }

        @Override
        public <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> fn) {
            return getDS().flatMap(ds -> DS.write(ds, path, fn));
        }

        @Override
        public Result<Long, DSErr> write(Path path, InputStream inputStream) {
            // Streams.transfer copies the caller's input stream into the write stream, and the
            // Long it returns becomes the Ok value.
            return getDS().flatMap(ds -> DS.write(ds, path, out -> Result.ok(Streams.transfer(inputStream, out))));
        }

        @Override
        public Result<Long, DSErr> copyDirectory(Path sourcePath, Path targetPath, Progress<Float> progress) {
            // Source and target are the same resolved DataSource, so the copy stays within one
            // data source.
            return getDS().flatMap(ds -> DS.copyDirectory(ds, sourcePath, ds, targetPath, progress));
        }

        @Override
        public Result<Long, DSErr> copyBlob(Path sourcePath, Path targetPath, Progress<Float> progress) {
            return getDS().flatMap(ds -> DS.copyBlob(ds, sourcePath, ds, targetPath));
        }

        @Override
        public Result<String, DSErr> getHash(Path path, HashCalculator.HashAlgorithm algorithm) {
            return getDS().flatMap(ds -> DS.getHash(ds, path, algorithm));
        }

        @Override
        public Result<DTO, DSErr> get(Path path) {
            return getDS().flatMap(ds -> DS.get(ds, path));
        }

        @Override
        public Result<DTO, DSErr> get(Path path, Class<? extends Field>... projection) {
            return getDS().flatMap(ds -> DS.get(ds, DSQuery.ProjectionBuilder.select(projection), path));
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path parentPath) {
            return getDS().flatMap(ds -> DS.list(ds, parentPath));
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path parentPath, Class<? extends Field>... projection) {
            // Builds the query list(parentPath) stands for, with a column choice. It selects the
            // given Field classes, filters on DTParentPath equal to parentPath and applies no
            // sorting. An empty projection array is passed to ProjectionBuilder.select as is.
            return getDS().flatMap(ds -> DS.list(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.select(projection), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(parentPath).finish(), DSQuery.SortingBuilder.none())));
        }

        @Override
        public Result<List<DTO>, DSErr> query(DSQuery.Query query) {
            return getDS().flatMap(ds -> DS.query(ds, query));
        }


        @Override
        public DataSourcePool getDataSourcePool() {
            return pool;
        }
    }

    /**
     * Path-based access bound to one open transaction. Every method forwards to the DS overloads
     * taking a DataSourceTransaction, so all changes made through it share that transaction.
     */
    private static class DSAccessPathTransaction implements AccessPath, DelegateDataSourceTransaction {

        private final DataSourceTransaction transaction;

        public DSAccessPathTransaction(DataSourceTransaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public DataSourceTransaction getDataSourceTransaction() {
            return transaction;
        }

        @Override
        public <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> fn) {
            // Applies fn directly to the wrapped transaction; no new transaction is opened here.
            return fn.apply(transaction);
        }

        @Override
        public Result<String, DSErr> readUTF8(Path path) {
            return DS.readUTF8(transaction, path);
        }

        @Override
        public Result<None, DSErr> writeUTF8(Path path, String content) {
            return DS.writeUTF8(transaction, path, content);
        }

        @Override
        public Result<None, DSErr> createEmpty(Path path) {
            // A zero-length byte array makes an empty entry at path within the current
            // transaction.
            return DS.writeBytes(transaction, path, new byte[0]);
        }

        @Override
        public Result<None, DSErr> mkDirs(Path path) {
            return DS.mkdirs(transaction, path);
        }

        @Override
        public Result<None, DSErr> delete(Path path) {
            return DS.delete(transaction, path);
        }

        @Override
        public Result<byte[], DSErr> readBytes(Path path) {
            return DS.readBytes(transaction, path);
        }

        @Override
        public Result<None, DSErr> writeBytes(Path path, byte[] content) {
            return DS.writeBytes(transaction, path, content);
        }

        @Override
        public <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn) {
            return DS.read(transaction, path, fn);
        }

        @Override
        public <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> fn) {
            return DS.write(transaction, path, fn);
        }

        @Override
        public Result<Long, DSErr> write(Path path, InputStream inputStream) {
            return DS.write(transaction, path, out -> Result.ok(Streams.transfer(inputStream, out)));
        }

        @Override
        public Result<Long, DSErr> copyDirectory(Path sourcePath, Path targetPath, Progress<Float> progress) {
            // The wrapped transaction is passed as both source and target, so the copy runs inside
            // that one transaction.
            return DS.copyDirectory(transaction, sourcePath, transaction, targetPath, progress);
        }

        @Override
        public Result<Long, DSErr> copyBlob(Path sourcePath, Path targetPath, Progress<Float> progress) {
            return DS.copyBlob(transaction, sourcePath, transaction, targetPath);
        }

        @Override
        public Result<String, DSErr> getHash(Path path, HashCalculator.HashAlgorithm algorithm) {
            return DS.getHash(transaction, path, algorithm);
        }

        @Override
        public Result<DTO, DSErr> get(Path path) {
            return DS.get(transaction, path);
        }

        @Override
        public Result<DTO, DSErr> get(Path path, Class<? extends Field>... projection) {
            return DS.get(transaction, DSQuery.ProjectionBuilder.select(projection), path);
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path parentPath) {
            return DS.list(transaction, parentPath);
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path parentPath, Class<? extends Field>... projection) {
            // Uses the same select / DTParentPath filter / no-sorting query as the pool and
            // DataSource adapters.
            return DS.list(transaction, DSQuery.Query.create(DSQuery.ProjectionBuilder.select(projection), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(parentPath).finish(), DSQuery.SortingBuilder.none()));
        }

        @Override
        public Result<List<DTO>, DSErr> query(DSQuery.Query query) {
            return DS.query(transaction, query);
        }
    }


    /**
     * Path-based access over one DataSource. Operations go to the DS overloads taking a
     * DataSource, and execute opens a fresh transaction at IsolationLevel.Default for each call.
     */
    private static class DSAccessPathDataSource implements AccessPath, DelegateDataSource, DSHandleLocal {

        private final DataSource dataSource;

        public DSAccessPathDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public DataSource getDataSource() {
            return dataSource;
        }

        @Override
        public <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> fn) {
            // fn gets a new transaction per execute call.
            return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default, fn);
        }

        @Override
        public Result<String, DSErr> readUTF8(Path path) {
            // Passes through to DS.readUTF8(DataSource, Path), which opens its own transaction at
            // IsolationLevel.None.
            return DS.readUTF8(dataSource, path);
        }

        @Override
        public Result<None, DSErr> writeUTF8(Path path, String content) {
            // A null content is forwarded and becomes a delete in writeText.
            return DS.writeUTF8(dataSource, path, content);
        }


        @Override
        public Result<None, DSErr> createEmpty(Path path) {
            return DS.writeBytes(dataSource, path, new byte[0]);
        }

        @Override
        public Result<None, DSErr> mkDirs(Path path) {
            return DS.mkdirs(dataSource, path);
        }

        @Override
        public Result<None, DSErr> delete(Path path) {
            return DS.delete(dataSource, path);
        }

        @Override
        public Result<byte[], DSErr> readBytes(Path path) {
            return DS.readBytes(dataSource, path);
        }

        @Override
        public Result<None, DSErr> writeBytes(Path path, byte[] content) {
            return DS.writeBytes(dataSource, path, content);
        }

        @Override
        public <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn) {
            return DS.read(dataSource, path, fn);
        }

        @Override
        public <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> fn) {
            return DS.write(dataSource, path, fn);
        }

        @Override
        public Result<Long, DSErr> write(Path path, InputStream inputStream) {
            return DS.write(dataSource, path, out -> Result.ok(Streams.transfer(inputStream, out)));
        }

        @Override
        public Result<Long, DSErr> copyDirectory(Path sourcePath, Path targetPath, Progress<Float> progress) {
            // The wrapped DataSource is passed as both source and target of the copy.
            return DS.copyDirectory(dataSource, sourcePath, dataSource, targetPath, progress);
        }

        @Override
        public Result<Long, DSErr> copyBlob(Path sourcePath, Path targetPath, Progress<Float> progress) {
            return DS.copyBlob(dataSource, sourcePath, dataSource, targetPath);
        }

        @Override
        public Result<String, DSErr> getHash(Path path, HashCalculator.HashAlgorithm algorithm) {
            return DS.getHash(dataSource, path, algorithm);
        }

        @Override
        public Result<DTO, DSErr> get(Path path) {
            return DS.get(dataSource, path);
        }

        @Override
        public Result<DTO, DSErr> get(Path path, Class<? extends Field>... projection) {
            return DS.get(dataSource, DSQuery.ProjectionBuilder.select(projection), path);
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path parentPath) {
            return DS.list(dataSource, parentPath);
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path parentPath, Class<? extends Field>... projection) {
            // Same parent-path query as the other adapters, run against the wrapped DataSource.
            return DS.list(dataSource, DSQuery.Query.create(DSQuery.ProjectionBuilder.select(projection), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(parentPath).finish(), DSQuery.SortingBuilder.none()));
        }

        @Override
        public Result<List<DTO>, DSErr> query(DSQuery.Query query) {
            return DS.query(dataSource, query);
        }
    }
}
