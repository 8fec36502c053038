/*
 * Contract for issues bound to one group, exposing the group and its id.
 */
package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

public interface GroupIssue extends Issue{
    Group getGroup();
    GroupId getGroupId();
}
