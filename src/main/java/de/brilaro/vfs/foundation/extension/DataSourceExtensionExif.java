/*
 * A data source implements this to return the EXIF reader for the file at a path, reporting
 * failures as data-source exceptions.
 */
package de.brilaro.vfs.foundation.extension;

import com.brilaro.wdg.MetaTags;

import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.Path;

public interface DataSourceExtensionExif {
    MetaTags.IExifRead getExif(Path path) throws DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceAccessDeniedException, DataSourceServiceException;
}
