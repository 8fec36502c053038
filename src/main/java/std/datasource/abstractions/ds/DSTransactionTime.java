/*
 * Capability to give a transaction's commit a chosen time.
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
 * Overrides the time of the commit of the transaction.
 */
public interface DSTransactionTime {
    /**
     * Takes seconds, not milliseconds, so passing System.currentTimeMillis() unchanged would give
     * a value a thousand times too large.
     */
    Result<None, DSErr> setTime(long timeInSeconds);
}
