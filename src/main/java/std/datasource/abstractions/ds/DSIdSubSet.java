/*
 * Returns the entries below the folder with the given id as a data source of their own.
 */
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
 * A data source of the entries below a folder, with its own id.
 */
public interface DSIdSubSet {
    /**
     * Failure comes back as a DSErr in the Result rather than as a thrown exception.
     */
    Result<std.datasource.DataSource, DSErr> subset(String prefix, Id subPath);
}
