/*
 * Turns an iterator of DTOs into a JSON object so it can be stored, and turns such an object back
 * into an iterator.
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
 * Stores an iterator of this data source as JSON and restores it.
 */
public interface DSIteratorSerializer {
    /**
     * The interceptor may be null; when given, it sees each DTO together with the JSON written for
     * it. ClassCastException is declared apart from the DSErr result.
     */
    Result<de.brilaro.core.json.JSONObject, DSErr> marshal(std.datasource.Iterator<std.datasource.DTO> iterator, @javax.annotation.Nullable DTOLoopInterceptor interceptor) throws ClassCastException;

    /**
     * Takes a JSON object as produced by marshal.
     */
    Result<std.datasource.Iterator<std.datasource.DTO>, DSErr> unmarshal(de.brilaro.core.json.JSONObject json);

    /**
     * Called for each DTO written while marshalling, with the JSON it was written to.
     */
    interface DTOLoopInterceptor {
        void onIntercept(std.datasource.DTO dto, de.brilaro.core.json.JSONObject json);
    }
}
