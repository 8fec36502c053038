/*
 * Pairs a project ID with a lock ID. PhotosUploadEndpoint sends the lock ID as a lockId header on
 * post and put, and post also puts the project ID into the JSON body.
 */
package de.brilaro.cewe.cmp2.photos.upload;

import javax.annotation.Nonnull;

public class CMPProjectUploadInfo {

    @Nonnull
    private String projectId;
    @Nonnull
    private String lockId;

    public CMPProjectUploadInfo(@Nonnull String projectId, @Nonnull String lockId) {
        this.projectId = projectId;
        this.lockId = lockId;
    }

    @Nonnull
    public String getProjectId() {
        return projectId;
    }

    @Nonnull
    public String getLockId() {
        return lockId;
    }
}
