/*
 * Runs a queued job that rolls a local project back to a stored snapshot. process opens the
 * project's data source and, inside a transaction at default isolation, looks up the
 * DSTransactionReverseCommit abstraction. It then chains reverseCommit to that snapshot onto the
 * lookup result with ifOk. Errors from loading or restoring fail the job as a ProcessingException.
 * toJson writes the snapshot's fields, and parse rebuilds the snapshot from them.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSTransactionReverseCommit;

public class ProjectJobRestore extends ProjectJob {

    /**
     * The snapshot to roll back to; its id, name, message and timestamp are persisted by toJson.
     */
    private final Snapshot mSnapshot;

    ProjectJobRestore(ServiceProjects context, String projectId, Snapshot snapshot) {
        super(context, projectId);
        mSnapshot = snapshot;
    }

    private ProjectJobRestore(ServiceProjects context, String jobId, String projectId, Snapshot snapshot) {
        super(context, jobId, projectId);
        mSnapshot = snapshot;
    }


    static Optional<ProjectJobRestore> parse(ServiceProjects mServiceLocalApp, JSONObject queueJob) {
        if (queueJob.optString("type", "").equals(QueueJobKind.RESTORE.name())) {

            // The snapshot is always rebuilt with SnapshotKind.Tag; the "snapshotKind" value
            // toJson writes is not read here.
            Snapshot snapshot = Snapshot.create(queueJob.getString("snapshotId"), queueJob.getString("snapshotName"), queueJob.getString("snapshotMSG"), queueJob.getLong("snapshotTS"), Snapshot.SnapshotKind.Tag);
            return Optional.some(new ProjectJobRestore(mServiceLocalApp, queueJob.getString("id"), queueJob.getString("localId"), snapshot));
        }
        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException {
        waitOrCancel();
        Result<DataSource, DSErr> lds = getWorkspace().loadProjectDataSource(getProjectId());
        if (lds.hasErr()) {
            throw new ProcessingException(lds.getErr().asException());
        }

        Result<None, DSErr> restoreStatus = DS.executeTransaction(lds.get(), DataSource.IsolationLevel.Default, tx -> {
            // Getting the reverse-commit abstraction and the reverse commit both yield results,
            // and the combined result is what the transaction returns and is checked below.
            return tx.getAbstraction(DSTransactionReverseCommit.class).ifOk(rc -> rc.reverseCommit(mSnapshot));
        });
        if (restoreStatus.hasErr()) {
            throw new ProcessingException("failed to restore snapshot", restoreStatus.getErr().asException());
        }

    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.RESTORE;
    }

    @Override
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("type", getKind().name());
        json.put("localId", getProjectId());
        // The kind is written alongside the fields parse reads, which are id, message, name and
        // timestamp.
        json.put("snapshotKind", mSnapshot.getKind());
        json.put("snapshotId", mSnapshot.getId());
        json.put("snapshotMSG", mSnapshot.getMessage());
        json.put("snapshotName", mSnapshot.getName());
        json.put("snapshotTS", mSnapshot.getTimestamp());
        json.put("id", getJobId());
        return json;
    }


}
