/*
 * Video counterpart of ImageAccessIssue: it takes the same constructor arguments and uses the
 * accessors of AreaAccessIssueBase, and only its type sets it apart.
 */
package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaAccessIssueBase;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

import std.datasource.abstractions.dao.Id;

public class VideoAccessIssue extends AreaAccessIssueBase {

    public VideoAccessIssue(Area area, List<Plane> planes, Id dataSourceId, Throwable accessError) {
        super(area, planes, dataSourceId, accessError);
    }
}
