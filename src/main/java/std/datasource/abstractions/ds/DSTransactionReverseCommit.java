/*
 * Pairs getCurrent, which remembers a snapshot, with reverseCommit, which returns to it: save
 * getCurrent() before a change and pass it back later to undo that change.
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
 * Goes back to an earlier snapshot of a transactional data source.
 */
public interface DSTransactionReverseCommit {
    /**
     * Makes the given snapshot the current state again.
     */
    Result<None, DSErr> reverseCommit(std.datasource.abstractions.dao.Snapshot revision);

    /**
     * The snapshot of the current state, to be kept for a later reverseCommit.
     */
    Result<std.datasource.abstractions.dao.Snapshot, DSErr> getCurrent();
}
