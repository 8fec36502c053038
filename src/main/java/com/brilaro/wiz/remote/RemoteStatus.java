package com.brilaro.wiz.remote;

import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import std.Lang;

/**
 * The RemoteStatus tracks the state between any remote and local repository.
 * It provides a unified understandable interface why.
 */
public class RemoteStatus {

    /**
     * All inputs are stored as given, without copying, so later changes to the caller's lists show
     * through the getters while the diffs below stay fixed.
     */
    private final String branch;
    @Nullable
    private final NodeWizMeta.WizMeta remoteWizMeta;
    private final List<NodeCommit> remoteCommits;
    @Nullable
    private final NodeCommit localHead;
    private final List<NodeCommit> localCommits;
    private final List<WizPackFile> packsLocal;
    private final List<WizPackFile> packsRemote;

    /**
     * Commits present remotely but not locally, in remote order.
     */
    private final List<NodeCommit> behind;
    /**
     * Commits present locally but not remotely, in local order.
     */
    private final List<NodeCommit> ahead;
    /**
     * Packs present remotely but not locally, matched by id.
     */
    private final List<WizPackFile> packsBehind;
    /**
     * Packs present locally but not remotely, matched by id.
     */
    private final List<WizPackFile> packsAhead;


    /**
     * packsRemote is marked nullable; a null counts as an empty pack list for both pack diffs.
     */
    public RemoteStatus(String branch, @Nullable NodeWizMeta.WizMeta remoteWizMeta, List<NodeCommit> remoteCommits, @Nullable NodeCommit localHead, List<NodeCommit> localCommits, List<WizPackFile> packsLocal, @Nullable List<WizPackFile> packsRemote) {
        this.branch = branch;
        this.remoteWizMeta = remoteWizMeta;
        this.remoteCommits = remoteCommits;
        this.localHead = localHead;
        this.localCommits = localCommits;
        this.packsLocal = packsLocal;
        this.packsRemote = packsRemote;



        // With identical lists both diffs are empty; with an empty local list every remote commit
        // counts as behind.
        this.behind = minusKeepA(remoteCommits, localCommits);
        this.ahead = minusKeepA(localCommits, remoteCommits);
        List<WizPackFile> packsRemoteOrEmpty = packsRemote != null ? packsRemote : new ArrayList<>();
        this.packsBehind = packsMinusKeepA(packsRemoteOrEmpty, packsLocal);
        this.packsAhead = packsMinusKeepA(packsLocal, packsRemoteOrEmpty);
    }

    // returns the elements of a that are not in b, keeping the order of a
    private static List<NodeCommit> minusKeepA(List<NodeCommit> a, List<NodeCommit> b) {
        // Sorting a copy of b makes each lookup a binary search, so the diff costs O((n+m) log m)
        // instead of O(n*m), and b itself keeps its order.
        NodeCommit[] buf = b.toArray(new NodeCommit[b.size()]);

        // Commits are equal exactly when their hash bytes compare equal, so duplicates in a
        // survive into the result and two objects with the same hash count as one commit.
        Comparator<NodeCommit> cmp = (o1, o2) -> Lang.memcmp(o1.getHash(), o2.getHash());

        Arrays.sort(buf, cmp);
        List<NodeCommit> res = new ArrayList<>();
        for (NodeCommit t : a) {
            // binarySearch must use the same comparator as the sort, or the result is undefined.
            boolean exists = Arrays.binarySearch(buf, t, cmp) >= 0;
            if (!exists) {
                res.add(t);
            }
        }

        return res;
    }

    // returns the packs of a that are not in b, keeping the order of a
    private static List<WizPackFile> packsMinusKeepA(List<WizPackFile> a, List<WizPackFile> b) {

        // Same approach as minusKeepA, but packs are identified by id, so getId must never be
        // null.
        WizPackFile[] buf = b.toArray(new WizPackFile[b.size()]);

        Comparator<WizPackFile> cmp = (o1, o2) -> o1.getId().compareTo(o2.getId());

        Arrays.sort(buf, cmp);
        List<WizPackFile> res = new ArrayList<>();
        for (WizPackFile t : a) {
            boolean exists = Arrays.binarySearch(buf, t, cmp) >= 0;
            if (!exists) {
                res.add(t);
            }
        }

        return res;

    }

    /**
     * The name of the branch in the loose ref repository
     */
    public String getBranch() {
        return branch;
    }

    /**
     * The wiz meta information exclusively affiliated to the remote as set by the push last time.
     */
    @Nullable
    public NodeWizMeta.WizMeta getRemoteWizMeta() {
        return remoteWizMeta;
    }

    /**
     * The remote status of the git repository at the remote.
     */
    public List<NodeCommit> getRemoteCommits() {
        return remoteCommits;
    }

    /**
     * The HEAD that the loose refs point to
     */
    @Nullable
    public NodeCommit getLocalHead() {
        return localHead;
    }

    /**
     * Returns all commits that we find locally by tracing them back from the LOOSE refs of the given branch.
     */
    @Nullable
    public List<NodeCommit> getLocalCommits() {
        return localCommits;
    }

    /**
     * The commits that are this side in advance
     */
    public List<NodeCommit> getAhead() {
        return ahead;
    }

    /**
     * The commits that are on the other side before us
     */
    public List<NodeCommit> getBehind() {
        return behind;
    }

    /**
     * Our pack fiels list
     */
    public List<WizPackFile> getPacksLocal() {
        return packsLocal;
    }

    /**
     * The other pack fiels list
     */
    public List<WizPackFile> getPacksRemote() {
        return packsRemote;
    }

    /**
     * The packs of this side that are not available yet on the other side
     */
    public List<WizPackFile> getPacksAhead() {
        return packsAhead;
    }

    /**
     * The packs of the other side that are not yet available on this side
     */
    public List<WizPackFile> getPacksBehind() {
        return packsBehind;
    }
}
