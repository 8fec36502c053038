/*
 * Combines the area and plane list of AreaIssueBase with the data source id and access error that
 * AccessIssue requires. Both values are stored as given in the constructor and returned unchanged
 * by the getters, and neither is checked for null.
 */
package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

import std.datasource.abstractions.dao.Id;

public abstract class AreaAccessIssueBase extends AreaIssueBase implements AccessIssue {

    private Id mDataSourceId;
    private Throwable mAccessError;

    public AreaAccessIssueBase(Area area, List<Plane> planes, Id dataSourceId, Throwable accessError) {
        super(area, planes);
        mDataSourceId = dataSourceId;
        mAccessError = accessError;
    }

    @Override
    public Id getDataSourceId() {
        return mDataSourceId;
    }

    @Override
    public Throwable getAccessError() {
        return mAccessError;
    }
}
