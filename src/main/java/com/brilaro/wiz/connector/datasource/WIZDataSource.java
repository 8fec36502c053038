/*
 * Maps data source transactions onto commits of one head of a wiz repository. execute takes the
 * repository's big lock and builds a WIZTransaction over a fresh stage and the head's current
 * commit. It then runs the caller's function and either discards the stage, or commits it, moves
 * the head and tags the result when asked. Commit hooks registered through addCommitHook are
 * called only after the lock is released. destroy closes the repository only when this instance
 * opened it.
 */
package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.root.Head;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSTransactionCommitHook;

/**
 * A data source over one head of a wiz repository. Every transaction works on a stage on top of
 * the head's commit; a successful transaction with modifications becomes a new commit the head
 * then points to, a failed one (an error result or an exception) is discarded.
 */
public final class WIZDataSource implements DataSource, Destroyable {
    private final String id;
    private final Wiz wiz;
    private final String headName;
    /**
     * True if this data source opened the repository and therefore closes it on destroy.
     */
    private final boolean ownsWiz;
    /**
     * Copy-on-write, so hooks can be added or removed while notifyCommit iterates over a snapshot
     * of the list.
     */
    private final List<DSTransactionCommitHook.CommitHook> commitHooks = new CopyOnWriteArrayList<>();

    private WIZDataSource(String id, Wiz wiz, String headName, boolean ownsWiz) {
        this.id = id;
        this.wiz = wiz;
        this.headName = headName;
        this.ownsWiz = ownsWiz;
    }

    /**
     * Uses an already opened repository, which stays open on destroy.
     */
    public static WIZDataSource wrap(String id, Wiz wiz, String headName) {
        // wrap leaves ownsWiz false, so destroy does not close the shared repository.
        return new WIZDataSource(id, wiz, headName, false);
    }

    /**
     * Opens (or creates) the repository in the folder with the default options on "master".
     */
    public static Result<WIZDataSource, DSErr> createOrOpen(String id, File folder) {
        return createOrOpen(id, Options.OptionsBuilder.createDefaultV1().create(), folder, "master");
    }

    public static Result<WIZDataSource, DSErr> createOrOpen(String id, Options options, File folder, String headName) {
        try {
            return Result.ok(new WIZDataSource(id, Wiz.createOrOpen(options, folder), headName, true));
        } catch (IOException e) {
            // Opening failures come back as an error result rather than an exception.
            return Result.err(DSErr.auto(e));
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public Wiz getWiz() {
        return wiz;
    }

    public String getHeadName() {
        return headName;
    }

    void addCommitHook(DSTransactionCommitHook.CommitHook hook) {
        commitHooks.add(hook);
    }

    void remCommitHook(DSTransactionCommitHook.CommitHook hook) {
        commitHooks.remove(hook);
    }

    /**
     * Tells every commit hook about the new state of the head.
     */
    void notifyCommit(String commitId, String name, long timestamp, String message, Snapshot.SnapshotKind kind) {
        // One snapshot object is shared by all hooks.
        Snapshot snapshot = Snapshot.create(commitId, name, message, timestamp, kind);
        for (DSTransactionCommitHook.CommitHook hook : commitHooks) {
            try {
                hook.onCommit(snapshot);
            } catch (RuntimeException e) {
                // A failing hook is logged, and the remaining hooks still run.
                LoggerFactory.getLogger(getClass()).error("commit hook failed", e);
            }
        }
    }

    /**
     * Transactions run one after the other, whatever isolation level is asked for: each holds the
     * repository's big lock, which callers such as the resource customization may already hold.
     * The commit hooks run after the lock is let go, for the commit and for each head the
     * transaction moved back: they may run transactions on other threads.
     */
    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transaction) {
        Runnable notify;
        Result<T, DSErr> res;
        WIZTransaction tx = null;
        try {
            // Everything from reading the head to moving it happens under this lock, so no other
            // transaction can move the head in between.
            synchronized (wiz.getBigWizLock()) {
                Stage stage;
                Head head;
                try {
                    head = wiz.getHead(headName);
                    // A head that does not exist yet gives a null base, and the commit then has no
                    // parent.
                    NodeCommit.Commit base = head == null ? null : wiz.getReader().getCommit(head.getCommit());
                    stage = wiz.getStages().create();
                    tx = new WIZTransaction(this, stage, base);
                } catch (IOException e) {
                    // Failures while reading the head or creating the stage come back as an error
                    // result.
                    return Result.err(DSErr.auto(e));
                }

                try {
                    res = transaction.apply(tx);
                } catch (RuntimeException | Error e) {
                    // A throwing transaction leaves no stage behind, and its exception reaches the
                    // caller unchanged.
                    discard(stage);
                    throw e;
                }

                // A null result is treated like an error: the stage is dropped and null is
                // returned as is.
                if (res == null || res.hasErr()) {
                    discard(stage);
                    return res;
                }

                try {
                    // commit returns null when nothing was committed.
                    notify = commit(stage, tx, head);
                } catch (IOException e) {
                    discard(stage);
                    // A failed commit discards the stage and is reported as an error result.
                    return Result.err(DSErr.auto(e));
                }
            }
        } finally {
            // the heads the transaction moved back (reverseCommit) are told once the lock is let go
            if (tx != null) {
                // Runs in finally after the synchronized block has ended, on every path including
                // early returns and exceptions, but only once a transaction exists.
                tx.notifyReversedCommits();
            }
        }
        // Hooks run outside the lock, so transactions they start elsewhere are not blocked by this
        // one.
        if (notify != null) {
            notify.run();
        }
        return res;
    }

    /** Commits the stage; returns the notification of the commit hooks, or null if nothing was committed. */
    @Nullable
    private Runnable commit(Stage stage, WIZTransaction tx, @Nullable Head head) throws IOException {
        String tagName = tx.getTransactionTagName();
        // Without modifications no commit is made; a requested tag then marks the head's current
        // commit, which needs an existing head.
        if (!tx.hasModifications()) {
            discard(stage);
            if (!tagName.isEmpty() && head != null) {
                wiz.setTag(tagName, head.getCommit(), tx.getTransactionTagMessage());
            }
            return null;
        }

        // The transaction time is in seconds and is converted to milliseconds, so 1234 becomes
        // 1234000; without one, the current clock is used.
        long time = tx.getTransactionTime() == null ? System.currentTimeMillis() : tx.getTransactionTime() * 1000L;
        List<Hash> parents = new ArrayList<>(1);
        if (head != null) {
            // The head's commit becomes the single parent; a new head starts a history without
            // parents.
            parents.add(head.getCommit());
        }
        String message = tx.getTransactionMessage();
        NodeCommit commit = stage.commit(time, parents, message, tx.getTree(), Stage.OnCommitOption.DiscardOnSuccess);
        // The head moves before the tag is set, and both happen before the lock is released.
        wiz.setHead(headName, commit.getHash());
        if (!tagName.isEmpty()) {
            wiz.setTag(tagName, commit.getHash(), tx.getTransactionTagMessage());
        }
        // The hook call is only prepared here; execute runs it after leaving the lock, with the
        // same time and message used for the commit.
        return () -> notifyCommit(commit.getHash().toString(), headName, time, message, Snapshot.SnapshotKind.Transaction);
    }

    private void discard(Stage stage) {
        try {
            // Discard failures are logged, not thrown, so they never replace the result or
            // exception being returned.
            stage.discard();
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to discard stage", e);
        }
    }

    @Override
    public void destroy() {
        if (ownsWiz) {
            // Only a repository this instance opened is closed.
            wiz.destroy();
        }
    }

    @Override
    public String toString() {
        return "WIZDataSource{" + id + ", " + wiz.getFolder() + ", " + headName + "}";
    }
}
