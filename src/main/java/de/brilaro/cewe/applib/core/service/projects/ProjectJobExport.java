/*
 * Exports a local workspace project to a destination file, passing on the job's progress context
 * so that the export can report progress and see cancellation. When asked, it leaves out external
 * sources by handing the online source list to the exporter. toJson stores the destination as an
 * absolute path, so a restored job writes to the same file.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.applib.core.sources.Common;
import de.brilaro.core.json.JSONObject;

import java.io.File;

import std.Optional;

public class ProjectJobExport extends ProjectJob {
    private final File mDst;
    private final boolean mLeaveOutExternalSources;

    ProjectJobExport(ServiceProjects parent, String localProjectId, File dst, boolean leaveOutExternalSources) {
        super(parent, localProjectId);
        mDst = dst;
        mLeaveOutExternalSources = leaveOutExternalSources;
    }


    private ProjectJobExport(ServiceProjects parent, String jobId, String localProjectId, File dst, boolean leaveOutExternalSources) {
        super(parent, jobId, localProjectId);
        mDst = dst;
        mLeaveOutExternalSources = leaveOutExternalSources;
    }

    /**
     * "noExt" defaults to false, so JSON without that key yields an export that keeps external
     * sources.
     */
    static Optional<ProjectJobExport> parse(ServiceProjects parent, JSONObject jsonObject) {
        if (jsonObject.optString("type", "").equals(QueueJobKind.EXPORT.name())) {
            return Optional.some(new ProjectJobExport(parent, jsonObject.getString("id"), jsonObject.getString("localId"), new File(jsonObject.getString("dstFile")), jsonObject.optBoolean("noExt", false)));
        }
        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException {
        waitOrCancel();
        // Null is passed when nothing should be left out; otherwise the online sources from Common
        // are passed for exclusion.
        getWorkspace().exportProject(getProjectId(), mDst, getProgressContext(), mLeaveOutExternalSources ? Common.getOnlineSources() : null);
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.EXPORT;
    }

    public boolean isLeavingOutExternalSources() {
        return mLeaveOutExternalSources;
    }

    /**
     * Keys match parse: "localId", "dstFile", "id" and "noExt".
     */
    @Override
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", getKind().name());
        jsonObject.put("localId", getProjectId());
        jsonObject.put("dstFile", mDst.getAbsolutePath());
        jsonObject.put("id", getJobId());
        jsonObject.put("noExt", mLeaveOutExternalSources);
        return jsonObject;
    }
}
