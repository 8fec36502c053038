/*
 * Issue that also exposes a data source id and the error from a failed access.
 */
package de.brilaro.cewe.project.check.issues.base;

import std.datasource.abstractions.dao.Id;

public interface AccessIssue extends Issue {

    Id getDataSourceId();

    Throwable getAccessError();
}
