/*
 * Capability to move or rename an entry by path, with options taken from CopyOption values.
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
 * Moves or renames an entry.
 */
public interface DSPathMove {
    /**
     * Options are varargs, so a call may pass none at all; ReplaceExisting allows an existing
     * target to be overwritten.
     */
    Result<None, DSErr> move(Path source, Path target, CopyOption... options);

    /**
     * How to move; see StandardCopyOption.
     */
    interface CopyOption {
    }

    /**
     * The only option defined here; because CopyOption is an interface, other types can implement
     * it as well.
     */
    enum StandardCopyOption implements CopyOption {
        /**
         * an existing target is replaced
         */
        ReplaceExisting
    }
}
