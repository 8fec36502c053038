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
 * Transaction roots of a data source that offers serializable transactions only within them.
 */
public interface DSPathTransactionRoot {
    /**
     * Declares a folder under which serializable transactions are possible.
     */
    Result<None, DSErr> addRoot(Path path);
}
