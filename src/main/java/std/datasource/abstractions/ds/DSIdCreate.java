package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Creates a new entry whose id is chosen by the data source.
 */
public interface DSIdCreate {
    <Res> Result<Id, DSErr> create(ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer);
}
