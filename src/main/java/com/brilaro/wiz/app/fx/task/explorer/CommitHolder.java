/*
 * Wraps a commit hash with its commit node, which may be absent, and an optional text prefix, and
 * turns them into a one-line label for explorer lists and trees. Without a node the label holds
 * only a short form of the hash.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.node.NodeCommit;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nullable;

public class CommitHolder {
    /**
     * Day, month and year, then the time with milliseconds after the seconds, separated by a
     * colon.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss:SSS");
    private final Hash hash;
    @Nullable
    private final NodeCommit commit;

    @Nullable
    private final String msg;

    public CommitHolder(Hash hash,NodeCommit commit,@Nullable String msg) {
        this.hash = hash;
        this.commit = commit;
        this.msg = msg;
    }

    public Hash getHash() {
        return hash;
    }

    @Nullable
    public NodeCommit getNode() {
        return commit;
    }

    @Override
    public String toString() {
        // With no node there is no time or message to show, so the label is "missing: " plus the
        // first six hash characters.
        if(commit==null){
            return "missing: " + hash.toString().substring(0, 6);
        }
        Date date = new Date(commit.getCommit().getTime());
        String tmp = sdf.format(date) + ": " + hash.toString().substring(0, 6) + " (" + commit.getCommit().getMessage() + ")";
        // A prefix such as the "orphaned: " passed by the commit list goes in front of the date.
        if (msg != null) {
            tmp = msg + tmp;
        }
        return tmp;
    }
}
