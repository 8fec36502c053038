/*
 * Declares a single check of API client credentials that returns a Boolean verdict or a DSErr;
 * params carries any further data the check needs.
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
 * Checks client id and secret of a service API.
 */
public interface DSApiDataValidation {
    Result<Boolean, DSErr> checkApiData(String clientId, String clientSecret, java.util.Map<String, String> params);
}
