package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A remote pack repository is able to transfer pack files and the remote head.
 */
public interface RemotePackRepository extends Lockable {

    /**
     * Acquires an exclusive lock on this remote pack.
     *
     * @throws com.brilaro.wiz.exception.LockException
     */
    @Override
    void lock(boolean lock) throws LockException;

    /**
     * Lists the packs held by the remote side, without transferring them; the result can be diffed
     * against the local pack list.
     */
    List<WizPackFile> getPacks() throws PullException;

    /**
     * Transfers all non-local already existing packs from the remote repository. The meta information returned
     * represents the state of the head. May be null, indicating, that the remote side is empty.
     *
     * @param local the local pack context to read and write
     */
    @Nullable
    NodeWizMeta.WizMeta pullPacks(WizPackContext local) throws PullException;

    /**
     * Does the opposite of {@linkplain #pullPacks(com.brilaro.wiz.remote.WizPackContext)}.
     */
    @Nullable
    NodeWizMeta.WizMeta pushPacks(WizPackContext local) throws PushException;

    /**
     * Reads only the remote head meta, without moving packs; null means the remote side holds no
     * meta yet.
     */
    @Nullable
    NodeWizMeta.WizMeta getWizMeta(WizPackContext local) throws PullException;

    /**
     * The wiz meta may not be altered independently to {@linkplain #pushPacks(com.brilaro.wiz.remote.WizPackContext)}.
     */
    void setWizMeta(WizPackContext wizPackContext, NodeWizMeta.WizMeta wizMeta) throws PushException;

    /**
     * This method MUST run synchronously and hold all refs in memory.
     * The returned List should be mutable. It should be written into an actual file on disc after a PullTransaction
     * finishes.
     */
    List<NodeCommit> getCommits(WizPackContext local, String storeId) throws PullException;

    /**
     * This method MUST run synchronously and hold all refs in memory.
     * On push, the given commit list should be written into an actual local file on disc.
     */
    void setCommits(WizPackContext local, String storeId, List<NodeCommit> commits) throws PushException;
}
