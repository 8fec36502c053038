/*
 * Exposes SMB shares as a data source transaction: it reads file contents by id, answers two query
 * forms by listing or opening SmbFile entries, and turns query results to and from JSON. The
 * constructor starts filling a shared base context on an executor, and methods that need that
 * context wait on it first. Host and credentials are stored on the DataSourceSmb by
 * updateAuthentication. An authenticated context is built lazily in getSmbFile and closed on
 * re-authentication or logout, always under a lock on the source. Query results become DTOs held
 * in a DtoArrayIt, which marshal and unmarshal convert to and from an object with "query" and
 * "results" keys.
 */
package de.brilaro.vfs.smb.ds;

import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.annotation.Nullable;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.context.BaseContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * A transaction on smb based resources.
 */
public class SmbTransaction implements DataSourceTransaction, DSIdRead, DSPathRead, DSAuthenticationServer,
        DSQuery, DSIteratorSerializer, DSLogout, DSRemote {
    /**
     * Static executor shared by every transaction; each constructor submits its base-context setup
     * here instead of running it on the caller's thread.
     */
    private static ForkedExecutorService mInitExecutor = new ForkedExecutorService(1, null);
    /**
     * Limited set: the three isolation levels plus the authentication and serializer abstractions,
     * with no queries or projections.
     */
    private static Capabilities myCapsWhenNotLoggedIn = Capabilities.CapabilitiesBuilder
            .declare()
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
            .addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationServer.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class))
            .create();

    /**
     * getCapabilities always returns this set. Its two queries are the two forms withEntries
     * handles, and its projections are fields that createDTO fills.
     */
    private static Capabilities myCapsWhenLoggedIn = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationServer.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
            .create();


    /**
     * Filled once by the executor task from the constructor; readers call await before get so they
     * never see it unset.
     */
    private ConditionalValue<BaseContext> smbContext = new ConditionalValue<>();
    /**
     * Created on first use in getSmbFile and reused for every later file. updateAuthentication and
     * logout close it and reset it to null. It is read and written only while holding the lock on
     * mySource.
     */
    private CIFSContext smbAuthenticatedContext = null;
    private DataSourceSmb mySource;


    /**
     * Only the None, Best and Default isolation levels are accepted; any other level throws
     * UnsupportedIsolationLevel. The constructor returns before the base context is ready.
     */
    public SmbTransaction(DataSource.IsolationLevel isolationLevel, DataSourceSmb source) throws Err.ErrException {
        if (isolationLevel != DataSource.IsolationLevel.None && isolationLevel != DataSource.IsolationLevel.Best && isolationLevel != DataSource.IsolationLevel.Default) {
            throw new Err.ErrException(new DSErr(DSErr.DSErrType.UnsupportedIsolationLevel), 0);
        }

        mySource = source;

        mInitExecutor.submit(() -> {
            SingletonContext baseContext = SingletonContext.getInstance();
            smbContext.set(baseContext);
        });
    }

    /**
     * Blocks until the base context exists, then builds the file on the shared authenticated
     * context. The credentials argument is used only when no context exists yet, so new
     * credentials take effect only after the old context has been cleared.
     */
    protected SmbFile getSmbFile(String url, NtlmPasswordAuthentication credentials)
            throws MalformedURLException, InterruptedException, Err.ErrException {
        smbContext.await();
        synchronized (mySource) {
            if (smbAuthenticatedContext == null) {
                smbAuthenticatedContext = smbContext.get().withCredentials(credentials);
            }
            return new SmbFile(url, smbAuthenticatedContext);
        }
    }

    /**
     * A null name is replaced by "localhost". The current authenticated context is closed first,
     * so the next getSmbFile call rebuilds it. With test set, the host root is listed before
     * anything is stored; any failure returns an error and leaves the source's host and
     * credentials unchanged.
     */
    @Override
    public Result<None, DSErr> updateAuthentication(String name, String user, String password, boolean test) {
        if (name == null) {
            name = "localhost";
        }
        NtlmPasswordAuthentication auth;
        try {
            smbContext.await();
            synchronized (mySource) {
                if (smbAuthenticatedContext != null) {
                    smbAuthenticatedContext.close();
                    smbAuthenticatedContext = null;
                }
            }
            auth = new NtlmPasswordAuthentication(smbContext.get(), null, user, password);
        } catch (Exception ex) {
            return Result.err(DSErr.auto(ex));
        }
        if (test) {
            try {
                SmbFile file = new SmbFile("smb://" + name, smbContext.get().withCredentials(auth));
                file.list();
                file.close();
            } catch (MalformedURLException ex) {
                // probably invalid name given
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, ex));
            } catch (SmbAuthException ex) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, ex));
            } catch (SmbException ex) {
                // mostly an ntstatus problem
                return Result.err(new DSErr(tryToTranslateNTStatus(ex), ex));
            } catch (Exception ex) {
                return Result.err(DSErr.auto(ex));
            }
        }

        // Reached only when the test passed or was skipped; host and credentials are set together
        // under the lock.
        synchronized (mySource) {
            mySource.setCredentials(auth);
            mySource.setHost(name);
        }

        return Result.none();
    }

    /**
     * Succeeds for any interface this class implements, by returning the transaction itself; any
     * other class gives an invalidAbstraction error.
     */
    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            return Result.ok((T) this);
        }

        return Result.err(DSErr.invalidAbstraction(clazz));

    }

    @Override
    public Result<Capabilities, DSErr> getCapabilities() {
        return Result.ok(myCapsWhenLoggedIn);
    }

    @Override
    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> receiver) {
        // Without both a host and credentials from updateAuthentication, no query can build an SMB
        // URL, so it fails early.
        if (mySource.getHost() == null || mySource.getCredentials() == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
        }

        // The children query is tried first. The id query is tried only if this one does not
        // match, and a query matching neither gives invalidQuery.
        Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> queryByFilterIdChildrenAccess = Queries
                .getMaster(QueryByFilterIdChildren.class).apply(query);

        if (queryByFilterIdChildrenAccess.isPresent()) {

            SmbFile parent = null;
            SmbFile[] files = null;
            try {
                // query by filter id children

                try {
                    // The parent is opened in folder form, with a trailing slash. If it is
                    // missing, unreadable, hidden, dot-named or not a directory, the result is an
                    // empty listing, not an error.
                    parent = openExisting(queryByFilterIdChildrenAccess.get().getParentId(), true);
                    if (parent == null || SmbTransaction.getType(parent) != DTEntryType.EntryType.Directory) {
                        files = new SmbFile[0];
                    } else {
                        files = parent.listFiles();
                    }
                    // DtoArrayIt turns every file into a DTO in its constructor. This is why the
                    // finally block can close the files after receiver returns without affecting
                    // the iterator.
                    return receiver.apply(new DtoArrayIt(mySource, query, files));
                } catch (SmbException ex) {
                    // A status that translates to ResourceNotFound still calls the receiver, with
                    // an empty iterator; every other status becomes an error.
                    DSErr.DSErrType derivedErr = tryToTranslateNTStatus(ex);
                    if (derivedErr == DSErr.DSErrType.ResourceNotFound) {
                        // just use an empty iterator
                        return receiver.apply(new DtoArrayIt(mySource, query, new SmbFile[0]));
                    }
                    return Result.err(new DSErr(derivedErr, ex));
                }
            } finally {
                if (parent != null) {
                    parent.close();
                }
                // files stays null if openExisting or the type check throws before listing, and
                // then only the parent is closed.
                if (files != null && files.length > 0) {
                    for (SmbFile f : files) {
                        f.close();
                    }
                }
            }

        }

        // query by filter id
        Optional<QueryByFilterId.QueryByFilterIdAccess> queryByFilterIdAccess = Queries
                .getMaster(QueryByFilterId.class).apply(query);
        if (queryByFilterIdAccess.isPresent()) {
            Id fileid = queryByFilterIdAccess.get().getId();
            SmbFile file = null;
            try {
                // The id is first opened in file form; openExisting switches to folder form by
                // itself when the entry is a directory.
                file = openExisting(queryByFilterIdAccess.get().getId(), false);
                return receiver.apply(file == null ? new DtoArrayIt(mySource, query,
                        new SmbFile[0]) : new DtoArrayIt(mySource, query, new SmbFile[]{file}));
            } catch (SmbException ex) {
                DSErr.DSErrType derivedErr = tryToTranslateNTStatus(ex);
                if (derivedErr == DSErr.DSErrType.ResourceNotFound) {
                    // just use an empty iterator
                    return receiver.apply(new DtoArrayIt(mySource, query,
                            new SmbFile[0]));
                }
                return Result.err(new DSErr(derivedErr, ex));
            } finally {

                if (file != null) {
                    file.close();
                }

            }

        }

        // invalid query
        return Result.err(DSErr.invalidQuery(query));
    }

    protected SmbFile openExisting(Id id, boolean isFolder) throws SmbException {
        SmbFile file;
        try {
            file = getSmbFile("smb://" + mySource.getHost() + id.toPath().toString() + (isFolder ? "/" : ""), mySource.getCredentials());
            if (!isFolder && file.isDirectory()) {
                // its actually a directory
                return openExisting(id, true);
            }
        } catch (CIFSException | MalformedURLException | InterruptedException | Err.ErrException e) {
            return null;
        }

        if (!file.exists()) {
            return null;
        }
        if (!file.canRead() || file.isHidden()) {
            return null;
        }
        if (file.getName().startsWith(".")) {
            return null;
        }
        return file;
    }

    @Override
    public Result<None, DSErr> logout() {
        // The source state is cleared and the context is closed under the same lock that
        // getSmbFile uses. A failure to close is ignored, and the field is reset either way, so
        // the next getSmbFile builds a new context.
        synchronized (mySource) {
            mySource.logout();

            if (smbAuthenticatedContext != null) {
                try {
                    smbAuthenticatedContext.close();
                } catch (CIFSException ex) {
                    /* nothing to do */
                }
            }
            smbAuthenticatedContext = null;
        }
        return Result.none();
    }


    protected static String getPath(SmbFile file) {
        String path = file.getCanonicalPath();

        // smb paths end with a / in jcifs ng
        int idx = path.lastIndexOf('/');
        if (idx == path.length() - 1) {
            // remove it
            path = path.substring(0, idx);
        }
        String file_server = file.getServer();
        idx = path.indexOf(file_server);
        if (idx >= 0) {
            // we have a complete url inside the path, cut it
            path = path.substring(idx + file_server.length());
        }

        if (path.startsWith("smb://")) {
            // fix usual empty ID
            path = path.substring(6);
        }

        return path;
    }


    /**
     * Cuts the getPath result at its last slash; for example "/share/dir/a.txt" gives
     * "/share/dir". A path with no slash also gives null.
     */
    protected static String getParentPath(SmbFile file) {
        String path = getPath(file);
        int idx = path.lastIndexOf('/');
        // Only a separator past index 0 counts as a parent; a path such as "/share" returns
        // null and the entry is given an empty parent id.
        if (idx > 0 /* /share */) {
            return path.substring(0, idx);
        } else {
            return null;
        }


    }

    /**
     * Servers, shares and workgroups count as directories, so withEntries can list them like
     * folders. Unknown types return null, and createDTO drops those entries.
     */
    protected static DTEntryType.EntryType getType(SmbFile file) throws SmbException {
        switch (file.getType()) {
            case SmbFile.TYPE_FILESYSTEM:
                if (file.isDirectory()) {
                    return DTEntryType.EntryType.Directory;
                } else {
                    return DTEntryType.EntryType.Regular;
                }
            case SmbFile.TYPE_SERVER:
            case SmbFile.TYPE_SHARE:
            case SmbFile.TYPE_WORKGROUP:
                return DTEntryType.EntryType.Directory;
            default:
                // unsupported entry type
                return null;
        }
    }

    /**
     * Returns null for null, unreadable, hidden or unsupported entries. The revision is the
     * last-modified time as a string, so it changes whenever that time changes. A null path gives
     * a bare "cifs" id with no parent id. A path with no parent gets an empty "cifs" parent id.
     */
    protected static DTO createDTO(SmbFile file) throws SmbException {
        if (file == null || !file.canRead() || file.isHidden()) {
            return null;
        }
        Path path = Path.parse(getPath(file)).asNullable();
        Path parentpath = Path.parse(getParentPath(file)).asNullable();
        long time = file.getLastModified();
        DTEntryType.EntryType type = getType(file);
        if (type == null) {
            return null;
        }
        DTOBuilder builder = DTOBuilder.define("cifs");

        Id id = path != null ? Id.create("cifs", path) : Id.create("cifs");
        builder = builder.put(DTId.class, new DTId(id))
                .put(DTLastMod.class, new DTLastMod(time))
                .put(DTEntryType.class, new DTEntryType(type))
                .put(DTRevision.class, new DTRevision("" + time))
                .put(DTBlobSize.class, new DTBlobSize(file.getContentLengthLong()));
        if (path != null) {
            Id parent = parentpath != null ? Id.create("cifs", parentpath) : Id.createEmpty("cifs");
            builder.put(DTParentId.class, new DTParentId(parent));
        }

        return builder.create();
    }

    /**
     * Directories and missing entries both give ResourceNotFound. The stream is given to the
     * callback and the file is closed in finally after the callback returns, so the callback must
     * finish reading before it returns.
     */
    @Override
    public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> callback) {
        SmbFile file = null;
        try {
            file = openExisting(id, false);

            if (file == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
            }

            switch (SmbTransaction.getType(file)) {
                case Directory:
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                default:
                    return callback.apply(new SmbFileInputStream(file));
            }
        } catch (SmbException e) {
            return Result.err(new DSErr(tryToTranslateNTStatus(e), e));
        } catch (UnknownHostException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        } catch (MalformedURLException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        } finally {
            if (file != null) {
                file.close();
            }
        }
    }

    // maps NT status codes to data source error types
    DSErr.DSErrType tryToTranslateNTStatus(SmbException ex) {
        // Callers act on the group a code falls in; for example withEntries turns ResourceNotFound
        // into an empty iterator. Any code not listed here falls back to ProtocolError, the same
        // result as the explicit ProtocolError group.
        switch (ex.getNtStatus()) {
            case -1073741823:
            case -1073741810:
            case -1073741809:
            case -1073741773:
            case -1073741772:
            case -1073741767:
            case -1073741766:
            case -1073741765:
            case -1073741712:
            case -1073741704:
            case -1073741623:
            case -1073741620:
            case -1073741601:
            case -1073741565:
            case -1073741534:
            case -1073741275:
                return DSErr.DSErrType.ResourceNotFound;
            case -1073741821:
            case -1073741816:
            case -1073741811:
            case -1073741802:
            case -1073741789:
            case -1073741709:
            case -1073741653:
            case -1073741652:
            case -1073741651:
            case -1073741638:
            case -1073741606:
            case -1073741535:
            case -1073741487:
            case -1073741428:
            case -1073741225:
            case -1073741191:
                return DSErr.DSErrType.ProtocolError;
            case -1073741819:
            case -1073741790:
                return DSErr.DSErrType.PermissionDenied;
            case -1073741771:
            case -1073741635:
                return DSErr.DSErrType.NotUnique;
            case -1073741769:
                return DSErr.DSErrType.ChannelError;
            case -1073741757:
            case -1073741738:
            case -1073741650:
            case -1073741648:
            case -1073741647:
            case -1073741645:
            case -1073741493:
                return DSErr.DSErrType.ResourceLocked;
            case -1073741730:
            case -1073741725:
            case -1073741724:
            case -1073741718:
            case -1073741715:
            case -1073741714:
            case -1073741713:
            case -1073741711:
            case -1073741710:
            case -1073741622:
            case -1073741477:
            case -1073741429:
            case -1073741415:
            case -1073741276:
            case -1073741260:
                return DSErr.DSErrType.AuthenticationDenied;
            case -1073741616:
                return DSErr.DSErrType.ServiceUnavailable;
            default:
                return DSErr.DSErrType.ProtocolError;
        }

    }

    @Override
    public Result<JSONObject, DSErr> marshal(Iterator<DTO> iterator, @Nullable DSIteratorSerializer.DTOLoopInterceptor interceptor) throws ClassCastException {
        DtoArrayIt src;
        try {
            src = ((DtoArrayIt) iterator);
        } catch (ClassCastException ex) {
            return Result.err(DSErr.auto(ex));
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("query", src.query.toJson().get());

            JSONArray results = new JSONArray();
            obj.put("results", results);

            for (DTO dto : src.array) {
                JSONObject json = DTOFactory.getFactory().toJson(dto);
                if (interceptor != null) {
                    // The interceptor is called after each DTO is converted and before it is
                    // appended, so changes it makes to json end up in the output.
                    interceptor.onIntercept(dto, json);
                }
                results.put(json);
            }

            return Result.ok(obj);
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        }

    }


    @SuppressWarnings("all")
    @Override
    public Result<Iterator<DTO>, DSErr> unmarshal(JSONObject marshalled) {
        try {
            JSONObject queryJson = marshalled.getJSONObject("query");
            Query query = Query.parse(queryJson).get();

            JSONArray results = marshalled.getJSONArray("results");
            ArrayList<DTO> array = new ArrayList<>(results.length());
            for (int i = 0; i < results.length(); i++) {
                DTO dto = DTOFactory.getFactory().fromJson(results.getJSONObject(i));
                array.add(dto);
            }
            return Result.ok(new DtoArrayIt(mySource, array, query));
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        }


    }

    @Override
    public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> callback) {
        return null;
    }

    /**
     * Iterator over a list of DTOs filled in advance, plus the query that produced them so
     * revalidate can run it again. The position starts at -1, so getCurrent gives NoData until the
     * first move.
     */
    class DtoArrayIt implements Iterator<DTO> {
        ArrayList<DTO> array;
        int currentPosition = -1;
        DataSourceSmb source;
        Query query;

        DtoArrayIt(DataSourceSmb source, ArrayList<DTO> r, Query query) {
            this.array = r;
            this.source = source;
            this.query = query;
        }

        /**
         * Builds the DTOs right away, skipping names that contain "$", entries that no longer
         * exist, and entries createDTO rejects. An SmbException for one entry drops only that
         * entry, so one bad child does not fail the whole listing.
         */
        DtoArrayIt(DataSourceSmb source, Query query, SmbFile[] files) {
            array = new ArrayList<>();
            this.source = source;
            this.query = query;
            for (SmbFile file : files) {
                if (file.getName().contains("$")) {
                    continue; // skip hidden or issue causing resources
                }
                DTO dto = null;
                try {
                    if (file.exists()) {
                        dto = SmbTransaction.createDTO(file);
                    }
                    if (dto != null) {
                        array.add(dto);
                    }
                } catch (SmbException ex) {
                    // do nothing, is an invalid DTO, possibly broken share or inaccessible member of
                    // children
                }
            }
        }

        @Override
        public Result<Long, DSErr> getSizeHint() {
            return Result.ok((long) array.size());
        }

        @Override
        public Result<DTO, DSErr> getCurrent() {
            if (currentPosition < 0 || currentPosition >= array.size()) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }
            return Result.ok(array.get(currentPosition));
        }

        @Override
        public Result<Long, DSErr> move(long distance) {

            currentPosition = (int) (currentPosition + distance);

            return Result.ok(currentPosition >= array.size() ? 0L : Math.abs(distance));
        }

        @Override
        public Result<Iterator<DTO>, DSErr> revalidate() {
            return source.execute(DataSource.IsolationLevel.None, dataSourceTransaction ->
                    dataSourceTransaction.getAbstraction(DSQuery.class).get()
                            .withEntries(query, dtoIterator -> Result.ok(dtoIterator)));
        }

    }
}
