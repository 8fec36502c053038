/*
 * Maps each concrete issue class to one enum constant so that issues can be grouped and ordered by
 * kind. IssueGroup.compareTo orders groups by these constants. Their declaration order is
 * therefore the order of issue groups within a page, and moving a constant changes that order.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import de.brilaro.cewe.project.check.issues.AreaBrokenIssue;
import de.brilaro.cewe.project.check.issues.AreaEmptyIssue;
import de.brilaro.cewe.project.check.issues.ImageAccessIssue;
import de.brilaro.cewe.project.check.issues.ImageLowResolutionIssue;
import de.brilaro.cewe.project.check.issues.ImageMatrixIssue;
import de.brilaro.cewe.project.check.issues.ImageTooLargeIssue;
import de.brilaro.cewe.project.check.issues.PageEmptyIssue;
import de.brilaro.cewe.project.check.issues.ProjectEmptyIssue;
import de.brilaro.cewe.project.check.issues.VideoAccessIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.collections.ClassMapped;

public enum IssueType {

    PROJECT_EMPTY_ISSUE,
    AREA_BROKEN_ISSUE,
    IMAGE_TOO_LARGE_ISSUE,
    IMAGE_ACCESS_ISSUE,
    VIDEO_ACCESS_ISSUE,
    PAGE_EMPTY_ISSUE,
    AREA_EMPTY_ISSUE,
    IMAGE_LOW_RESOLUTION_ISSUE,
    IMAGE_MATRIX_ISSUE;


    /**
     * Each bind pairs an issue class with its constant. A new issue class needs both a constant
     * and a binding here, or of() has no binding for it.
     */
    public static ClassMapped<IssueType> classToIssueType =
            ClassMapped.bind(ProjectEmptyIssue.class, PROJECT_EMPTY_ISSUE)
                    .thenBind(AreaBrokenIssue.class, AREA_BROKEN_ISSUE)
                    .thenBind(ImageTooLargeIssue.class, IMAGE_TOO_LARGE_ISSUE)
                    .thenBind(ImageAccessIssue.class, IMAGE_ACCESS_ISSUE)
                    .thenBind(VideoAccessIssue.class, VIDEO_ACCESS_ISSUE)
                    .thenBind(PageEmptyIssue.class, PAGE_EMPTY_ISSUE)
                    .thenBind(AreaEmptyIssue.class, AREA_EMPTY_ISSUE)
                    .thenBind(ImageLowResolutionIssue.class, IMAGE_LOW_RESOLUTION_ISSUE)
                    .thenBind(ImageMatrixIssue.class, IMAGE_MATRIX_ISSUE);

    /**
     * Called once per issue when an IssueGroup is built and on each IssueModel.getIssueType call.
     */
    public static IssueType of(Issue issue) {
        return classToIssueType.matchFirst(issue);
    }
}
