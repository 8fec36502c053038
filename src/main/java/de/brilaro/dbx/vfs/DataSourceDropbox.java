/*
 * Adapts a Dropbox session to the generic DataSource interface so callers can query, read and list
 * Dropbox entries as DTOs. execute hands out a DbxTransaction, and its getAbstraction returns one
 * of several anonymous implementations: query, id and path reads, thumbnails, iterator
 * serialization, blob location, logout and OAuth2. All of them share the mutable mSession field,
 * which updateSession sets and logout clears; most of them return AuthenticationDenied while it is
 * null. Dropbox entries become DTOs through convert, and DBXErr values become DSErr through
 * mapDbxErr. How ids and paths are built depends on idMode.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.core.json.JSONObject;
import de.brilaro.dbx.DBXErr;
import de.brilaro.dbx.DbxEntry;
import de.brilaro.dbx.DbxEntryPager;
import de.brilaro.dbx.DbxMetadataPhoto;
import de.brilaro.dbx.DbxSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

public class DataSourceDropbox implements DataSource {

   /**
    * Data source id. It is the first argument of every Id.create and DTO.define here, and the
    * id-walking loops in the query stop at a segment equal to it.
    */
   public static final String ID = "dropbox";

   /**
    * PathBased uses the entry's lower-cased Dropbox path as its Id; IdBased uses the entry id that
    * Dropbox reports.
    */
   public enum IdMode {
      PathBased, IdBased
   }

   /**
    * Initialised to PathBased; the id read, the id queries and convert all branch on it.
    */
   private IdMode idMode = IdMode.PathBased;
   /**
    * Null until updateSession is called, and null again after logout; abstractions that check it
    * answer AuthenticationDenied instead of calling Dropbox.
    */
   private DbxSession mSession;
   /**
    * Downloads the entry named by an Id, using the Id's segments joined with "/" as the Dropbox
    * path or id.
    */
   private final DSIdRead mDSIdRead = new DSIdRead() {

      @Override
      public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> function) {
         if (mSession == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
         }
         Result<Result<Res, DSErr>, DSErr> res;
         String downloadPath = id.join("/");
         // In IdBased mode a joined value such as "/id:abc" loses its leading slash and becomes
         // "id:abc"; other values are passed on unchanged.
         if (DataSourceDropbox.this.idMode == IdMode.IdBased) {
            if (downloadPath.startsWith("/id:")) {
               downloadPath = downloadPath.substring(1);
            }
         }
         // download nests the callback's own Result inside a DBXErr result. mapDbxErr translates
         // only the outer error, the inner result is returned as is, and castErr re-types a
         // failure. mapDbxErr throws Panic for NotModified or an unmapped type.
         res = mapDbxErr(mSession.download(downloadPath, is -> function.apply(is)));
         if (res.isOk()) {
            return res.get();
         } else {
            return Result.castErr(res);
         }
      }
   };

   /**
    * Path read; unlike the id read, any download error here becomes ResourceNotFound, whatever
    * DBXErr type it had.
    */
   private final DSPathRead mDSPathRead = new DSPathRead() {

      @Override
      public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> function) {
         if (mSession == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
         }
         Result<Res, DSErr> res;

         String pathString = path.join("/");
         Result<Result<Res, DSErr>, DBXErr> r = mSession.download(pathString, p -> {
            return function.apply(p);
         });
         if (r.isOk()) {
            res = r.get();
         } else {
            res = Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
         }
         return res;
      }


   };

   /**
    * Logout only drops the local session and makes no Dropbox call; later requests get
    * AuthenticationDenied until updateSession installs a new one.
    */
   private final DSLogout mDSLogout = new DSLogout() {
      @Override
      public Result<None, DSErr> logout() {
         mSession = null;
         return Result.none();
      }
   };

   /**
    * A thumbnail mapping's id is the ordinal of a DbxSession.ThumbnailSize; mapSize produces it
    * and read turns it back into the enum constant.
    */
   private final DSImageThumbnails mDSImageThumbnails = new DSImageThumbnails() {

      private final DbxSession.ThumbnailSize[] VALUES = DbxSession.ThumbnailSize.values();

      @Override
      public Optional<ThumbnailMapping> mapSize(int width, int height) {
         // When no size fits the requested width and height, no mapping is offered, so the caller
         // cannot request a thumbnail for that size.
         DbxSession.ThumbnailSize size = DbxSession.ThumbnailSize.getFittingSize(width, height);
         if (size == null) {
            return Optional.none();
         }
         return Optional.some(ThumbnailMapping.createWithId(size.ordinal()));
      }

      @Override
      public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping mapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> function) {
         if (mSession == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
         }
         // The mapping id must be an ordinal produced by mapSize; any other value falls outside
         // values() and throws ArrayIndexOutOfBoundsException.
         DbxSession.ThumbnailSize size = DbxSession.ThumbnailSize.values()[(int) mapping.getId()];

         // Lower-casing with Locale.US lets "PHOTO.JPG" match ".jpg"; every other extension, such
         // as .png or .gif, requests PNG.
         String name = id.getLastSegment().toLowerCase(Locale.US);
         DbxSession.ThumbnailFormat format;
         if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            format = DbxSession.ThumbnailFormat.JPEG;
         } else {
            format = DbxSession.ThumbnailFormat.PNG;
         }

         Result<Result<Res, DSErr>, DBXErr> res = mSession.getThumbnail(id.join("/"), format, size, p -> {
            return function.apply(p);
         });
         if (res.isOk()) {
            return res.get();
         } else {
            return Result.err(mapDbxErr(res));
         }
      }
   };

   /**
    * Tries four query kinds in fixed order (by id, by path, children by id, children by path); the
    * first that matches handles the query, and if none matches it returns invalidQuery.
    */
   private final DSQuery mDSQuery = new DSQuery() {

      @Override
      public Result<Capabilities, DSErr> getCapabilities() {
         return mCapabilities;
      }

      @Override
      public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> function) {
         List<DTO> lst;
         if (mSession == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
         }
         boolean supportDimensions;
         // An empty projection means every field is wanted, so image dimensions are requested;
         // otherwise they are requested only when DTPixelRotatedDimension is projected. The flag
         // is passed to getMetadata and listFolder.
         if (query.getProjection().getProjections().isEmpty()) {
            supportDimensions = true;
         } else {
            supportDimensions = query.getProjection().getProjections().contains(DTPixelRotatedDimension.class);
         }
         String temppath = "";
         Optional<?> q = Queries.getMaster(QueryByFilterId.class).apply(query);
         if (q.isPresent()) {
            QueryByFilterId.QueryByFilterIdAccess idAccess = (QueryByFilterId.QueryByFilterIdAccess) q.get();
            // An Id with no segments stands for the root, which getRoot builds locally without
            // asking Dropbox.
            if (idAccess.getId().getSegmentCount() == 0) {
                    return function.apply(getRoot(query));
            }
            // collect the segments following this data source's id into a relative path
            String isEqual = idAccess.getId().getLastSegment();
            // Walks backward from the last segment, prepending each segment plus "/", until the
            // segment just read equals getId(). For segments "a","b" with neither equal to
            // getId(), the loop runs to index -1 and yields "a/b/". If the last segment itself
            // equals getId(), the loop never runs and temppath stays empty.
            int sinvIDIndex = idAccess.getId().getSegmentCount() - 1;
            while (sinvIDIndex >= 0 && !isEqual.equals(getId())) {
               isEqual = idAccess.getId().getSegment(sinvIDIndex);
               temppath = idAccess.getId().getSegment(sinvIDIndex) + "/" + temppath;
               sinvIDIndex--;
            }
            // IdBased mode needs the relative path to begin with "id", so an empty or plain path
            // gives ResourceNotFound before Dropbox is called.
            if (DataSourceDropbox.this.idMode == IdMode.IdBased) {
               if (!temppath.startsWith("id")) {
                  return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Ids have to start with id!"));
               }
            } else if (DataSourceDropbox.this.idMode == IdMode.PathBased && !temppath.isEmpty()) {
               temppath = "/" + temppath;
            }

            // Strips the trailing slash the loop leaves, so "/a/b/" becomes "/a/b"; an empty path
            // stays empty.
            if (!temppath.isEmpty()) {
               temppath = temppath.substring(0, temppath.length() - 1);
            }

            // A single metadata lookup; on success the one DTO is wrapped in a list iterator,
            // otherwise the mapped error is returned.
            Result<DbxEntry, DBXErr> metadata = mSession.getMetadata(temppath, supportDimensions);
            Result<DTO, DSErr> temp = convert(metadata);
            if (temp.isOk()) {
               lst = new ArrayList<>(1);
               lst.add(temp.get());
               return function.apply(new DbxListIterator(DataSourceDropbox.this, query, lst));
            }
            return Result.castErr(temp);

         }

         q = Queries.getMaster(QueryByFilterPath.class).apply(query);
         if (q.isPresent()) {
            QueryByFilterPath.QueryByFilterPathAccess pathAccess = (QueryByFilterPath.QueryByFilterPathAccess) q.get();
            // Only the joined value "/" is treated as the root shortcut; any other path goes to
            // getMetadata.
            temppath = pathAccess.getPath().join("/");
            if (temppath.equals("/")) {
               return function.apply(getRoot(query));

            }
            Result<DbxEntry, DBXErr> metadata = mSession.getMetadata(temppath, supportDimensions);
            Result<DTO, DSErr> temp = convert(metadata);
            if (temp.isOk()) {
               lst = new ArrayList<>(1);
               lst.add(temp.get());
               return function.apply(new DbxListIterator(DataSourceDropbox.this, query, lst));
            }
            return Result.castErr(temp);
         }

         q = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
         if (q.isPresent()) {
            QueryByFilterIdChildren.QueryByFilterIdChildrenAccess parentAccess = (QueryByFilterIdChildren.QueryByFilterIdChildrenAccess) q.get();
            // Same backward walk as the id query, here over the parent Id, building the folder
            // path to list.
            String isEqual = parentAccess.getParentId().getLastSegment();
            int sinvIDIndex = parentAccess.getParentId().getSegmentCount() - 1;
            while (sinvIDIndex >= 0 && !isEqual.equals(getId())) {
               isEqual = parentAccess.getParentId().getSegment(sinvIDIndex);
               temppath = parentAccess.getParentId().getSegment(sinvIDIndex) + "/" + temppath;
               sinvIDIndex--;
            }

            if (temppath == null) {
               return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Parent is null!"));
            }

            // In IdBased mode only the root (empty path) can be listed; a non-empty parent gives
            // QueryNotSupported. In PathBased mode a leading "/" is added as in the id query.
            if (DataSourceDropbox.this.idMode == IdMode.IdBased && temppath.length() > 0) {
               return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported, "This query type is not yet supported by the Dropbox-API!"));
            } else if (DataSourceDropbox.this.idMode == IdMode.PathBased && !temppath.isEmpty()) {
               temppath = "/" + temppath;
            }

            if (!temppath.isEmpty()) {
               temppath = temppath.substring(0, temppath.length() - 1);
            }

            String pathString = temppath;
            // The pager from listFolder is handed to DbxIterator, which bears this data source.
            Result<DbxEntryPager, DBXErr> metadata = mSession.listFolder(pathString, supportDimensions);
            if (metadata.isOk()) {
               DbxEntryPager pager = metadata.get();
               return function.apply(new DbxIterator(DataSourceDropbox.this, pager));
            }
            // A missing or malformed parent folder yields an empty listing, via a DbxIterator with
            // a null pager, rather than an error; other failures are mapped.
            if (metadata.getErr().getType() == DBXErr.DBXErrType.PathNotFound || metadata.getErr().getType() == DBXErr.DBXErrType.MalformedPath) {
               return getEmptyIterator(function, null);
            } else {
               return Result.castErr(mapDbxErr(metadata));
            }
         }

         q = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
         if (q.isPresent()) {
            QueryByFilterPathChildren.QueryByFilterPathChildrenAccess parentPathAccess = (QueryByFilterPathChildren.QueryByFilterPathChildrenAccess) q.get();
            // Joins with File.separator, which is "/" on Unix-like systems and "\" on Windows.
            // There is no root shortcut, and every listFolder error is mapped and returned.
            temppath = parentPathAccess.getParentPath().join(File.separator);
            Result<DbxEntryPager, DBXErr> metadata = mSession.listFolder(temppath, supportDimensions);
            if (metadata.isOk()) {
               DbxEntryPager pager = metadata.get();
               return function.apply(new DbxIterator(DataSourceDropbox.this, pager));
            }
            return Result.castErr(mapDbxErr(metadata));
         }
         return Result.err(DSErr.invalidQuery(query));
      }
   };

   /**
    * Builds a directory DTO for the root locally, with only an empty Id, the Directory entry type
    * and the root path set.
    */
   private Iterator<DTO> getRoot(DSQuery.Query query) {
      DTO dto = DTOBuilder.define(getId())
              .put(DTId.class, new DTId(Id.createEmpty(getId())))
              .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
              .put(DTPath.class, new DTPath(Path.getRoot()))
              .create();
      List<DTO> dtos = new ArrayList<>(1);
      dtos.add(dto);
      return new DbxListIterator(DataSourceDropbox.this, query, dtos);
   }

   /**
    * Wraps the given pager (null at its only call site) in a DbxIterator and hands it to the
    * caller's function.
    */
   private <T> Result<T, DSErr> getEmptyIterator(Function<Result<T, DSErr>, Iterator<DTO>> function, DbxEntryPager pager) {
      return function.apply(new DbxIterator(DataSourceDropbox.this, pager));
   }

   /**
    * The ".tag" field records which iterator class was written, "list" or "dbx", so unmarshal can
    * choose the matching fromJson.
    */
   private final DSIteratorSerializer mDSIteratorSerializer = new DSIteratorSerializer() {
      @Override
      public Result<JSONObject, DSErr> marshal(Iterator<DTO> iterator, @Nullable DTOLoopInterceptor interceptor) throws ClassCastException {
         try {
            JSONObject j;
            if (iterator instanceof DbxListIterator) {
               j = ((DbxListIterator) iterator).toJson(interceptor);
               j.put(".tag", "list");
            } else {
               if (iterator instanceof DbxIterator) {
                  j = ((DbxIterator) iterator).toJson();
                  j.put(".tag", "dbx");
               } else {
                  // This Panic is caught below, so an iterator of another class comes back as a
                  // DSErr built by DSErr.auto rather than as a thrown exception.
                  throw new Panic("This is none of my iterators!!!");
               }
            }
            return Result.ok(j);
         } catch (Exception e) {
            return Result.err(DSErr.auto(e));
         }


      }

      @Override
      public Result<Iterator<DTO>, DSErr> unmarshal(JSONObject json) {
         // Unmarshal needs a session because rebuilt iterators are bound to this data source;
         // marshal does not check it.
         if (mSession == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
         }
         try {
            String tag = json.getString(".tag");
            if (tag.equals("list")) {
               return Result.ok(DbxListIterator.fromJson(DataSourceDropbox.this, json));
            } else if (tag.equals("dbx")) {
               return Result.ok(DbxIterator.fromJson(DataSourceDropbox.this, json));
            } else {
               throw new Panic("This is none of my iterators!!!");
            }
         } catch (Exception e) {
            return Result.err(DSErr.auto(e));
         }
      }
   };

   /**
    * Finds entries whose name matches the DTO's readable name, collecting every entry on every
    * returned page.
    */
   private final DSBlobLocator mDSBlobLocator = new DSBlobLocator() {


      @Override
      public Result<List<DTO>, DSErr> locate(DTO dto, int waterlevel) {
         if (mSession == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
         }
         String mFinding = DS.getReadableName(dto);

         // The readable name is the search term and waterlevel is passed on unchanged; a search
         // error is mapped and returned before any result is built.
         Result<DbxEntryPager, DBXErr> res = getSession().searchFor("", mFinding, 0, waterlevel);

         if (res.hasErr()) {
            return Result.err(mapDbxErr(res));
         }


         List<DTO> results = new ArrayList<>(8);
         for (DbxEntryPager.DbxPage page : res.get().getPages()) {
            for (DbxEntry entry : page.getEntries()) {
               // Each entry is wrapped in an ok Result so the shared convert can be reused; if
               // get() fails on a conversion error, the catch below skips that entry.
               Result<DbxEntry, DBXErr> res2 = Result.ok(entry);
               try {
                  results.add(convert(res2).get());
               } catch (Throwable e) {
                  //best effort, entries that fail to convert are skipped
               }
            }
         }
         return Result.ok(results);
      }
   };


   /**
    * Built once per instance and returned by getCapabilities. The pixel-dimension projection is
    * declared optional because convert adds it only for files that carry photo metadata.
    */
   private final Result<Capabilities, DSErr> mCapabilities = Result.ok(
           Capabilities.CapabilitiesBuilder
                   .declare()
                   .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                   .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                   .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
                   .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
                   .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
                   .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
                   .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                   .addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationOAuth2.class))
                   .addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class))
                   .addAbstraction(Capabilities.Cap.guaranteed(DSBlobLocator.class))
                   .addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
                   .addProjection(Capabilities.Cap.guaranteed(DTId.class))
                   .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
                   .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
                   .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
                   .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
                   .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
                   .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
                   .addProjection(Capabilities.Cap.optional(DTPixelRotatedDimension.class, "only available for images and videos supported by dropbox"))
                   .create()
   );

   /**
    * Package-private; installs the session used by every abstraction and by the iterators built
    * here.
    */
   void updateSession(DbxSession session) {
      mSession = session;
   }

   DbxSession getSession() {
      return mSession;
   }


   /**
    * Only None and Default isolation are accepted. Each call gets a new DbxTransaction, but every
    * abstraction except OAuth2 is a shared field of this instance.
    */
   @Override
   public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
      if (isolationLevel == IsolationLevel.None || isolationLevel == IsolationLevel.Default) {
         return function.apply(new DbxTransaction());
      }
      return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
   }

   @Override
   public String getId() {
      return ID;
   }

   /**
    * mapDbxErr runs first, so a failed lookup passes through as a DSErr. On success the DTO's path
    * comes from the lower-cased Dropbox path, while DTDisplayName keeps the entry's own name.
    */
   Result<DTO, DSErr> convert(Result<DbxEntry, DBXErr> res) {
      return mapDbxErr(res).ifOk(entry -> {
         DTOBuilder rBuilder = DTO.define(getId());

         Path p = Path.parse(entry.getPathLower()).get();

         // In IdBased mode DTParentId is always the empty Id, whatever folder the entry lives in.
         if (DataSourceDropbox.this.idMode == IdMode.IdBased) {
            rBuilder.put(DTId.class, new DTId(Id.create(getId(), entry.getId())));
            rBuilder.put(DTParentId.class, new DTParentId(Id.create(getId())));
         } else if (DataSourceDropbox.this.idMode == IdMode.PathBased) {
            rBuilder.put(DTId.class, new DTId(Id.create(getId(), p)));
            // In PathBased mode the parent Id is built from the parent path; an entry without a
            // parent path gets the empty Id, like the root.
            if (p.getParent().isPresent()) {
               rBuilder.put(DTParentId.class, new DTParentId(Id.create(getId(), p.getParent().get())));
            } else {
               rBuilder.put(DTParentId.class, new DTParentId(Id.create(getId())));
            }
         }
         rBuilder.put(DTPath.class, new DTPath(p));
         if (p.getParent().isPresent()) {
            rBuilder.put(DTParentPath.class, new DTParentPath(p.getParent().get()));
         }
         rBuilder.put(DTDisplayName.class, new DTDisplayName(entry.getName()));
         // Files get revision, server modification time, size and the Regular type, plus width and
         // height when photo metadata is present.
         if (entry instanceof DbxEntry.DbxFile) {
            rBuilder.put(DTRevision.class, new DTRevision(((DbxEntry.DbxFile) entry).getRevision()));
            rBuilder.put(DTLastMod.class, new DTLastMod(((DbxEntry.DbxFile) entry).getModServer()));
            rBuilder.put(DTBlobSize.class, new DTBlobSize(((DbxEntry.DbxFile) entry).getSize()));
            rBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
            if (((DbxEntry.DbxFile) entry).getMetadataPhoto().isPresent()) {
               DbxEntry.DbxFile file = (DbxEntry.DbxFile) entry;
               DbxMetadataPhoto metadataPhoto = file.getMetadataPhoto().get();
               DTPixelRotatedDimension.Dimension dimension = new DTPixelRotatedDimension.Dimension(metadataPhoto.getWidth(), metadataPhoto.getHeight());
               rBuilder.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(dimension));
            }
         } else if (entry instanceof DbxEntry.DbxFolder) {
            rBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));

            // Folders get their DbxFolder object's hashCode as a decimal string for the revision
            // and 0 for the last-modified time. An entry that is neither file nor folder gets no
            // entry type, revision or time.
            rBuilder.put(DTRevision.class, new DTRevision(Integer.toString(((DbxEntry.DbxFolder) entry).hashCode())));
            rBuilder.put(DTLastMod.class, new DTLastMod(0L));
         }
         return Result.ok(rBuilder.create());
      });
   }

   /**
    * Passes ok values through and maps each DBXErr type to a DSErr. PathNotFound and MalformedPath
    * become ResourceNotFound, and TooManyEntries and QuotaExceeded become NoSpaceLeft. NotModified
    * and any unlisted type throw Panic instead of returning an error.
    */
   static <T> Result<T, DSErr> mapDbxErr(Result<T, DBXErr> res) {
      if (res.isOk()) {
         return Result.ok(res.get());
      }
      DBXErr err = res.getErr();
      DSErr mapped;
      DBXErr.DBXErrType type = err.getType();
      // The description is used only for the throttle error and is empty when the DBXErr has none.
      String errDescription = err.getDescription().isPresent() ? err.getDescription().get() : "";
      switch (type) {
         case BadInputParameter:
            mapped = new DSErr(DSErr.DSErrType.ProtocolError, err);
            break;
         case NotModified:
            throw new Panic("NotModified is not a public value");
         case Unauthorized:
            mapped = new DSErr(DSErr.DSErrType.AuthenticationDenied, err);
            break;
         case ProtocolError:
            mapped = new DSErr(DSErr.DSErrType.ProtocolError, err);
            break;
         case TemporarilyUnavailable:
            mapped = DSErr.downErr(err.asException());
            break;
         case TooManyEntries:
            mapped = new DSErr(DSErr.DSErrType.NoSpaceLeft, err);
            break;
         case TooManyRequests:
            mapped = DSErr.throttleErr(errDescription);
            break;
         case UnsupportedImage:
            mapped = new DSErr(DSErr.DSErrType.ChannelError, err);
            break;
         case MalformedPath:
            mapped = new DSErr(DSErr.DSErrType.ResourceNotFound, err);
            break;
         case QuotaExceeded:
            mapped = new DSErr(DSErr.DSErrType.NoSpaceLeft, err);
            break;
         case ProtocolGarbage:
            mapped = new DSErr(DSErr.DSErrType.ChannelError, err);
            break;
         case PathNotFound:
            mapped = new DSErr(DSErr.DSErrType.ResourceNotFound, err);
            break;
         case BadOAuth:
            mapped = new DSErr(DSErr.DSErrType.ServiceUnavailable, err);
            break;
         case Http:
            mapped = DSErr.channelIoErr(err);
            break;
         default:
            throw new Panic("implement me " + type);
      }
      return Result.err(mapped);
   }

   /**
    * The transaction is also the DSRemote abstraction and returns itself for that class.
    */
   private class DbxTransaction implements DataSourceTransaction, DSRemote {

      @Override
      @SuppressWarnings("unchecked")
      public <T> Result<T, DSErr> getAbstraction(Class<T> aClass) {
         if (aClass == DSQuery.class) {
            return Result.ok((T) mDSQuery);
         } else if (aClass == DSImageThumbnails.class) {
            return Result.ok((T) mDSImageThumbnails);
         } else if (aClass == DSAuthenticationOAuth2.class) {
            // A new OAuth2 object bound to this data source is made on each request, unlike the
            // other abstractions, which are shared.
            return Result.ok((T) new DbxDSAuthenticationOAuth2(DataSourceDropbox.this));
         } else if (aClass == DSPathRead.class) {
            return Result.ok((T) mDSPathRead);
         } else if (aClass == DSIdRead.class) {
            return Result.ok((T) mDSIdRead);
         } else if (aClass == DSIteratorSerializer.class) {
            return Result.ok((T) mDSIteratorSerializer);
         } else if (aClass == DSBlobLocator.class) {
            return Result.ok((T) mDSBlobLocator);
         } else if (aClass == DSLogout.class) {
            return Result.ok((T) mDSLogout);
         } else if (aClass == DSRemote.class) {
            return Result.ok((T) (this));
         }
         // Any class not listed above, including subtypes of the listed interfaces, gives
         // invalidAbstraction, because the match is by class identity.
         return Result.err(DSErr.invalidAbstraction(aClass));
      }
   }
}
