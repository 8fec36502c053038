/*
 * Project-wide issue that is tied to no group, so getGroupId always returns null.
 */
package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.GroupId;

public class ProjectEmptyIssue implements Issue {
    @Override
    public GroupId getGroupId() {
        return null;
    }
}
