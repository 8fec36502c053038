package de.brilaro.vfs.scaff;

import de.brilaro.vfs.scaff.exceptions.AuthException;
import de.brilaro.vfs.scaff.exceptions.PermissionException;
import de.brilaro.vfs.scaff.exceptions.ResourceNotFoundException;
import de.brilaro.vfs.scaff.exceptions.ServiceException;

import java.util.List;

/**
 * To implement a new VFS storage dst, the ServiceConnection
 * must be implemented. A Connection will not opened by more than on thread. Also the instances
 * must not be reusable. They just live the life of the open method,
 * after a close call the connection must be considered as closed.
 */
@Deprecated
public interface ServiceConnection
{
    /**
     * This method can do for example authentication, login etc. An exception
     * must be thrown if the connection can not be established.
     */
    
    void open(VFSContext ctx, RSession theArguments) throws ServiceException, AuthException;

    /**
     * Closes the connection. Any further action on the connection must result in a
     * UnexpectedConnectionState exception
     */
    void close() throws ServiceException;

    /**
     * Return the entry for the given ID. In case of a root folder call,
     * the ID should be null. There are implementations which works the
     * same way with a null or an "root" ID. But the well-known ID for the
     * root folder is null.
     */
    REntry getEntry(String id) throws ServiceException, AuthException, PermissionException, ResourceNotFoundException;

    /**
     * Returns the parents of the file or folder. The response
     * should not contain any trash. The first element is the direct parent, the second is the  parent of the parent and so on.
     * If there are two parents for a file, return them both and choose the one randomly you like more.
     * @param id the element to start the search
     * @return a non null, possibly empty list, with at least one entry
     * @throws ResourceNotFoundException if the source (id) has not been found 
     */
    List<RFolder> getParents(String id) throws ServiceException, AuthException, PermissionException, ResourceNotFoundException;
  
    /**
     * Gets the id of the root folder
     * @return the root folder or null, if there is no way to find that out. A null result must be handled like a 
     * not implemented functionality. However, a null result is most common.
     */
    String getRoot() throws ServiceException, AuthException, PermissionException;
    
    /**
     * Opens an InputStream which is configured to be uninterruptable and just writes to some
     * arbitrary output stream. This is equal to an InputStream attached to an
     * InterruptableOutputStream via PipedInputStream. No interrupt
     * is allowed here.
     * @param rfile the data source (i.e. the file)
     * @param out the is to transfer data into
     */
    void readStream(RFile rfile, ServiceOutputStream out)
            throws ServiceException, AuthException, PermissionException;
    
    
    /**
     * Creates a valid RThumb description for the given RFile and the desired size,
     * but does not trigger any network action. Actually it will not create any
     * thumbnail on the dst, which is done "lazily" by a call to
     * readstream.
     */
    RThumb mapThumbnail(RFile file, int clusterSize);
    
}
