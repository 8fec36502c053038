/*
 * Declares a list indexed by long positions; get may throw data source exceptions while fetching,
 * whereas optGet declares only IndexOutOfBoundsException.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;

public interface LazyList<E> {

    long size();

    E get(long pos) throws DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceAccessDeniedException, IndexOutOfBoundsException;

    E optGet(long pos) throws IndexOutOfBoundsException;
}
