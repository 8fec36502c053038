package de.brilaro.vfs.foundation;

import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;

import java.io.OutputStream;

/**
 * A data source which describes an abstraction of underlying storage technologies, so that this data storage can be
 * managed/and or accessed by the virtual file system. All Operations defined here, must synchronously and blocking.
 */
public interface DataSource {

    /**
     * Opens the data source and blocks as long as the connection attempt lasts a until any defined timeout has been reached.
     * Note, that any timeout of this operation must have a timeout, which is independent of any io based timeouts, because
     * this maybe handled by a separate background thread alone and the client may be unaware of a watchdog. So throwing
     * an io exception will not stop the client from waiting.
     *
     * @throws DataSourceAccessDeniedException if the authentication of a previous attempt does no longer exists
     */
    void open(DSSession session) throws DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException;

    /**
     * Gets an extension from the data source. A DataSource may declare an offer to a certain feature, which is
     * a big part of the common abstraction like concurrency. An extension is a way to declare the presence of a
     * well known semantic.
     *
     * @param clazz The extensions type class.
     * @param <E> The object instance of a class which implements the extension.
     *
     * @return The extension or null, if not available.
     */
    <E> E getExtension(Class<E> clazz);

    /**
     * Reads the content of the given blob to the output stream. A typical pattern might look like this:
     * <code>dataSource.readStream(entry, System.out)</code>. No state of the output stream must be changed.
     * This means, that there must be no 'begin' - 'end' semantic and the client is responsible to close the stream
     * himself. Between any FileSystemException, the implementation must leave no partial data to the output stream.
     * TODO however, we are enforcing this contract only partial. Anyway, DataSource provided code should check, if no
     * intermediate byte has been written out before generating the exception by a dummy buffer. However, if a token
     * caused failure occurs at the end only (when closing a gzipped stream for example), we might get real output before.
     */
    void readStream(DSBlob entry, OutputStream out) throws DataSourceAccessDeniedException,
            DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException;

    /**
     * Resolves a path to its entry. It declares the same exceptions as readStream and is used by
     * refresh to reload an entry.
     */
    DSEntry resolve(Path path) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException;

    /**
     * Closes the connection and opposite to open, this is typically a non blocking operation.
     *
     * @throws DataSourceConnectionException
     * @throws DataSourceServiceException
     */
    void close() throws DataSourceConnectionException, DataSourceServiceException;


}
