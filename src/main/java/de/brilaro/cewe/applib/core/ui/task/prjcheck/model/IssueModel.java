/*
 * Wraps the issues of one page that share an IssueGroup key and answers display questions about
 * them. listFromIssuesOnPage groups a page's issues by IssueGroup, sorts the groups and builds one
 * model per group. It then sets two flags on each model that depend on which other groups exist on
 * the same page. The type, empty-image and file-not-found answers read only the first issue,
 * because every issue in a model shares those key values. Criticality and border are not part of
 * the key, so those checks scan all issues.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import androidx.annotation.NonNull;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.collections.Collections;

import java.util.List;
import java.util.Map;

/**
 * Models an detected problem.
 */
public class IssueModel {

    private boolean mIsOnEmptyPage = false;
    private boolean mHasEmptyAreaWithBorder = false;

    private List<Issue> mIssues;

    public IssueModel(List<Issue> mIssues) {
        this.mIssues = mIssues;
    }

    /**
     * Requires a non-empty list; get(0) throws IndexOutOfBoundsException otherwise.
     */
    public IssueType getIssueType() {
        return IssueType.of(mIssues.get(0));
    }

    public boolean isCritical() {
        return Collections.any(mIssues, UtilIssue::isCriticalIssue);
    }

    public boolean hasBorder() {
        return Collections.any(mIssues, UtilIssue::isIssueWithBorder);
    }

    public boolean isEmptyImage() {
        return UtilIssue.isIssueEmptyAreaImage(mIssues.get(0));
    }

    public boolean hasFileNotFoundError() {
        return UtilIssue.isIssueFileNotFoundError(mIssues.get(0));
    }

    public List<Issue> getIssues() {
        return mIssues;
    }

    public boolean isOnEmptyPage() {
        return mIsOnEmptyPage;
    }

    public void setOnEmptyPage(boolean isOnEmptyPage) {
        this.mIsOnEmptyPage = isOnEmptyPage;
    }

    public boolean hasEmptyAreaWithBorder() {
        return mHasEmptyAreaWithBorder;
    }

    public void setHasEmptyAreaWithBorder(boolean hasEmptyAreaWithBorder) {
        this.mHasEmptyAreaWithBorder = hasEmptyAreaWithBorder;
    }


    /**
     * Flags only ever go from false to true here. If the page has a page-empty model, every
     * area-empty model is marked as lying on an empty page. If any area-empty model has a bordered
     * area, every page-empty model is marked as having one.
     */
    private static void setPageSpecificAttributes(List<IssueModel> issueModels) {
        if (Collections.any(issueModels, issueModel -> issueModel.getIssueType() == IssueType.PAGE_EMPTY_ISSUE)) {
            for (IssueModel issueModel : issueModels) {
                if (issueModel.getIssueType() == IssueType.AREA_EMPTY_ISSUE) {
                    issueModel.setOnEmptyPage(true);
                }
            }
        }

        if (Collections.any(issueModels, issueModel -> (issueModel.getIssueType() == IssueType.AREA_EMPTY_ISSUE && issueModel.hasBorder()))) {
            for (IssueModel issueModel : issueModels) {
                if (issueModel.getIssueType() == IssueType.PAGE_EMPTY_ISSUE) {
                    issueModel.setHasEmptyAreaWithBorder(true);
                }
            }
        }
    }


    /**
     * Transform a collection of issues to a list of models.
     * Groups the issues of a page per type and if they contains empty image.
     */
    @NonNull
    public static List<IssueModel> listFromIssuesOnPage(List<Issue> mIssues) {
        // Example: one page-empty issue and two empty image areas give the keys (PAGE_EMPTY_ISSUE,
        // false, false) and (AREA_EMPTY_ISSUE, true, false); the area model then gets onEmptyPage
        // set to true.
        Map<IssueGroup, List<Issue>> issueGroupListMap = Collections.groupBy(mIssues, IssueGroup::new);
        Map<IssueGroup, List<Issue>> issueSortedMap = Collections.asSortedMap(issueGroupListMap);
        Map<IssueGroup, IssueModel> issuePerFileMap = Collections.mapValues(issueSortedMap, IssueModel::new);
        List<IssueModel> iis = Collections.asList(issuePerFileMap.values());
        setPageSpecificAttributes(iis);
        return iis;
    }

}
