/*
 * Exposes a camera's file storage as a read-only DataSource over plain HTTP. open stores the host
 * and port from the session, and every request then builds its URL from those two values through
 * query, so open must run before resolve or readStream. resolve with an empty path fetches the
 * whole listing from stat and returns a container whose children are blobs; any other path fetches
 * one entry by name. readStream streams a blob's bytes from download, and HTTP transport failures
 * become connection exceptions while all other failures become service exceptions.
 */
package de.brilaro.vfs.ssh;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.http.HTTPBuilder;
import de.brilaro.http.HTTPBuilderException;
import de.brilaro.http.HTTPResponse;
import de.brilaro.http.URLBuilder;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.Collections;
import de.brilaro.vfs.foundation.DSBlob;
import de.brilaro.vfs.foundation.DSContainer;
import de.brilaro.vfs.foundation.DSContainerWithChildren;
import de.brilaro.vfs.foundation.DSEntry;
import de.brilaro.vfs.foundation.DSSession;
import de.brilaro.vfs.foundation.DataSource;
import de.brilaro.vfs.foundation.Hash;
import de.brilaro.vfs.foundation.HashType;
import de.brilaro.vfs.foundation.LazyList;
import de.brilaro.vfs.foundation.Path;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A very limited interface to the storage of the camera, accessed via plain HTTP:
 * 
 * - GET stat: list of blobs
 * - GET stat/<file>: single blob
 * - GET download/<file>: content of a blob
 *
 */
public class VisionietyCamSource implements DataSource
{
   /**
    * Host and port as given in the session. The port is kept as text and parsed on each request by
    * query.
    */
   private String mHost;
   private String mPort;
   
   @Override
   public void open( DSSession csession )
      throws DataSourceConnectionException,
             DataSourceAccessDeniedException,
             DataSourceServiceException
   {
      mHost = csession.get( "host", null );
      mPort = csession.get( "port", null );
      
      // Both values are required, and a missing port raises the same exception as a missing host.
      if( mHost == null || mPort == null )
      {
         throw new DataSourceConnectionException("No host supplied in session");
      }
   }
   
   @Override
   public void close()
      throws DataSourceConnectionException,
             DataSourceServiceException
   {
      // nothing to release, no session is kept
   }

   /**
    * Only the last path element is sent, so blobs are addressed by name alone, as in
    * download/<name>. The builder writes the response body straight into cout.
    */
   @Override
   public void readStream( DSBlob cblob, java.io.OutputStream cout )
      throws DataSourceAccessDeniedException,
             DataSourceEntryNotFoundException,
             DataSourceConnectionException,
             DataSourceServiceException
   {
      try
      {
         HTTPResponse response = new HTTPBuilder().get( query().addPath( "download", cblob.getPath().getName() ), cout );
         if(!response.isOK())
         {
            // Thrown inside the try, so the generic catch below wraps it once more in a new
            // service exception.
            throw new DataSourceServiceException("unexpected responsecode "+response.getCode());
         }
      }
      catch( HTTPBuilderException cex )
      {
         throw new DataSourceConnectionException(cex);
      }
      catch( Exception cex )
      {
         throw new DataSourceServiceException(cex);
      }
   }
  
   
   <T> LazyList<T> wrapInto( final List<T> clist )
   {
      // Adapts an in-memory list to LazyList. The size passes through unchanged, the long index is
      // cast to int, and get and optGet both read the same list.
      return new LazyList<T>()
      {
         
         @Override
         public long size()
         {
            return clist.size();
         }
         
         @Override
         public T get( long cindex )
            throws DataSourceConnectionException,
                   DataSourceEntryNotFoundException,
                   DataSourceAccessDeniedException,
                   IndexOutOfBoundsException
         {
            return clist.get((int)cindex);
         }
         
         @Override
         public T optGet( long cindex )
            throws IndexOutOfBoundsException
         {
            return clist.get((int)cindex);
         }
      };
      
      
   }
   
   /**
    * Builds a fresh http URL from host and port on each call. A non-numeric port throws
    * NumberFormatException here, which the callers' generic catch turns into a service exception.
    */
   private URLBuilder query()
   {
      return new URLBuilder().http().addDomain( mHost ).addPort( Integer.parseInt(mPort) );
   }
   
   @Override
   public DSEntry resolve( Path cpath )
      throws DataSourceAccessDeniedException,
             DataSourceEntryNotFoundException,
             DataSourceConnectionException,
             DataSourceServiceException
   {
      // mHost is set only by open, so resolving before open is refused.
      if(mHost == null)
      {
         throw new DataSourceAccessDeniedException( );
      }
      
      try
      {
         if(cpath.isEmpty()) // stat
         {
            HTTPResponse response = new HTTPBuilder().get( query().addPath("stat") );
            if(!response.isOK())
            {
               throw new DataSourceServiceException("unexpected responsecode "+response.getCode());
            }
            
            // Expects a body like {"list":[{"id":..,"size":..,"mtime":..},...]}. A missing key or
            // a wrong type throws and ends up as a service exception.
            String json = (String) response.getContent( );
            JSONObject jsobj = new JSONObject(json);
            JSONArray jsarr = jsobj.getJSONArray( "list" );
            
            List<DSBlob> children = new ArrayList<DSBlob>();
            for(int i = 0; i < jsarr.length(); i++)
            {
               JSONObject entry = jsarr.getJSONObject(i);
               
               String id = entry.getString("id");
               long size = entry.getLong("size");
               long mtime = entry.getLong("mtime");
               // The etag combines modification time and size, so it changes whenever either value
               // does. For example, mtime 1000 and size 42 give "1000_42".
               String etag = mtime+"_"+size;
               
               // No content hash is known, hence HashType.NONE. Each child's path is its id alone,
               // which matches the single-name lookup in the else branch and in readStream.
               children.add(new DSBlob(id, new Path(id), new Hash(HashType.NONE, null), etag, size, mtime));
            }
            
            // The root has no subcontainers, only the blobs from the listing.
            return new DSContainerWithChildren(cpath.getName(), cpath, Collections.unmodifiableEmptyList(DSContainer.class), wrapInto(children) );
            
         }
         else
         {
            // Looks up stat/<name> using only the last path element, so any parent parts of the
            // path are ignored.
            HTTPResponse response = new HTTPBuilder().get( query().addPath("stat",cpath.getName()) );
            if(!response.isOK())
            {
               throw new DataSourceServiceException("unexpected responsecode "+response.getCode());
            }
            
            String json = (String) response.getContent( );
            JSONObject entry = new JSONObject(json);
            
            String id = entry.getString("id");
            long size = entry.getLong("size");
            long mtime = entry.getLong("mtime");
            String etag = mtime+"_"+size;
            
            // Built exactly like a listing child, so a blob resolved on its own carries the same
            // fields as the one from the listing.
            return new DSBlob(id, new Path(id), new Hash(HashType.NONE, null), etag, size, mtime);
         }
         
         
      }
      catch( HTTPBuilderException cex )
      {
         throw new DataSourceConnectionException(cex);
      }
      catch( Exception cex )
      {
         throw new DataSourceServiceException(cex);
      }
   }
   
   
   @Override
   public <E> E getExtension( Class<E> ctype )
   {
      // No extensions are offered, so callers always get null.
      return null;
   }
   
   

}
