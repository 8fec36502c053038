/*
 * Converts between Gson JSON text and Java objects that are stored as UTF-8 files in a data
 * source, and returns Result values instead of throwing. The two read overloads differ only in
 * whether they read straight from a data source or inside a transaction. Writing is offered only
 * inside a transaction.
 */
package de.brilaro.projectmanager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

class JsonHelper {
    private JsonHelper() {
    }

    static <R> Result<R, DSErr> read(DataSource ds, Path p, Class<R> type) {
        return DS.readUTF8(ds, p)
                .ifOk(json -> {
                    try {
                        // A Gson syntax error is wrapped in an IOException and returned as a
                        // channel IO error, so callers handle a parse failure the same way as a
                        // read failure.
                        return Result.ok(new Gson().fromJson(json, type));
                    } catch (JsonSyntaxException e) {
                        return Result.err(DSErr.channelIoErr("failed to parse json", new IOException(e)));
                    }
                });
    }

    static <R> Result<R, DSErr> read(DataSourceTransaction tx, Path p, Class<R> type) {
        return DS.readUTF8(tx,p)
                .ifOk(json -> {
                    try {
                        return Result.ok(new Gson().fromJson(json, type));
                    } catch (JsonSyntaxException e) {
                        return Result.err(DSErr.channelIoErr("failed to parse json", new IOException(e)));
                    }
                });
    }


    static Result<None, DSErr> write(DataSourceTransaction tx, Path p, Object obj) {
           return DS.writeUTF8(tx,p,new Gson().toJson(obj));
    }
}
