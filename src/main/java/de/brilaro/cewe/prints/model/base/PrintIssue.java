/*
 * An issue tied to one print, which exposes that print and its image resource id.
 */
package de.brilaro.cewe.prints.model.base;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.project.check.issues.base.Issue;

import std.datasource.abstractions.dao.Id;

public interface PrintIssue extends Issue{
    public Print getPrint();
    public Id getDataSourceId();


}
