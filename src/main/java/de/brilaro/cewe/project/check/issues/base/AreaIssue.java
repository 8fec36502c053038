/*
 * Contract for issues bound to one area: the area, its id, its containing group, a plane list and
 * the group id.
 */
package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

public interface AreaIssue extends Issue {

    Area getArea();

    String getAreaId();

    Group getGroup();

    List<Plane> getPlanes();

    GroupId getGroupId();
}
