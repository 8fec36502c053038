/*
 * Capability to create folders, addressed by path.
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
 * Creates a folder and its missing parents by path.
 */
public interface DSPathMkDir {
    /**
     * Missing parents are created too, so one call with a/b/c can create a, a/b and a/b/c.
     */
    Result<None, DSErr> createDirectory(Path path);
}
