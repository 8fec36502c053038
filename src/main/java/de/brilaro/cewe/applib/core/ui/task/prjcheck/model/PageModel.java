package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import androidx.annotation.NonNull;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.core.collections.Collections;

import java.util.List;
import java.util.Map;

/**
 * Models a numbered page of the project. Contains every issue detected on it.
 */
public class PageModel {

    private PageGroup mPageGroup;
    private List<IssueModel> mIssueModels;

    public PageModel(PageGroup pageGroup, List<IssueModel> issueModels) {
        this.mPageGroup = pageGroup;
        this.mIssueModels = issueModels;
    }

    public Plane getPlane() {
        return mPageGroup.getPlane();
    }

    public GroupId getGroupId() {
        return mPageGroup.getGroupId();
    }

    public PageGroupType getGroupPageType() {
        return mPageGroup.getGroupPageType();
    }

    public List<IssueModel> getIssueModels() {
        return mIssueModels;
    }

    /**
     * Flattens the page's issue models back into one list, in the model order.
     */
    public List<Issue> getIssues() {
        return Collections.flatMap(getIssueModels(), IssueModel::getIssues);
    }

    /**
     * A page is critical if any of its issue models is.
     */
    public boolean isCritical() {
        return Collections.any(mIssueModels, IssueModel::isCritical);
    }


    /**
     * Transform a collection of issues to a list of models per page.
     * Uses getPlanes() to get the relevant page for a issue.
     * Takes the detected media type and content  of a page to group the problems together.
     */
    @NonNull
    public static List<PageModel> listFromIssues(List<Issue> issues) {
        // An issue goes into every page group its planes give, so one issue may appear in several
        // pages; issues with no planes are left out.
        Map<PageGroup, List<Issue>> issueGroupListMap = Collections.groupByMultipleKeys(issues, PageGroup::listFromIssue);
        // Sorted by PageGroup, so pages come out in card, book page, type and group id order.
        Map<PageGroup, List<Issue>> asSortedMap = Collections.asSortedMap(issueGroupListMap);
        Map<PageGroup, List<IssueModel>> values = Collections.mapValues(asSortedMap, IssueModel::listFromIssuesOnPage);
        return Collections.map(values.entrySet(), stringListEntry -> new PageModel(stringListEntry.getKey(), stringListEntry.getValue()));
    }
}
