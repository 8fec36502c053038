package de.brilaro.vfs.scaff;

import de.brilaro.vfs.scaff.exceptions.AuthException;
import de.brilaro.vfs.scaff.exceptions.ConflictException;
import de.brilaro.vfs.scaff.exceptions.NetworkException;
import de.brilaro.vfs.scaff.exceptions.PermissionException;
import de.brilaro.vfs.scaff.exceptions.ServiceException;

import java.io.InputStream;

/**
 * A marker interface which must be implemented to flag a ServiceDelegate as read- and writeable.
 * The creator of an Virtual File System object must record this information and return
 * it corresponding. There are more optional capabilities of a ServiceConnection.
 */
@Deprecated
public interface ServiceConnectionWriteable extends ServiceConnection
{
    /**
     * Creates a folder and returns it with its children.
     */
    RFolderWithChildren createFolder(String name) throws ServiceException, NetworkException, AuthException, PermissionException, ConflictException;

    /**
     * numBytes gives the length of the content read from istream.
     */
    RFile createFile(RFolder rfolder, String name, long numBytes, InputStream istream) throws ServiceException, NetworkException, AuthException, PermissionException, ConflictException;

    void delete(REntry rentry) throws ServiceException, NetworkException, AuthException,PermissionException;

    /**
     * Returns the file as it is described after the update, which may carry a new version.
     */
    RFile updateFile(RFile rfile, long numBytes, InputStream istream) throws ServiceException, NetworkException, AuthException, PermissionException, ConflictException;
}
