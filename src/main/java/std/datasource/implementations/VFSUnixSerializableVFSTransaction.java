/*
 * The execute method gives the caller's function a fresh Tx, a subclass of the None transaction.
 * Each Tx operation first resolves and locks its root through enter, then pushes undo steps onto a
 * LIFO journal before it touches the file system. Commit or rollback then empties the journal,
 * deletes the backup folders and releases the locks. The lock table and the wait table are static,
 * so they are shared by every VFSUnix in the process, and both are guarded by the monitor of
 * sRootLocks.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathMove;

/**
 * Isolation level Serializable for VFSUnix: every path used must lie in a transaction root
 * (DSPathTransactionRoot). The roots touched are locked for the whole transaction, so
 * transactions on one root run one after the other; one that would wait for a root whose holder
 * waits for it fails with ResourceLocked instead. Each change is journaled: replaced or deleted
 * entries are moved into a backup folder in their root (copy on write), and new entries are
 * remembered. An ok result commits (the backups are dropped), an error result or an exception
 * rolls every change back in reverse order.
 */
class VFSUnixSerializableVFSTransaction {

    /**
     * Name prefix of the backup folders; entries with it are not listed.
     */
    static final String BACKUP_PREFIX = ".wdytx-";

    /**
     * One lock per transaction root, keyed by the root's string form; its monitor also guards
     * sWaiting.
     */
    private static final Map<String, RootLock> sRootLocks = new HashMap<>();
    /**
     * Threads currently blocked in lockUnlessDeadlock, each mapped to the lock it waits for; these
     * are the edges walked for deadlock detection.
     */
    private static final Map<Thread, RootLock> sWaiting = new HashMap<>();

    private final VFSUnix mParent;

    VFSUnixSerializableVFSTransaction(VFSUnix parent) {
        mParent = parent;
    }

    private static RootLock lockFor(Path root) {
        synchronized (sRootLocks) {
            // Created lazily and never removed, so every thread asking for the same root gets the
            // same lock.
            RootLock lock = sRootLocks.get(root.toString());
            if (lock == null) {
                lock = new RootLock();
                sRootLocks.put(root.toString(), lock);
            }
            return lock;
        }
    }

    /**
     * Waits for the lock unless its holder waits, directly or through others, for a root that
     * this thread holds: that wait would never end, so false is returned instead.
     */
    private static boolean lockUnlessDeadlock(RootLock lock) {
        synchronized (sRootLocks) {
            Thread t = lock.owner();
            // Follows holder, then the lock that holder waits for, then that lock's holder. If
            // thread A asks for a lock held by B while B waits for a lock held by A, the walk
            // reaches A and refuses. The bound of size()+1 steps stops a cycle that excludes this
            // thread from looping forever.
            for (int i = 0; t != null && i <= sWaiting.size(); i++) {
                if (t == Thread.currentThread()) {
                    return false;
                }
                RootLock next = sWaiting.get(t);
                t = next == null ? null : next.owner();
            }
            // Registered inside the monitor before blocking, so a thread checking afterwards sees
            // this edge.
            sWaiting.put(Thread.currentThread(), lock);
        }
        try {
            // Blocks outside the monitor so other threads can still look up locks and register
            // their waits.
            lock.lock();
        } finally {
            synchronized (sRootLocks) {
                // Removed in finally so the edge is gone once the wait ends, however it ends.
                sWaiting.remove(Thread.currentThread());
            }
        }
        return true;
    }

    private static final class RootLock extends ReentrantLock {
        /**
         * Exposes ReentrantLock's protected getOwner, which is null while no thread holds the
         * lock.
         */
        Thread owner() {
            return getOwner();
        }
    }

    <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> transaction) {
        // A fresh Tx per call, so its journal, locks and backup folders never outlive one execute.
        Tx tx = new Tx();
        Result<T, DSErr> res;
        try {
            res = transaction.apply(tx);
        } catch (RuntimeException | Error e) {
            // A thrown exception or error undoes every journaled change and releases the locks
            // before propagating.
            tx.rollback();
            throw e;
        }
        // Only an ok result commits; an error result is rolled back and still returned.
        if (res.isOk()) {
            tx.commit();
        } else {
            tx.rollback();
        }
        return res;
    }

    private interface Undo {
        void undo() throws IOException;
    }

    private class Tx extends VFSUnixNoneVFSTransaction {
        /**
         * Undo steps, pushed as each change is prepared and popped newest first on rollback.
         */
        private final Deque<Undo> mJournal = new ArrayDeque<>();
        /**
         * Locks this Tx acquired, each at most once, released at commit or rollback.
         */
        private final List<ReentrantLock> mLocks = new ArrayList<>();
        /**
         * At most one backup folder per root, created on first need.
         */
        private final Map<Path, File> mBackupDirs = new LinkedHashMap<>();

        Tx() {
            // Children are listed straight from the folder; backup folders are kept out by the
            // isVisible override.
            super(VFSUnixSerializableVFSTransaction.this.mParent, new ProviderLocalChildrenVFSUnix());
        }

        /**
         * Finds the root of the path and locks it on first use.
         */
        private Result<Path, DSErr> enter(Path path) {
            Path found = null;
            for (Path root : mParent.mTransactionsRoots) {
                // With nested roots the deepest one wins: for roots /data and /data/x, the path
                // /data/x/y resolves to /data/x.
                if (path.startsWith(root) && (found == null || root.getSegmentCount() > found.getSegmentCount())) {
                    found = root;
                }
            }
            if (found == null) {
                return Result.err(new DSErr(DSErr.DSErrType.UnsupportedIsolationLevel, "not within a transaction root: " + path));
            }
            RootLock lock = lockFor(found);
            // Skipping a lock already held keeps each root in mLocks once, matching the single
            // unlock per entry.
            if (!lock.isHeldByCurrentThread()) {
                // tryLock comes first, so the deadlock walk runs only when the root is busy.
                if (!lock.tryLock() && !lockUnlessDeadlock(lock)) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceLocked, "transaction root is held by a transaction waiting for this one: " + found));
                }
                mLocks.add(lock);
            }
            return Result.ok(found);
        }

        private File backupDir(Path root) throws IOException {
            File dir = mBackupDirs.get(root);
            if (dir == null) {
                // Placed inside the root itself, so the backups stay under the locked root, and
                // named with BACKUP_PREFIX so listings skip it.
                dir = new File(toFile(root), BACKUP_PREFIX + UUID.randomUUID());
                if (!dir.mkdirs()) {
                    throw new IOException("unable to create backup folder " + dir);
                }
                mBackupDirs.put(root, dir);
            }
            return dir;
        }

        /**
         * Moves an existing entry out of the way into the backup folder and journals moving it
         * back.
         */
        private void backupByMove(Path root, File file) throws IOException {
            File backup = new File(backupDir(root), UUID.randomUUID().toString());
            // A rename rather than a copy, so folders move aside with their content and the
            // original path becomes free.
            if (!file.renameTo(backup)) {
                throw new IOException("unable to back up " + file);
            }
            // Undo deletes whatever now occupies the path, then renames the backup back.
            mJournal.push(() -> {
                VFSUnix.delete(file);
                if (!backup.renameTo(file)) {
                    throw new IOException("unable to restore " + file);
                }
            });
        }

        /**
         * Keeps a copy of an existing file and journals putting it back in place.
         */
        private void backupByCopy(Path root, File file) throws IOException {
            File backup = new File(backupDir(root), UUID.randomUUID().toString());
            // The original stays in place for the write to overwrite, while the copy keeps the old
            // content.
            Files.copy(file.toPath(), backup.toPath());
            mJournal.push(() -> {
                VFSUnix.delete(file);
                if (!backup.renameTo(file)) {
                    throw new IOException("unable to restore " + file);
                }
            });
        }

        /**
         * Journals removing what will be created at file: the file itself, or its topmost
         * missing parent folder.
         */
        private void journalCreation(File file) {
            File topmost = file;
            File parent = file.getParentFile();
            // Walks up while parents are missing: writing /r/a/b/f with only /r present journals
            // deleting /r/a, which also removes the folders created along the way.
            while (parent != null && !parent.exists()) {
                topmost = parent;
                parent = parent.getParentFile();
            }
            File created = topmost;
            // The target is fixed at journaling time, before anything has been created.
            mJournal.push(() -> VFSUnix.delete(created));
        }

        private Result<None, DSErr> prepareReplace(Path path) {
            Result<Path, DSErr> root = enter(path);
            if (root.hasErr()) {
                return Result.castErr(root);
            }
            File file = toFile(path);
            try {
                // A plain file is copied, because the write replaces its content in place.
                if (file.isFile()) {
                    backupByCopy(root.get(), file);
                } else if (file.exists()) {
                    // A folder or other existing entry is moved aside and its creation journaled;
                    // rollback pops the creation step first, deleting the new entry, and then
                    // restores the backup.
                    backupByMove(root.get(), file);
                    journalCreation(file);
                } else {
                    // With nothing there yet, rollback only deletes what gets created.
                    journalCreation(file);
                }
                return Result.none();
            } catch (IOException e) {
                return Result.err(DSErr.channelIoErr("unable to journal " + file, e));
            }
        }

        @Override
        protected boolean isVisible(File file) {
            // Hides this class's backup folders from children queries.
            return !file.getName().startsWith(BACKUP_PREFIX);
        }

        @Override
        public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
            // Reads also lock the root, so a read waits for a running transaction on the same
            // root.
            Result<Path, DSErr> root = enter(path);
            if (root.hasErr()) {
                return Result.castErr(root);
            }
            return super.read(path, consumer);
        }

        @Override
        public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
            // Journaling precedes the write, so even a partly written file is undone on rollback.
            Result<None, DSErr> prep = prepareReplace(path);
            if (prep.hasErr()) {
                return Result.castErr(prep);
            }
            return super.write(path, consumer);
        }

        @Override
        public Result<None, DSErr> delete(Path path) {
            Result<Path, DSErr> root = enter(path);
            if (root.hasErr()) {
                return Result.castErr(root);
            }
            File file = toFile(path);
            // Deleting means moving into the backup folder, so the content only disappears when
            // commit drops the backups; a missing entry is a no-op that still returns none.
            if (file.exists()) {
                try {
                    backupByMove(root.get(), file);
                } catch (IOException e) {
                    return Result.err(DSErr.channelIoErr("unable to delete " + file, e));
                }
            }
            // Callbacks are run here because the base delete is not called.
            for (VFSUnix.VFSUnixCallback cb : mParent.getCallbacks()) {
                cb.onAfterDelete(path);
            }
            return Result.none();
        }

        @Override
        public Result<None, DSErr> createDirectory(Path path) {
            File file = toFile(path);
            // An existing folder leaves nothing to undo, but its root is still locked.
            if (file.isDirectory()) {
                Result<Path, DSErr> root = enter(path);
                return root.hasErr() ? Result.castErr(root) : Result.none();
            }
            Result<None, DSErr> prep = prepareReplace(path);
            if (prep.hasErr()) {
                return prep;
            }
            return super.createDirectory(path);
        }

        @Override
        public Result<None, DSErr> move(Path source, Path target, DSPathMove.CopyOption... options) {
            // Both roots are entered, source first; when they differ, the Tx holds two locks.
            Result<Path, DSErr> srcRoot = enter(source);
            if (srcRoot.hasErr()) {
                return Result.castErr(srcRoot);
            }
            Result<Path, DSErr> dstRoot = enter(target);
            if (dstRoot.hasErr()) {
                return Result.castErr(dstRoot);
            }
            File src = toFile(source);
            File dst = toFile(target);
            if (!src.exists()) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such file: " + src));
            }
            try {
                if (dst.exists()) {
                    boolean replace = false;
                    for (DSPathMove.CopyOption o : options) {
                        replace |= o == DSPathMove.StandardCopyOption.ReplaceExisting;
                    }
                    if (!replace) {
                        return Result.err(new DSErr(DSErr.DSErrType.NotUnique, "target exists: " + dst));
                    }
                    // Moving the old target aside frees the path, so the move itself never
                    // overwrites anything.
                    backupByMove(dstRoot.get(), dst);
                }
                // Pushed before the move-back step, so rollback first moves the entry back to the
                // source, then deletes the created parent folders, then restores any old target.
                journalCreation(dst);
                File dstParent = dst.getParentFile();
                if (dstParent != null && !dstParent.exists()) {
                    // Creates the target's missing parents, which the journaled creation step
                    // removes on rollback.
                    dstParent.mkdirs();
                }
                Result<None, DSErr> res = VFSUnix.move(src, dst, options);
                // The move-back step is journaled only after a successful move; on failure, only
                // the earlier steps remain.
                if (res.isOk()) {
                    mJournal.push(() -> {
                        if (!dst.renameTo(src)) {
                            throw new IOException("unable to move back " + dst);
                        }
                    });
                }
                return res;
            } catch (IOException e) {
                return Result.err(DSErr.channelIoErr("unable to move " + src, e));
            }
        }

        void commit() {
            // Backups are deleted while the locks are still held.
            dropBackups();
            unlock();
        }

        void rollback() {
            while (!mJournal.isEmpty()) {
                try {
                    // A failing step is logged and the remaining steps still run, so one
                    // unrestorable entry does not stop the others.
                    mJournal.pop().undo();
                } catch (IOException | RuntimeException e) {
                    LoggerFactory.getLogger(VFSUnixSerializableVFSTransaction.class).error("rollback step failed", e);
                }
            }
            dropBackups();
            unlock();
        }

        private void dropBackups() {
            // Clearing the journal makes any later rollback call a no-op.
            mJournal.clear();
            for (File dir : mBackupDirs.values()) {
                VFSUnix.delete(dir);
            }
            mBackupDirs.clear();
        }

        private void unlock() {
            for (ReentrantLock lock : mLocks) {
                // Must run on the thread that acquired the locks, since ReentrantLock only lets
                // the owner unlock.
                lock.unlock();
            }
            mLocks.clear();
        }
    }
}
