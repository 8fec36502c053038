/*
 * Declares operations on a data source addressed by an Id: running a function within a
 * transaction, reading bytes or a stream, computing a hash string with a chosen algorithm, and
 * running a query. Every outcome comes back as a Result carrying a DSErr instead of a thrown
 * exception.
 */
package std.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.HashCalculator;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Access to entries by id, whatever the handle behind it (see DS.accessById).
 */
public interface AccessId extends DSHandle {
    <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> fn);

    Result<byte[], DSErr> readBytes(Id id);

    <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn);

    Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm algorithm);

    Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query);
}
