/*
 * Default GroupIssue that holds the group given at construction; getGroupId reads the id from that
 * group on each call.
 */
package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

public class GroupIssueBase implements GroupIssue{

    protected Group mGroup;

    public GroupIssueBase(Group group){
        mGroup = group;
    }

    @Override
    public GroupId getGroupId() {
        return mGroup.getId();
    }

    @Override
    public Group getGroup() {
        return mGroup;
    }
}
