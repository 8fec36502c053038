/*
 * Declares a cache for data-source content: blobs and sized previews written through a
 * CacheWriteTransaction, entry metadata, delta tokens and one session. The writes take a uid next
 * to the path or entry, while the reads look up by Path alone. Getters hand back a File or object,
 * and delete, clear and deleteSession remove what was stored.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.vfs.UtilVFS;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;

import java.io.File;
import java.io.OutputStream;
import java.util.Set;

/*
 * Caches VFS entries by remote uid.
 */
public interface VFSFoundationCache {


    void setSize(long tenMB);

    /**
     * Content arrives only through writeTransaction, whose write method is given the OutputStream
     * to fill; the same four data-source exceptions are declared here as on write.
     */
    void putBlob(String uid, Path path, CacheWriteTransaction writeTransaction) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException;

    /**
     * Same flow as putBlob, for a preview keyed by the two ints that getBlobPreview later takes
     * together with the path.
     */
    void putBlobPreview(String uid, Path path, int size, int size2, CacheWriteTransaction writeTransaction) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException;

    File getBlobPreview(Path mPath, int size, int size2);

    File getBlob(Path path);

    Set<String> getDeltaTokens(Path path);

    void delete(Path path);

    void putEntry(String uid, DSEntry entry);

    DSEntry getEntry(Path path);

    void clear();

    DSSession getSession();

    void deleteSession();


    void putSession(DSSession dsSession);

    /**
     * A write transaction is used to modify the respective caches data providing a lock if required.
     */
    interface CacheWriteTransaction extends UtilVFS.WriteTransaction {

        void write(OutputStream out) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException;
    }
}
