/*
 * Holds a fixed description of one build: identifiers, version, the host and time it was built on,
 * source location and the Target it was made for. The constructor sets every field once, and
 * afterwards they are only read. toString joins them into one line for logs.
 */
package de.brilaro.core.app;

import java.util.Date;

/**
 * Describes the build of the running application.
 */
public class Build {

    /**
     * Which kind of build produced the running code, as reported by getTarget.
     */
    public enum Target {
        /** built and run from a development environment */
        IDE,
        RELEASE
    }

    private final String mApplicationId;
    private final String mVersionCode;
    private final String mHost;
    private final Date mDate;
    private final String mRepositoryId;
    private final String mBranch;
    private final String mRevision;
    private final Target mTarget;
    private final String mVersionName;

    public Build(String applicationId, String versionCode, String host, Date date, String repositoryId, String branch,
                 String revision, Target target, String versionName) {
        mApplicationId = applicationId;
        mVersionCode = versionCode;
        mHost = host;
        mDate = date;
        mRepositoryId = repositoryId;
        mBranch = branch;
        mRevision = revision;
        mTarget = target;
        mVersionName = versionName;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    public String getHost() {
        return mHost;
    }

    public Date getDate() {
        return mDate;
    }

    public String getRepositoryId() {
        return mRepositoryId;
    }

    public String getBranch() {
        return mBranch;
    }

    public String getRevision() {
        return mRevision;
    }

    public Target getTarget() {
        return mTarget;
    }

    public String getVersionName() {
        return mVersionName;
    }

    @Override
    public String toString() {
        // Example: id app, name 1.2, code 12, target RELEASE, host ci, repository r, branch main
        // and revision abc give "app 1.2 (12) RELEASE built on ci at <date> from r/main@abc". Null
        // fields appear as the text null.
        return mApplicationId + " " + mVersionName + " (" + mVersionCode + ") " + mTarget + " built on " + mHost
                + " at " + mDate + " from " + mRepositoryId + "/" + mBranch + "@" + mRevision;
    }
}
