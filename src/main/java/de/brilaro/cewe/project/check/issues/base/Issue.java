/*
 * Root contract for all issues: each one reports a group id, which may be null.
 */
package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.GroupId;

public interface Issue {

    GroupId getGroupId();
}
