/*
 * Contract for grouping file changes so they take effect together on commit or are discarded by
 * rollback. The MODE_ constants choose how open prepares a file. Callers work on the File that
 * open returns rather than the one they passed in, and they release it with close.
 */
package de.brilaro.core.transaction.file;

import java.io.File;
import java.io.IOException;

/**
 * File operations which take effect together on {@link #commit()} or not at all ({@link #rollback()}); a
 * transaction is used from the thread which started it.
 */
public interface IFileTransaction {

    /** open for writing a new content (replacing the file on commit) */
    int MODE_WRITE = 0;
    /** open for reading the current content */
    int MODE_READ = 1;
    /** open for changing a copy of the current content */
    int MODE_READ_WRITE = 2;

    void delete(File file) throws IOException;

    boolean exists(File file) throws IOException;

    /**
     * Opens the file in one of the MODE_ constants; returns the file to work on.
     */
    File open(File file, int mode) throws IOException;

    void close(File file) throws IOException;

    void commit() throws IOException;

    void rollback() throws IOException;

    int getIsolationLevel();
}
