/*
 * Answers questions about single check issues by testing their concrete class and reading the
 * relevant fields. getPlanes decides which pages an issue is listed on. The empty-image and
 * file-not-found tests feed the IssueGroup key. isCriticalIssue and isIssueWithBorder feed the
 * any-of checks in IssueModel.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.project.check.UtilAccess;
import de.brilaro.cewe.project.check.issues.AreaBrokenIssue;
import de.brilaro.cewe.project.check.issues.AreaEmptyIssue;
import de.brilaro.cewe.project.check.issues.ImageTooLargeIssue;
import de.brilaro.cewe.project.check.issues.PageEmptyIssue;
import de.brilaro.cewe.project.check.issues.ProjectEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.AccessIssue;
import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.core.collections.Arrays;

import java.util.ArrayList;
import java.util.List;

public class UtilIssue {

    /**
     * An area issue may lie on several planes and so appear on several pages, and a page-empty
     * issue has exactly one. Every other issue, for example a project-empty issue, gets an empty
     * list.
     */
    public static List<Plane> getPlanes(Issue issue) {
        if (issue instanceof AreaIssue) {
            return ((AreaIssue) issue).getPlanes();
        } else if (issue instanceof PageEmptyIssue) {
            return Arrays.toList(new Plane[]{((PageEmptyIssue) issue).getPlane()});
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Checks if the issue is an empty area that has a border.
     */
    public static boolean isIssueWithBorder(Issue issue) {
        if (issue instanceof AreaEmptyIssue) {
            return ((AreaEmptyIssue) issue).isWithBorder();
        }
        return false;
    }

    public static boolean isIssueEmptyAreaImage(Issue issue) {
        if (issue instanceof AreaEmptyIssue) {
            return UtilArea.isImage(((AreaEmptyIssue) issue).getArea());
        }
        return false;
    }

    public static boolean isIssueFileNotFoundError(Issue issue) {
        // The && short-circuits, so the cast only runs on an AccessIssue.
        return issue instanceof AccessIssue && UtilAccess.isFileNotFoundError(((AccessIssue) issue).getAccessError());
    }

    public static boolean isIssueAccessDeniedError(Issue issue) {
        return issue instanceof AccessIssue && UtilAccess.isAccessDeniedError(((AccessIssue) issue).getAccessError());
    }

    /**
     * Checks if the project is detected as empty.
     */
    public static boolean isIssueEmptyProject(Issue issue) {
        return issue instanceof ProjectEmptyIssue;
    }

    /**
     * Gives information is a problem from these 4 types: AreaBrokenIssue, ImageTooLargeIssue, AccessIssue, ProjectEmptyIssue
     * Else checks if it is a page empty issue and if it is critical.
     */
    public static boolean isCriticalIssue(Issue issue) {
        boolean isAreaBrokenIssue = issue instanceof AreaBrokenIssue;
        boolean isImageTooLargeIssue = issue instanceof ImageTooLargeIssue;
        boolean isAccessIssue = issue instanceof AccessIssue;
        boolean isProjectEmpty = issue instanceof ProjectEmptyIssue;

        // Example: an ImageTooLargeIssue is critical right away, while an AreaEmptyIssue or
        // ImageLowResolutionIssue is never critical. A PageEmptyIssue is checked further only when
        // none of the four types matched.
        boolean isUncriticalAreaEmptyIssue = (isAreaBrokenIssue || isImageTooLargeIssue || isAccessIssue || isProjectEmpty);

        if (!isUncriticalAreaEmptyIssue && issue instanceof PageEmptyIssue) {
            isUncriticalAreaEmptyIssue = isPageEmptyCritical((PageEmptyIssue) issue);
        }
        return isUncriticalAreaEmptyIssue;
    }

    /**
     * A page empty issue is critical only when its page belongs to a creative print document.
     */
    private static boolean isPageEmptyCritical(PageEmptyIssue pageEmptyIssue) {
        if (pageEmptyIssue.getGroup() != null && pageEmptyIssue.getGroup().getParentDocument() != null) {
            // Matches by the suffix of the simple class name, so any document class whose simple
            // name ends with this text counts. A missing group or parent document gives false.
            return pageEmptyIssue.getGroup().getParentDocument().getClass().getSimpleName().endsWith("ProjectDocumentCreativePrint");
        } else {
            return false;
        }
    }
}
