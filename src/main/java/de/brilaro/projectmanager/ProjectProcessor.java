/*
 * Contract for a step that runs against a project's data inside a transaction the caller supplies,
 * giving its outcome as a Result whose error side is a DSErr.
 */
package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONObject;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Work on a project's data within one transaction, e.g. a migration or a scraper.
 */
public interface ProjectProcessor<T> {

    Result<T, DSErr> apply(DataSourceTransaction tx);

    /**
     * A description of the processor, stored with the commit it makes; by default its class name.
     */
    default JSONObject describe() {
        // getClass() gives the runtime class, so an anonymous implementation reports a generated
        // name such as Outer$1.
        return new JSONObject().put("class", getClass().getName());
    }
}
