/*
 * A data source implements this to support removing the entry at a path; each failure is reported
 * as one of four data-source exception types.
 */
package de.brilaro.vfs.foundation.extension;

import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.Path;

public interface DataSourceExtensionDelete {
    void delete(Path path) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException;
}
