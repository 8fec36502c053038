/*
 * Serializes access to a transaction root by holding an exclusive operating-system lock on a
 * ".wdylock" file inside it. The constructor picks the root directory once through
 * getNextTransactionRoot. lockRootDir then creates or checks the lock file, opens it read-write
 * and blocks until the lock is granted, returning the failures it catches as a DSErr result rather
 * than throwing them. The channel and lock stay in fields so that releaseRootDir, called after
 * lockRootDir, can free them; finalize calls it as a fallback.
 */
package std.datasource.implementations.flt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public class FileLockManager extends FLTManager {

    protected final static String WDY_LOCK_FILE = ".wdylock";

    /**
     * Must stay open for as long as the lock is needed, because a FileLock stays valid only while
     * the channel that acquired it is open.
     */
    private FileChannel channel;
    private FileLock lock;
    private Path rootLockDir;

    public FileLockManager(Path rootPath, List<Path> mTransactionsRoots) throws RootNotUniqueException {

        wdyFileStr = WDY_LOCK_FILE;
        this.rootPath = rootPath;
        this.mTransactionsRoots = mTransactionsRoots;

        // Resolved once here. If it comes back null, lockRootDir reports UnsupportedIsolationLevel
        // instead of locking. A RootNotUniqueException from the lookup escapes the constructor.
        rootLockDir = getNextTransactionRoot(this.rootPath, mTransactionsRoots);

    }

    public Result<Boolean, DSErr> lockRootDir() {
        Result<Boolean, DSErr> result = Result.ok(true);
        if (rootLockDir != null) {

            createAndOrCheckWdyFile(rootLockDir, WDY_LOCK_FILE);

            File lockFile = getWdyFile(rootLockDir);
            if (lockFile != null) {
                RandomAccessFile raf = null;
                try {
                    // The "rw" mode is required because FileChannel.lock takes an exclusive lock,
                    // and that throws NonWritableChannelException on a channel that cannot write;
                    // this mode also creates the file if it is absent.
                    raf = new RandomAccessFile(lockFile, "rw");
                    channel = raf.getChannel();
                    if (channel != null) {
                        try {
                            // Blocks the calling thread until no other process holds a lock on the
                            // file. An OverlappingFileLockException means this JVM already holds
                            // an overlapping lock, for example from a second lockRootDir call, and
                            // it is reported as ResourceLocked.
                            lock = channel.lock();
                        } catch (AsynchronousCloseException | NonWritableChannelException e) {
                            result = Result.err(new DSErr(DSErr.DSErrType.ChannelError, e));
                        } catch (ClosedChannelException e) {
                            result = Result.err(new DSErr(DSErr.DSErrType.ChannelError, e));
                        } catch (FileLockInterruptionException | OverlappingFileLockException e) {
                            result = Result.err(new DSErr(DSErr.DSErrType.ResourceLocked, e));
                        } catch (IOException e) {
                            result = Result.err(DS.mapDSErr(e, "failed while trying to lock the channel of file " + lockFile));
                        }
                    } else {
                        result = Result.err(new DSErr(DSErr.DSErrType.ChannelError, "couldn't open channel for RAF"));
                    }
                } catch (FileNotFoundException e) {
                    result = Result.err(new DSErr(DSErr.DSErrType.ChannelError, "lock file not found", e));
                }
            } else {
                result = Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "lock file not found"));
            }
        } else {
            result = Result.err(new DSErr(DSErr.DSErrType.UnsupportedIsolationLevel, "no root directory specified which is needed for isolation level serializable"));
        }
        return result;
    }

    /**
     * Releases the lock first and then closes the channel; either step may throw IOException to
     * the caller. When lockRootDir never set the fields, both null checks skip and nothing
     * happens.
     */
    public void releaseRootDir() throws IOException {

        if (lock != null) {
            lock.release();
        }
        if (channel != null) {
            channel.close();
        }

    }

    public Path getRootLockDir() {
        return rootLockDir;
    }

    /**
     * Frees the lock if the manager is collected without releaseRootDir having been called; the
     * finalizer ignores any exception thrown here.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseRootDir();
    }
}
