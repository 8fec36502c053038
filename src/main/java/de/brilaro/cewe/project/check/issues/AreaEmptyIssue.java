/*
 * Area issue that carries one boolean flag, isWithBorder, which is set once in the constructor and
 * read back unchanged.
 */
package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssueBase;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

public class AreaEmptyIssue extends AreaIssueBase {

    private boolean mIsWithBorder;

    public AreaEmptyIssue(Area area, List<Plane> planes, boolean isWithBorder){
        super(area, planes);

        mIsWithBorder = isWithBorder;
    }

    public boolean isWithBorder(){
        return mIsWithBorder;
    }
}
