/*
 * Builds the key under which the issues of one page are grouped. Each issue is reduced to three
 * values: its IssueType, whether it is an empty image area, and whether it has a file-not-found
 * access error. IssueModel.listFromIssuesOnPage groups issues by this key and orders the groups
 * with compareTo. For that reason equals, hashCode and compareTo all use exactly these three
 * fields and agree on which groups are the same.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import androidx.annotation.NonNull;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.lang.Objects;

public class IssueGroup implements Comparable<IssueGroup> {


    private IssueType mIssueType;
    private boolean mIsEmptyImage;
    private boolean mHasFileNotFoundError;

    public IssueGroup(Issue issue) {
        mIssueType = IssueType.of(issue);
        mIsEmptyImage = UtilIssue.isIssueEmptyAreaImage(issue);
        mHasFileNotFoundError = UtilIssue.isIssueFileNotFoundError(issue);
    }

    @Override
    public int compareTo(@NonNull IssueGroup issueGroup) {
        int issueTypes = mIssueType.compareTo(issueGroup.mIssueType);
        if (issueTypes != 0) {
            return issueTypes;
        }

        // Negating both flags puts empty-image groups first: for true versus false this becomes
        // Boolean.compare(false, true), which is -1.
        int emptyImage = Boolean.compare(!mIsEmptyImage, !(issueGroup.mIsEmptyImage));
        if (emptyImage != 0) {
            return emptyImage;
        }

        // Groups without a file-not-found error sort before groups with one.
        return Boolean.compare(mHasFileNotFoundError, issueGroup.mHasFileNotFoundError);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mIssueType == null) ? 0 : mIssueType.hashCode());
        result = prime * result + (mIsEmptyImage ? 1 : 0);
        result = prime * result + (mHasFileNotFoundError ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        IssueGroup issueGroup = (IssueGroup) obj;
        return (!Objects.equals(mIssueType, issueGroup.mIssueType) ||
                mIsEmptyImage != issueGroup.mIsEmptyImage ||
                mHasFileNotFoundError != issueGroup.mHasFileNotFoundError) ?
                false : true;
    }
}
