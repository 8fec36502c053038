/*
 * Runs a queued job that writes a new name into a local project. process loads the project's data
 * source by the job's project id and writes the name inside a transaction at default isolation. A
 * failure to load or to write becomes a ProcessingException with its own message. toJson stores
 * type, localId, name and id, the same keys parse reads back.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Scrapers;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;

public class ProjectJobRename extends ProjectJob {

    /**
     * Held as given and passed unchanged to the name writer.
     */
    private final String mNewName;

    ProjectJobRename(ServiceProjects context, String projectId, String newName) {
        super(context, projectId);
        mNewName = newName;
    }

    private ProjectJobRename(ServiceProjects context, String jobId, String projectId, String newName) {
        super(context, jobId, projectId);
        mNewName = newName;
    }


    /**
     * Returns none for any other type, including a missing one, which reads as an empty string.
     */
    static Optional<ProjectJobRename> parse(ServiceProjects mServiceLocalApp, JSONObject queueJob) {
        if (queueJob.optString("type", "").equals(QueueJobKind.RENAME.name())) {
            return Optional.some(new ProjectJobRename(mServiceLocalApp, queueJob.getString("id"), queueJob.getString("localId"), queueJob.getString("name")));
        }
        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException {
        waitOrCancel();
        Result<DataSource, DSErr> lds = getWorkspace().loadProjectDataSource(getProjectId());
        if (lds.hasErr()) {
            throw new ProcessingException("failed to load project's datasource", lds.getErr().asException());
        }


        // The lambda returns the writer's result, so a write error becomes the transaction's
        // result and is checked below.
        Result<None, DSErr> writeResult = DS.executeTransaction(lds.get(), DataSource.IsolationLevel.Default, tx -> {
            return Scrapers.writeProjectName(tx, mNewName);
        });
        if (writeResult.hasErr()) {
            throw new ProcessingException("failed to update project's name", writeResult.getErr().asException());
        }


    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.RENAME;
    }

    @Override
    JSONObject toJson() {
        JSONObject job = new JSONObject();
        job.put("type", getKind().name());
        job.put("localId", getProjectId());
        job.put("name", mNewName);
        job.put("id", getJobId());
        return job;
    }
}
