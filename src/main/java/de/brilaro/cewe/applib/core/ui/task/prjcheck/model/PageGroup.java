/*
 * Builds the per-page key under which PageModel groups issues: a plane plus a group id, with a
 * PageGroupType derived from both once in the constructor. listFromIssue turns one issue into one
 * key per plane it touches, so an issue spanning two planes gives two keys. equals and hashCode
 * use only the group id and plane, since the type follows from them. compareTo orders by card
 * number when both are cards, then by group id when both are book double pages, then by type, then
 * by group id.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import androidx.annotation.NonNull;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.Objects;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Models grouped issues per page.
 */
public class PageGroup implements Comparable<PageGroup> {

    private Plane mPlane;
    private GroupId mGroupId;
    private PageGroupType mPageGroupType;


    public PageGroup(Plane plane, GroupId mGroupId) {
        mPlane = plane;
        this.mGroupId = mGroupId;
        // The type is computed from this single plane. A double page on a left or right cut plane
        // therefore becomes BOOK_DOUBLE_PAGE_LEFT or BOOK_DOUBLE_PAGE_RIGHT.
        this.mPageGroupType = PageGroupType.of(mGroupId, mPlane);

    }

    public Plane getPlane() {
        return mPlane;
    }

    public GroupId getGroupId() {
        return mGroupId;
    }

    public PageGroupType getGroupPageType() {
        return mPageGroupType;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PageGroup that = (PageGroup) obj;
        return (!Objects.equals(mGroupId, that.mGroupId) ||
                !Objects.equals(mPlane, that.mPlane)) ?
                false : true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mGroupId == null) ? 0 : mGroupId.hashCode());
        result = prime * result + ((mPlane == null) ? 0 : mPlane.hashCode());
        return result;
    }

    @Override
    public int compareTo(@NonNull PageGroup pageGroup) {
        int cardNumerTo = compareCardNumberTo(pageGroup);
        if (cardNumerTo != 0) {
            return cardNumerTo;
        }

        int bookPageNumberTo = compareBookPageNumberTo(pageGroup);
        if (bookPageNumberTo != 0) {
            return bookPageNumberTo;
        }

        int pageTypes = mPageGroupType.compareTo(pageGroup.mPageGroupType);
        if (pageTypes != 0) {
            return pageTypes;
        }

        int groupsNull = Boolean.compare(mGroupId == null, pageGroup.mGroupId == null);
        // A null group id sorts after a non-null one, since Boolean.compare(true, false) is 1; two
        // null ids compare as equal here.
        if (groupsNull != 0 || mGroupId == null) {
            return groupsNull;
        }

        // Reached only when both group ids are non-null.
        return mGroupId.compareTo(pageGroup.mGroupId);
    }

    /**
     * If both pages are cards it compares them by card number.
     */
    protected int compareCardNumberTo(@NonNull PageGroup pageGroup) {
        // Card types are only produced for a non-null group id, so getLogicalPageNumber is never
        // called on null. Four logical pages make one card: pages 0 to 3 give card 1, and pages 4
        // to 7 give card 2.
        if (mPageGroupType.isCard() && pageGroup.mPageGroupType.isCard()) {
            return Integer.compare(mGroupId.getLogicalPageNumber() / 4 + 1, pageGroup.mGroupId.getLogicalPageNumber() / 4 + 1);
        }
        return 0;
    }

    /**
     * If both pages are book double pages it compares them by group id.
     */
    protected int compareBookPageNumberTo(@NonNull PageGroup pageGroup) {
        if (mPageGroupType.isAnyBookDoublePage() && pageGroup.mPageGroupType.isAnyBookDoublePage()) {
            return mGroupId.compareTo(pageGroup.mGroupId);
        }
        return 0;
    }

    @NotNull
    public static List<PageGroup> listFromIssue(Issue issue) {
        // An issue with no planes, such as a project-empty issue, yields an empty list and so no
        // key.
        return Collections.map(UtilIssue.getPlanes(issue), plane -> new PageGroup(plane, issue.getGroupId()));
    }
}
