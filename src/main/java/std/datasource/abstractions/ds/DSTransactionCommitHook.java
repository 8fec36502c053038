/*
 * Lets callers register CommitHook instances that a data source calls after each commit, and
 * remove them again.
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
 * Hooks called after each commit of a data source.
 */
public interface DSTransactionCommitHook {
    /**
     * Reports failure only through the returned Result, as remove does.
     */
    Result<None, DSErr> add(CommitHook hook);

    Result<None, DSErr> remove(CommitHook hook);

    interface CommitHook {
        /**
         * Receives a Snapshot for the commit that has just happened.
         */
        void onCommit(std.datasource.abstractions.dao.Snapshot snapshot);
    }
}
