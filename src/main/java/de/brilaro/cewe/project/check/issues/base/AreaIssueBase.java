/*
 * Default AreaIssue that keeps the area and plane list as given. Its id, group and group id are
 * derived from the area on each call rather than cached.
 */
package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

public class AreaIssueBase implements AreaIssue {

    private Area mArea;
    private List<Plane> mPlanes;

    public AreaIssueBase(Area area, List<Plane> planes){
        mArea = area;
        mPlanes = planes;
    }

    @Override
    public String getAreaId() {
        // Delegates to the area, so a null area makes every getter except getPlanes throw
        // NullPointerException.
        return mArea.getId();
    }

    @Override
    public Area getArea() {
        return mArea;
    }

    @Override
    public GroupId getGroupId() {
        // Goes through getParentGroup on each call, so the result reflects the area's parent at
        // call time; if that parent is null, this call throws NullPointerException.
        return mArea.getParentGroup().getId();
    }

    @Override
    public Group getGroup() {
        return mArea.getParentGroup();
    }

    @Override
    public List<Plane> getPlanes(){
        return mPlanes;
    }
}
