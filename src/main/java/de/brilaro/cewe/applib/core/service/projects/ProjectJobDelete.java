/*
 * Deletes a project given either a local or a remote id. It first drops any cart orders for that
 * id, then removes the project from the workspace or from the CMP session. An id containing "-" is
 * treated as local. A remote project that is already gone counts as success, while any other
 * lookup or delete error fails the job.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.core.json.JSONObject;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;

public class ProjectJobDelete extends ProjectJob {

    private final boolean mWaitForCancel;

    /**
     * With waitForCancel set, process pauses for one second first, which leaves a window in which
     * the job can be cancelled.
     */
    ProjectJobDelete(ServiceProjects parent, String remoteOrlocalProjectId, boolean waitForCancel) {
        super(parent, remoteOrlocalProjectId);
        mWaitForCancel = waitForCancel;
    }

    /**
     * Jobs restored from JSON never wait, because the flag is not serialized.
     */
    private ProjectJobDelete(ServiceProjects parent, String jobId, String projectId) {
        super(parent, jobId, projectId);
        mWaitForCancel = false;
    }

    static Optional<ProjectJobDelete> parse(ServiceProjects parent, JSONObject jsonObject) {
        if (jsonObject.optString("type", "").equals(QueueJobKind.DELETE.name())) {
            return Optional.some(new ProjectJobDelete(parent, jsonObject.getString("id"), jsonObject.getString("anyId")));
        }
        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException {

        if(mWaitForCancel){
            waitOrCancel(1000);
        }

        //be sure to cancel any pending buy orders
        boolean removed = false;
        for (Order o : getCart().getOrders()) {
            if (o.getContentId().equals(getProjectId())) {
                getCart().getOrders().remove(o);
                removed = true;
            }
        }

        // The cart is saved only when an order was actually removed. A failed save is logged, and
        // the deletion still goes ahead.
        if (removed) {
            try {
                getCart().commit();
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to save cart: ", e);
            }
        }

        // For example, an id like "a1b2-c3" goes to the workspace, where an error is only logged,
        // while "12345" is looked up in CMP.
        if (getProjectId().contains("-")) {
            getWorkspace().remove(getProjectId()).logErr();
        } else {
            //assume that it must be an remote one
            Result<CMPProject, DSErr> rproject = getCMP().getProject(getProjectId());
            // Delete errors always fail the job, but a lookup that finds no project falls through
            // without throwing.
            if (rproject.isOk()) {
                Result<None, DSErr> rdel = getCMP().delete(rproject.get());
                if (rdel.hasErr()) {
                    throw new ProcessingException("unable to delete project", rdel.getErr().asException());
                }
            } else if (!rproject.isErr(DSErr.DSErrType.ResourceNotFound)) {
                //a missing remote project is tolerated, any other error is not
                throw new ProcessingException("unable to aquire project", rproject.getErr().asException());
            }
        }
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.DELETE;
    }

    @Override
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", getKind().name());
        jsonObject.put("anyId", getProjectId());
        jsonObject.put("id", getJobId());
        return jsonObject;
    }
}
