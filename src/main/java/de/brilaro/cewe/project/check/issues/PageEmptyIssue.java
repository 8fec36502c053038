/*
 * Group-level issue that stores one Plane next to its group; the group and the group id come from
 * GroupIssueBase.
 */
package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.GroupIssueBase;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Plane;

public class PageEmptyIssue extends GroupIssueBase{

    private Plane mPlane;

    public PageEmptyIssue(Group group, Plane plane){
        super(group);
        mPlane = plane;
    }

    public Plane getPlane(){
        return mPlane;
    }
}
