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
 * Finds a blob again in a data source.
 */
public interface DSBlobLocator {
    /**
     * Finds entries that may hold the same blob as the given one (e.g. after the blob moved),
     * at most waterlevel many.
     */
    Result<java.util.List<std.datasource.DTO>, DSErr> locate(std.datasource.DTO dto, int waterlevel);
}
