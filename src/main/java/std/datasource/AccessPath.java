/*
 * Declares path-based access to the entries of one data source, where every operation returns a
 * Result holding either the value or a DSErr. Callers can group several steps in execute, which
 * hands their function a DataSourceTransaction, or call the single reads, writes, copies, hash,
 * metadata and query methods directly. The stream variants lend a stream to a callback that may
 * throw IOException, while the methods themselves declare no checked exception.
 */
package std.datasource;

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
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Access to the entries of one data source by path (see DS.access).
 */
public interface AccessPath {
    <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> fn);

    Result<String, DSErr> readUTF8(Path path);

    Result<None, DSErr> writeUTF8(Path path, String content);

    Result<None, DSErr> createEmpty(Path path);

    Result<None, DSErr> mkDirs(Path path);

    Result<None, DSErr> delete(Path path);

    Result<byte[], DSErr> readBytes(Path path);

    Result<None, DSErr> writeBytes(Path path, byte[] content);

    <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn);

    <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> fn);

    /**
     * Returns a Long count, as the two copy methods below also do; those report progress as a
     * Float through the given Progress.
     */
    Result<Long, DSErr> write(Path path, InputStream inputStream);

    Result<Long, DSErr> copyDirectory(Path sourcePath, Path targetPath, Progress<Float> progress);

    Result<Long, DSErr> copyBlob(Path sourcePath, Path targetPath, Progress<Float> progress);

    /**
     * The hash comes back as a String, computed with the chosen HashCalculator algorithm.
     */
    Result<String, DSErr> getHash(Path path, HashCalculator.HashAlgorithm algorithm);

    Result<DTO, DSErr> get(Path path);

    /**
     * The projection names Field classes, which are the keys a DTO stores its values under.
     */
    Result<DTO, DSErr> get(Path path, Class<? extends Field>... projection);

    Result<List<DTO>, DSErr> list(Path parentPath);

    Result<List<DTO>, DSErr> list(Path parentPath, Class<? extends Field>... projection);

    Result<List<DTO>, DSErr> query(DSQuery.Query query);
}
