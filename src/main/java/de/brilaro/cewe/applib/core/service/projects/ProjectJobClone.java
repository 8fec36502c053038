/*
 * Clones a workspace project into a new local copy. It gives the copy a possibly prefixed title
 * and a fresh last-modified time in one transaction, then removes the copy's stored link to a
 * remote project. If the title transaction fails, the copy is deleted again, so no half-renamed
 * copy is left in the workspace. The JSON form keeps the job id, the source project id and the
 * prefix, so the job can be rebuilt through parse.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Scrapers;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

public class ProjectJobClone extends ProjectJob {

    /**
     * Optional title prefix for the clone. If it contains %s, that is replaced with the project name of the cloned
     * project, otherwise the project name is appended.
     */
    private Optional<String> prefixForClonedProject = Optional.none();

    private ProjectJobClone(ServiceProjects parent, String jobId, String projectId, Optional<String> namePrefix) {
        super(parent, jobId, projectId);
        this.prefixForClonedProject = namePrefix;
    }

    ProjectJobClone(ServiceProjects parent, String projectId, Optional<String> prefixForNewProject) {
        super(parent, projectId);
        this.prefixForClonedProject = prefixForNewProject;
    }

    /**
     * Reads "id" as the job id, "localId" as the source project and "clonePrefix" as the optional
     * prefix.
     */
    static Optional<ProjectJobClone> parse(ServiceProjects parent, JSONObject jsonObject) {
        if (jsonObject.optString("type", "").equals(QueueJobKind.CLONE.name())) {
            String prefixForClonedProject = jsonObject.optString("clonePrefix");
            return Optional.some(new ProjectJobClone(parent, jsonObject.getString("id"), jsonObject.getString("localId"), prefixForClonedProject != null ? Optional.some(prefixForClonedProject) : Optional.none()));
        }

        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException {
        waitOrCancel();
        // A brief wait lets a cancellation made right after queueing take effect before anything
        // is copied.
        var remote = getWorkspace().createCopy(getProjectId());
        if (remote.hasErr()) {
            throw new ProcessingException(remote.getErr().asException());
        }

        // With prefix "Copy of %s" and the display name "Album", the title is "Copy of Album".
        // With prefix "Copy " it is "Copy Album", and with no prefix it stays "Album".
        String newTitle = prefixForClonedProject.isPresent() ?
                (prefixForClonedProject.get().contains("%s") ? prefixForClonedProject.get().replace("%s", remote.get().getDisplayName()) : prefixForClonedProject.get() + remote.get().getDisplayName())
                : remote.get().getDisplayName();

        // The name and the last-mod time are written together, and any exception inside is turned
        // into a DSErr so that the transaction reports an error instead of throwing.
        Result<None, DSErr> res = DS.executeTransaction(remote.get().getData(), DataSource.IsolationLevel.Default, text -> {
            try {
                Scrapers.writeProjectName(text, newTitle).assertOk();
                Scrapers.writeProjectLastMod(text, System.currentTimeMillis()).assertOk();
                return Result.none();
            } catch (Throwable t) {
                return Result.err(DSErr.auto(t));
            }
        });
        // The copy is removed before the error is raised, so a failed clone leaves no extra
        // project behind.
        if (res.hasErr()) {
            getWorkspace().remove(remote.get().getId());
            throw new ProcessingException(res.getErr().asException());
        }

        //drop the copied link to the remote project, a missing link is fine
        Result<None, DSErr> rdel = DS.delete(remote.get().getData(), Path.create("meta", "remoteProjectId.json"));
        // Only errors other than ResourceNotFound are logged, and none of them makes the clone
        // fail.
        if (!rdel.isErr(DSErr.DSErrType.ResourceNotFound)) {
            rdel.logErr();
        }
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.CLONE;
    }

    /**
     * Uses the same keys that parse reads, so a saved clone job can be restored with its prefix.
     */
    @Override
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", getKind().name());
        jsonObject.put("localId", getProjectId());
        jsonObject.put("id", getJobId());
        jsonObject.put("clonePrefix", prefixForClonedProject.isPresent() ? prefixForClonedProject.get() : null);
        return jsonObject;
    }
}
