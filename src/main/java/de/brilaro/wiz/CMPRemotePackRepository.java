/*
 * Exposes one remote CMP project as a RemotePackRepository by forwarding every operation to a
 * DefaultRemotePackRepository built over a CMPRemoteRepositoryAdapter for the same session,
 * project and order data. Instances come only from the two factories: open looks up an existing
 * project by ID, and createNew creates a new one. Both return the session's DSErr unchanged when
 * the lookup or creation fails, and no repository is built in that case. Locking, pack transfer,
 * meta data and commit lists all run through the delegate, so their effects on the remote project
 * come from the adapter.
 */
package de.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.remote.DefaultRemotePackRepository;
import com.brilaro.wiz.remote.RemotePackRepository;
import com.brilaro.wiz.remote.WizPackContext;
import com.brilaro.wiz.remote.WizPackFile;

import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;

import java.util.List;

import javax.annotation.Nullable;

import std.Result;
import std.datasource.DSErr;

/**
 * A RemotePackRepository which acts on a single CMP remote project with the CMPRemoteRepositoryAdapter.
 * The CMP project becomes locked with a {@link ISession#forceLock(CMPProject)}.
 */
public class CMPRemotePackRepository implements RemotePackRepository {

    /**
     * Never reassigned here; the adapter's lock and unlock replace only the adapter's own project
     * reference.
     */
    private CMPProject project;
    private final ISession session;
    private final RemotePackRepository delegate; // runs the actual algorithm on the adapter

    /**
     * Handed on to the adapter, which passes its orderId with each upload or replace.
     */
    private CMPNewProject.OpsOrderData opsOrderData;

    private CMPRemotePackRepository(ISession session, CMPProject project, CMPNewProject.OpsOrderData data) {
        this.project = project;
        this.session = session;
        this.opsOrderData = data;
        // Adapter and delegate are built once per instance and share the session, project and
        // order data given here.
        this.delegate = DefaultRemotePackRepository.createWithPathResources(new
                CMPRemoteRepositoryAdapter(session, project, data));
    }

    /**
     * Nothing is locked here; the caller must still call lock before working on the project.
     */
    public static Result<CMPRemotePackRepository, DSErr> open(ISession session, String projectID, CMPNewProject.OpsOrderData data) {
        Result<CMPProject, DSErr> r = session.getProject(projectID);
        return r.ifOk(p -> Result.ok(new CMPRemotePackRepository(session, p, data)));

    }

    /**
     * All project settings are forwarded unchanged to session.createProject, and the same order
     * data is kept for later uploads.
     */
    public static Result<CMPRemotePackRepository, DSErr> createNew(ISession session, String title, long w, long h,
                                                                   long l, String videoCodecID, String audioCodecID, String mimeCoded,
                                                                   CMPNewProject.OpsOrderData data) {
        Result<CMPProject, DSErr> r = session.createProject(title, w, h, l, videoCodecID, audioCodecID, mimeCoded,
                data);
        return r.ifOk(p -> Result.ok(new CMPRemotePackRepository(session, p, data)));

    }

    /**
     * Returns the project as fetched or created, not the one the adapter holds after locking.
     */
    public CMPProject getProject() {
        return project;
    }

    @Override
    public void lock(boolean skip) throws LockException {
        // The skip flag is forwarded unchanged to the delegate.
        delegate.lock(skip);
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta pullPacks(WizPackContext ctx) throws PullException {
        return delegate.pullPacks(ctx);
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta pushPacks(WizPackContext ctx) throws PushException {
        return delegate.pushPacks(ctx);
    }

    @Override
    public void setWizMeta(WizPackContext ctx, NodeWizMeta.WizMeta packManifest) throws PushException {
        delegate.setWizMeta(ctx, packManifest);
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta getWizMeta(WizPackContext ctx) throws PullException {
        return delegate.getWizMeta(ctx);
    }

    @Override
    public void setCommits(WizPackContext ctx, String branch, List<NodeCommit> commits) throws PushException {
        delegate.setCommits(ctx, branch, commits);
    }

    @Override
    public List<NodeCommit> getCommits(WizPackContext ctx, String branch) throws PullException {
        return delegate.getCommits(ctx, branch);
    }

    @Override
    public List<WizPackFile> getPacks() throws PullException {
        return delegate.getPacks();
    }

    @Override
    public void unlock() throws LockException {
        // Releases through the delegate, which ends in the adapter's deleteLock call.
        delegate.unlock();
    }

}
