package de.brilaro.android.sourcemanager;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * See {@link IErrorHandler}
 * It provides the default definition for interface that builds an ErrorHandler out of an Error
 */
public interface IErrHandlerBuilder {


    /**
     * build may be called only once per builder; the Android implementation throws on a second
     * call.
     */
    Optional<IErrorHandler> build(Id failedId, Throwable err);
}
