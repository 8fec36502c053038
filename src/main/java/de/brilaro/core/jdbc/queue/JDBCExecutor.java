/*
 * Confines one JDBC connection to a single daemon worker thread. execute, executeSQL and the
 * queued wrappers made by createConnection all submit work there and block until it finishes, so
 * calls from many threads reach the connection one at a time, in submission order.
 * startTransaction takes a reentrant lock and turns auto-commit off. endTransaction commits, turns
 * auto-commit back on and releases the lock, so the same thread must make both calls.
 */
package de.brilaro.core.jdbc.queue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs all work on one connection on a single thread, so that the connection is used from one thread only.
 * A transaction (begun by {@link #startTransaction()}) keeps other threads' transactions waiting until
 * {@link #endTransaction()} commits it.
 */
public class JDBCExecutor {

    /**
     * The worker is a daemon thread, so it does not keep the JVM running on its own.
     */
    private final ExecutorService mThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "JDBCExecutor");
        t.setDaemon(true);
        return t;
    });
    private final Connection mConnection;
    private final ReentrantLock mTransaction = new ReentrantLock();

    public JDBCExecutor(Connection connection) {
        mConnection = connection;
    }

    /**
     * A connection whose calls run on this executor.
     */
    public Connection createConnection() throws SQLException {
        return new QueuedConnection(this, mConnection);
    }

    /**
     * Runs the work on the executor thread and waits for it.
     */
    public <T> T executeSQL(Callable<T> work) throws SQLException {
        // Must not be called from the worker itself: the task would queue behind the one already
        // running, and get would wait forever.
        Future<T> f = mThread.submit(work);
        try {
            return f.get();
        } catch (InterruptedException e) {
            // cancel(true) interrupts the worker if the task has already started, so the work may
            // have partly run. The caller's interrupt flag is restored before the exception is
            // thrown.
            f.cancel(true);
            Thread.currentThread().interrupt();
            throw new SQLException("interrupted", e);
        } catch (ExecutionException e) {
            // A SQLException from the work reaches the caller unchanged; any other exception, such
            // as an IOException, becomes the cause of a new SQLException.
            Throwable c = e.getCause();
            if (c instanceof SQLException) {
                throw (SQLException) c;
            }
            throw new SQLException(c);
        }
    }

    /**
     * Runs the function with the connection on the executor thread; failures are thrown unchecked.
     */
    public <T> T execute(final JDBCFunction<Connection, T> function) {
        try {
            return executeSQL(new Callable<T>() {
                @Override
                public T call() throws Exception {
                    return function.apply(mConnection);
                }
            });
        } catch (SQLException e) {
            // An IOException from the function therefore arrives as a RuntimeException wrapping a
            // SQLException that wraps the IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Begins a transaction (waits while another thread has one open).
     */
    public void startTransaction() throws SQLException {
        // Only transactions take this lock; execute and executeSQL never do, so work from other
        // threads still runs while a transaction is open.
        mTransaction.lock();
        try {
            executeSQL(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mConnection.setAutoCommit(false);
                    return null;
                }
            });
        } catch (SQLException | RuntimeException e) {
            // Without this unlock, a failed switch would leave the lock held with no transaction
            // open.
            mTransaction.unlock();
            throw e;
        }
    }

    /**
     * Commits the transaction the calling thread began; does nothing if it has none.
     */
    public void endTransaction() throws SQLException {
        endTransaction(true);
    }

    /**
     * Commits or rolls back the transaction the calling thread began; does nothing if it has none.
     */
    void endTransaction(final boolean commit) throws SQLException {
        // A thread that holds no transaction returns here, so it can neither commit nor unlock
        // another thread's transaction.
        if (!mTransaction.isHeldByCurrentThread()) {
            return;
        }
        try {
            executeSQL(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (commit) {
                        mConnection.commit();
                    } else {
                        mConnection.rollback();
                    }
                    // Skipped if commit or rollback throws; the finally block still releases the
                    // lock.
                    mConnection.setAutoCommit(true);
                    return null;
                }
            });
        } finally {
            mTransaction.unlock();
        }
    }
}
