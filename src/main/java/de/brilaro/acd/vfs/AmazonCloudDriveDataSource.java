/*
 * Exposes a cloud drive account as a virtual file system data source. A caller first gets a
 * DSSession from authenticate, which stores the client and token as JSON strings, then passes it
 * to open, which rebuilds the remote session held in mSession. resolve and getExif both use that
 * session, and close drops it. Remote folders become containers whose children are converted
 * lazily, and files become blobs, or images when EXIF data is present. Each remote Result goes
 * through unwrap, which returns the value or throws a data source exception chosen by error type.
 */
package de.brilaro.acd.vfs;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;

import de.brilaro.acd.ACDClient;
import de.brilaro.acd.ACDErr;
import de.brilaro.acd.ACDToken;
import de.brilaro.acd.File;
import de.brilaro.acd.Folder;
import de.brilaro.acd.MetaData;
import de.brilaro.acd.Node;
import de.brilaro.acd.NodeList;
import de.brilaro.acd.Service;
import de.brilaro.acd.Session;
import de.brilaro.core.json.JSONObject;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.Collections;
import de.brilaro.vfs.foundation.DSBlob;
import de.brilaro.vfs.foundation.DSContainer;
import de.brilaro.vfs.foundation.DSContainerWithChildren;
import de.brilaro.vfs.foundation.DSEntry;
import de.brilaro.vfs.foundation.DSImage;
import de.brilaro.vfs.foundation.DSPreview;
import de.brilaro.vfs.foundation.DSSession;
import de.brilaro.vfs.foundation.DataSource;
import de.brilaro.vfs.foundation.Hash;
import de.brilaro.vfs.foundation.HashType;
import de.brilaro.vfs.foundation.LazyList;
import de.brilaro.vfs.foundation.Path;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionExif;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionPreview;

import java.io.OutputStream;

import std.Lang;
import std.Result;

public class AmazonCloudDriveDataSource implements DataSource, DataSourceExtensionPreview, DataSourceExtensionExif {

  /**
   * Session keys under which authenticate stores the JSON that open reads back.
   */
  public static final String CLIENT_JSON = "CLIENT_JSON";
  public static final String TOKEN_JSON = "TOKEN_JSON";

  /**
   * Set by open and cleared by close; resolve and getExif dereference it, so open must run before
   * either.
   */
  private Session mSession;

  /**
   * Convenience method which creates a session for the given client and token, storing both as json so that the
   * result can be passed to {@link #open(DSSession)}.
   *
   * @param client the client define the application
   * @param token  the token defines the user
   * @return the result of the session lookup, carrying the created session
   */
  public static Result<DSSession, ACDErr> authenticate(ACDClient client, ACDToken token) {
    // The session fetched here only checks that the token works and is then discarded; open later
    // builds a fresh session from the stored JSON.
    return Service.create(client).getSession(token).match(session -> {

      DSSession session1 = new DSSession();
      session1.put(CLIENT_JSON, client.toJson().toString());
      session1.put(TOKEN_JSON, token.toJson().toString());
      return Result.ok(session1);
    });
  }


  @Override
  public void open(DSSession session) throws DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
    // Both keys must have been filled, as authenticate does, or the JSON parsing has no input.
    ACDClient client = new ACDClient(new JSONObject(session.get(CLIENT_JSON, null)));
    ACDToken token = new ACDToken(new JSONObject(session.get(TOKEN_JSON, null)));
    mSession = unwrap(Service.create(client).getSession(token));
  }

  @Override
  public void close() throws DataSourceConnectionException, DataSourceServiceException {
    mSession = null;
  }

  @Override
  public DSEntry resolve(Path path) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException {
    // An empty path stands for the root. Otherwise the last name is used as a node id, because
    // child paths below are built by appending child.getId(), not the child's display name.
    if (path.getNameCount() == 0) {
      return convert(path, unwrap(mSession.getRootNode()));
    } else {
      return convert(path, unwrap(mSession.getNode(path.getName())));
    }
  }

  /**
   * Throws a service exception for any node kind other than folder or file.
   */
  private DSEntry convert(Path path, Node node) throws DataSourceServiceException {
    switch (node.getKind()) {
      case FOLDER:
        Folder folder = (Folder) node;

        // Both child listings are fetched up front, so resolving a folder costs two remote calls
        // even if its lists are never read.
        NodeList childrenFolders = unwrap(folder.getChildren(Node.NodeKind.FOLDER));
        NodeList childrenFiles = unwrap(folder.getChildren(Node.NodeKind.FILE));

        LazyList<DSContainer> folderList = Collections.unmodifiableCachedArrayList(new LazyList<DSContainer>() {
          @Override
          public long size() {
            return childrenFolders.getSize();
          }

          @Override
          public DSContainer get(long index) throws DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceAccessDeniedException, IndexOutOfBoundsException {
            Node child = unwrap(childrenFolders.get((int) index));
            // Subfolders get an empty blob list, so their contents appear only when their own path
            // is resolved.
            return new DSContainer(child.getName(), new Path(path, child.getId()), Collections.unmodifiableEmptyList(DSBlob.class));
          }

          @Override
          public DSContainer optGet(long index) throws IndexOutOfBoundsException {
            return null;
          }
        });

        LazyList<DSBlob> fileList = Collections.unmodifiableCachedArrayList(new LazyList<DSBlob>() {
          @Override
          public long size() {
            return childrenFiles.getSize();
          }

          @Override
          public DSBlob get(long index) throws DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceAccessDeniedException, IndexOutOfBoundsException {
            Node child = unwrap(childrenFiles.get((int) index));
            // Each file child is converted only when get is called for its index, including its
            // metadata lookup.
            return convert(new Path(path, child.getId()), (File) child);
          }

          @Override
          public DSBlob optGet(long index) throws IndexOutOfBoundsException {
            return null;
          }
        });
        return new DSContainerWithChildren(folder.getName(), path, folderList, fileList);
      case FILE:
        return convert(path, (File) node);
    }

    throw new DataSourceServiceException("unkown kind: " + node.getKind());
  }

  /**
   * Fetches the metadata once and reuses it for the hash, size and image check.
   */
  private DSBlob convert(Path path, File file) {
    MetaData metaData = unwrap(file.getMetaData());
    // An image without EXIF data is returned as a plain blob, since width, height and orientation
    // come only from the EXIF tags.
    if (metaData.isImage() && metaData.getExif().isPresent()) {
      // The numeric version becomes the blob's version string through concatenation; for example,
      // version 3 becomes "3".
      DSBlob blob = new DSBlob(file.getName(), path, new Hash(HashType.MD5, metaData.getHashMD5()), file.getVersion() + "", metaData.getSize(), file.getLastModifiedAt());
      MetaTags.IExifRead exif = metaData.getExif().get();
      ImageInfo imageInfo = new ImageInfo(new Dimension(exif.getImageWidth().intValue(), exif.getImageHeight().intValue()), exif.getOrientation());
      DSImage image = new DSImage(blob, imageInfo);
      return image;
    } else {
      return new DSBlob(file.getName(), path, new Hash(HashType.MD5, metaData.getHashMD5()), file.getVersion() + "", metaData.getSize(), file.getLastModifiedAt());
    }
  }

  @Override
  public <E> E getExtension(Class<E> type) {
    // The data source itself implements both extensions. Any other extension type gets null.
    if (type == DataSourceExtensionPreview.class || type == DataSourceExtensionExif.class) {
      return (E) this;
    }

    return null;
  }

  @Override
  public MetaTags.IExifRead getExif(Path path) throws DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceAccessDeniedException, DataSourceServiceException {
    String id = path.getName();
    Node node = unwrap(mSession.getNode(id));
    switch (node.getKind()) {
      case FILE:
        File file = (File) node;
        MetaData metaData = unwrap(file.getMetaData());
        // Non-images and images without EXIF data get an empty Exif object rather than an error.
        // Only non-file nodes are treated as not found.
        if (metaData.isImage() && metaData.getExif().isPresent()) {
          return metaData.getExif().get();
        } else {
          return new MetaTags.Exif();
        }
      default:
        throw new DataSourceEntryNotFoundException("not a file " + path);
    }

  }


  @Override
  public DSPreview mapPreview(DSBlob blob, int width, int height, String imageFormat) {
    // Blobs that are not DSImage instances get no preview, because of the unmatched branch.
    return Lang.match(blob, Lang.unmatched(b -> null),
        Lang.is(DSImage.class,
            image -> {
              // The larger requested side picks the box. For 300 by 500, l is 500, and the first
              // ViewBoxSize in declaration order whose size is at least 500 gives a square preview
              // of that size. If no size is large enough, null is returned.
              int l = Math.max(width, height);
              for (File.ViewBoxSize size : File.ViewBoxSize.values()) {
                if (l <= size.getSize()) {
                  return new DSPreview(image, size.getSize(), size.getSize(), imageFormat);
                }
              }
              return null;
            }
        )
    );
  }

  private File.ViewBoxSize convert(DSPreview preview) {
    for (File.ViewBoxSize size : File.ViewBoxSize.values()) {
      if (size.getSize() == preview.getWidth()) {
        return size;
      }
    }

    throw new InternalError(preview.toString());
  }

  @Override
  public void readStream(DSBlob blob, OutputStream outputStream) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException {

  }

  //returns the value or throws the matching data source exception in case of error
  private static <E> E unwrap(Result<E, ACDErr> result) {
    // A successful result passes straight through. An error is always converted into one of three
    // data source exceptions, with the original error attached as the cause.
    return result.match(
        val -> val,
        err -> {
          switch (err.getType()) {
            // Authentication and authorization errors map to access denied.
            case InvalidAuthToken:
            case InvalidGrant:
            case Unauthorized:
              Lang.throwUncheckedException(new DataSourceAccessDeniedException(err.toString(), err.asException()));
          }

          switch (err.getType()) {
            // Transport failures map to connection errors. Every other error type falls through to
            // a service exception.
            case Http:
            case BrokenChannel:
              Lang.throwUncheckedException(new DataSourceConnectionException(err.toString(), err.asException()));
          }
          Lang.throwUncheckedException(new DataSourceServiceException(err.toString(), err.asException()));
          //unreachable
          throw new InternalError();
        }
    );
  }
}
