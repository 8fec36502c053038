/*
 * Adapts an ACD Session to the generic DataSource contract. execute hands callers a transaction,
 * and that transaction's getAbstraction returns shared anonymous implementations for id reads,
 * thumbnails, queries and logout, plus fresh authentication and API-validation objects bound to
 * this data source. Each session-using abstraction reads the single acdSession field, answers
 * AuthenticationDenied while it is null, and converts ACD failures into DSErr values through
 * mapErr. Queries are resolved in a fixed order: by id, then by path, then children of a parent
 * id. An empty id or path stands for a synthetic root entry built by createFakeRootDTO.
 */
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.ACDErrorType;
import de.brilaro.acd.File;
import de.brilaro.acd.Node;
import de.brilaro.acd.Session;
import de.brilaro.core.collections.Collections;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQueryTimeout;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;

public class DataSourceACD implements DataSource {

    /**
     * Identifier returned by getId; createFakeRootDTO uses the same literal for its DTO and its
     * empty root id.
     */
    public final static String ID = "acd";

    /**
     * Creates a DataSource for ACD.
     *
     */
    public DataSourceACD() {

    }

    /**
     * Session shared by all abstractions and transactions of this instance; null means no login.
     * It is set through setAcdSession and cleared by mDSLogout.
     */
    private Session acdSession = null;

    /**
     * Reads file content by the last segment of the id. Folders and unknown ids both give
     * ResourceNotFound, and a lookup failure is passed through mapErr.
     */
    private final DSIdRead mDSIdRead = new DSIdRead() {
        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> closure) {
            if (acdSession == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
            }

            // Only the last segment of the id is used as the ACD node id; earlier segments play no
            // part in the lookup.
            String nodeId= id.getLastSegment();
            Result<Node, ACDErr> resNode = acdSession.getNode(nodeId);
            if (!resNode.isOk()) {
                return Result.err(mapErr(resNode));
            }

            Node node = resNode.get();
            if (node.getKind() == Node.NodeKind.FILE){
                // transfer wraps the closure's own result: the outer Result carries ACD transfer
                // errors, which are mapped, while the inner Result, success or failure, is
                // returned unchanged.
                Result<Result<Res, DSErr>, ACDErr> res = ((File) node).transfer(closure);
                if (res.isOk()){
                    return res.get();
                }
                return Result.err(mapErr(res));
            }
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));

        }
    };
    private final DSLogout mDSLogout = new DSLogout() {
        @Override
        public Result<None, DSErr> logout() {
            // Dropping the reference makes later reads, thumbnails and queries answer
            // AuthenticationDenied; no service call is made here.
            acdSession = null;
            return Result.none();
        }
    };
    private final DSImageThumbnails mDSImageThumbnails = new DSImageThumbnails() {
        // Built lazily on the first mapSize call; maps every ViewBoxSize to a mapping whose id is
        // that size's getSize value.
        private HashMap<File.ViewBoxSize, Optional<ThumbnailMapping>> thumbnailMapping;
        // Cached copy of the enum constants, so read does not request a fresh values() array on
        // each call.
        private final File.ViewBoxSize[] VALUES = File.ViewBoxSize.values();

        // Picks a thumbnail by the longer side and needs an exact match. For 640 x 480 the max is
        // 640, and a mapping comes back only if some ViewBoxSize has size 640; otherwise convert
        // yields null, the map lookup yields null and Optional.none is returned.
        @Override
        public Optional<ThumbnailMapping> mapSize(int i, int i1) {
            int maxSideLength;
            if(thumbnailMapping == null){
                // we fill the thumbnail Map
                thumbnailMapping = new HashMap<File.ViewBoxSize, Optional<ThumbnailMapping>>();
                for(File.ViewBoxSize viewBoxSize : File.ViewBoxSize.values()){
                    thumbnailMapping.put(viewBoxSize, Optional.some(DSImageThumbnails.ThumbnailMapping.createWithId(viewBoxSize.getSize())));
                }
            }

            maxSideLength = Math.max(i, i1);
            if(thumbnailMapping.get(convert(maxSideLength)) != null) {
                return thumbnailMapping.get(convert(maxSideLength));
            }
            return Optional.none();

        }

        // Linear search for the ViewBoxSize with exactly this size; null when none matches, which
        // mapSize turns into none.
        private File.ViewBoxSize convert(int size){
            for(File.ViewBoxSize viewBoxSize : File.ViewBoxSize.values()){
                if(viewBoxSize.getSize() == size){
                    return viewBoxSize;
                }
            }
            return null;
        }

        // Reverses mapSize by matching the mapping id back to a ViewBoxSize by size. A mapping
        // whose id equals no ViewBoxSize size raises Panic instead of returning an error.
        @Override
        public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping thumbnailMapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> inputStreamErrFunction) {
            if (acdSession == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
            }
            File.ViewBoxSize viewBoxSize = null;
            for(File.ViewBoxSize boxSize : VALUES ){
                if(boxSize.getSize() == thumbnailMapping.getId()){
                    viewBoxSize = boxSize;
                    break;
                }
            }
            if(viewBoxSize == null){
                throw new Panic("not implemented: "+thumbnailMapping);
            }
            String nodeId= id.getLastSegment();
            // Lookup errors are mapped first, so a failed lookup is returned as the already
            // converted DSErr.
            Result<Node, DSErr> resnode = mapErr(acdSession.getNode(nodeId));
            if(resnode.isOk()){
                File result = (File) resnode.get();
                // The thumbnail is requested with SCALE for the chosen box size; as in id reads,
                // the closure's result passes back as is, and ACD transfer errors are mapped.
                Result<Result<Res, DSErr>, ACDErr> returnval = result.transferThumbnail(File.ViewBox.SCALE, viewBoxSize, (in) -> inputStreamErrFunction.apply(in));
                if(returnval.isOk()){
                    return returnval.get();
                }
                return Result.err(mapErr(returnval));
            }
            return Result.err(resnode);
        }
    };
    private final DSQuery mDSQuery = new DSQuery() {
        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            // Returns the shared capability set, built once per instance.
            return mCapabilities;
        }

        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> function) {
            // Reads the field once, so the null check and every later call in this query use the
            // same session even if logout clears the field meanwhile.
            Session session = acdSession;
            if (session == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
            }

            // for querybyId
            Optional<QueryByFilterId.QueryByFilterIdAccess> queryById = Queries.getMaster(QueryByFilterId.class).apply(query);
            // Id queries take precedence: path and children queries are tried only when the query
            // is not an id query.
            if (queryById.isPresent()) {

                    String nodeId = queryById.get().getId().getLastSegment();
                    if(nodeId.isEmpty()){
                            // an empty id stands for the root folder
                            List<DTO> dtos = new ArrayList<>();

                            // The root is answered from createFakeRootDTO without contacting the
                            // service.
                            dtos.add(createFakeRootDTO());
                            return function.apply(new DSStatic00PublicDeclarations.ListIterator<>(dtos));

                    }
                    Result<Node, ACDErr> resultNode = session.getNode(nodeId);
                    if (!resultNode.isOk()) {
                        // Only ResourceNotFound leads to an empty result; other failures, such as
                        // authorization or channel errors, are returned as mapped DSErr.
                        if (resultNode.getErr().getType() != ACDErrorType.ResourceNotFound) {
                            return Result.err(mapErr(resultNode));
                        }
                        // unknown node yields no entries
                        return function.apply(new DSStatic00PublicDeclarations.ListIterator<>(new ArrayList<DTO>()));
                    }
                        // A node that cannot be turned into a DTO fails the whole query with that
                        // conversion error.
                        Result<DTO, DSErr> dto = NodeListIterator.nodeAsDTO(resultNode.get());
                        if (dto.isOk()){
                            // ListeniteratorsoZuruckgeben
                            List<DTO> lst = new ArrayList<>(1);
                            lst.add(dto.get());
                            return function.apply(DS.iteratorFrom(lst));
                        }
                        return Result.err(dto);

            } else {

                // querybyPath only if queryById is not true this will be proceeded
                Optional<QueryByFilterPath.QueryByFilterPathAccess> queryByPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
                if (queryByPath.isPresent()) {
                    // A path with no segments is the root, answered the same way as an empty id.
                    if(queryByPath.get().getPath().getSegmentCount()==0){
                           return function.apply(new DSStatic00PublicDeclarations.ListIterator<>(Collections.asList(createFakeRootDTO())));
                    }
                    // Only the last path segment is looked up, and it is passed to getNode as a
                    // node id; for a path a/b/c the lookup is getNode("c").
                    Result<Node, ACDErr> resolved = session.getNode(queryByPath.get().getPath().getSegment(queryByPath.get().getPath().getSegmentCount()-1));
                    if (resolved.isOk()) {
                        Result<DTO, DSErr> dto = NodeListIterator.nodeAsDTO(resolved.get());
                        if (dto.isOk()){
                            // ListeniteratorsoZuruckgeben
                            List<DTO> lst = new ArrayList<DTO>(1);
                            lst.add(dto.get());
                            return function.apply(DS.iteratorFrom(lst));
                        }
                        return Result.err(dto);


                    }  else {
                        // Any lookup failure, not just not-found, is handed to an EmptyIterator
                        // together with the failed result rather than returned directly.
                        return getEmptyIterator(function, resolved);
                    }

                } else {
                    // query by parent id: list the children of a folder, iterator errors are caught
                    Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> resultQueryByParent = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
                    if(resultQueryByParent.isPresent()){
                        Id parentId = resultQueryByParent.get().getParentId();
                        String nodeId = parentId.getLastSegment();
                        Result<Node, ACDErr> resnode;
                        // A null or empty last segment of the parent id selects the root folder
                        // through getRootNodeAsNode.
                        if (nodeId == null||nodeId.length()==0) {
                            resnode = session.getRootNodeAsNode();
                        } else {
                            resnode = session.getNode(nodeId);
                        }
                        if (resnode.isOk()) {
                            Node parentNode = resnode.get();
                            if(parentNode.getKind() == Node.NodeKind.FOLDER) {
                                try {

                                    // The iterator gets a supplier of the already resolved parent.
                                    // A NodeListIteratorException thrown while the function runs
                                    // is caught, and its DSErr is returned.
                                    return function.apply(new NodeListIterator(() -> {
                                        return resnode;
                                    }));
                                } catch (NodeListIteratorException e) {
                                    return Result.err(e.getErr());
                                }
                            } else{
                                // A parent that is not a folder yields the empty iterator, as a
                                // failed lookup does.
                                return getEmptyIterator(function, resnode);
                            }
                        } else {
                            return getEmptyIterator(function, resnode);
                        }
                    } else {
                        // Queries of any other kind are rejected as invalid.
                        return Result.err(DSErr.invalidQuery(query));

                    }
                }
            }


        }
    };

    /**
     * Passes the function an EmptyIterator holding the given lookup result. A
     * NodeListIteratorException thrown while the function runs becomes its DSErr. Used for failed
     * lookups and for parents that are not folders.
     */
    private <T> Result<T, DSErr> getEmptyIterator(Function<Result<T, DSErr>, Iterator<DTO>> function, Result<Node, ACDErr> resnode) {
        try {
            return function.apply(new EmptyIterator(() -> {
                return resnode;
            }));
        } catch (NodeListIteratorException e) {
            return Result.err(e.getErr());
        }
    }

    /**
     * Capability set returned by every getCapabilities call, built eagerly with the instance.
     * TakenAt is the only projection marked optional.
     */
    private final Result<Capabilities, DSErr> mCapabilities = Result.ok(Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
            .addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationOAuth2.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSApiDataValidation.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSQueryTimeout.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
            .addProjection(Capabilities.Cap.optional(DTTakenAt.class, "Only for Images with EXIF"))
            .create());

    /**
     * Synthetic root entry with fixed values: an empty id in the acd namespace, revision "1", last
     * modification 1, an empty path and Directory type. This lets the root be listed without a
     * service call.
     */
    static DTO createFakeRootDTO(){
        return DTOBuilder.define("acd")
                .put(DTId.class, new DTId(Id.createEmpty("acd")))
                .put(DTRevision.class, new DTRevision("1"))
                .put(DTLastMod.class, new DTLastMod(1L))
                .put(DTPath.class, new DTPath(Path.create()))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                .create();
    }

    /**
     * Accepts only IsolationLevel None and Default, the two declared in the capabilities. Each
     * call gives the function a new transaction that shares this instance's session and
     * abstraction objects.
     */
    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        if (level != IsolationLevel.None && level != IsolationLevel.Default) {
            return Result.err(DSErr.invalidIsolationLevel(level));
        }
        return function.apply(new PicasaTransaction());
    }

    /**
     * Transaction object that also serves as the DSRemote and DSQueryTimeout abstraction by
     * returning itself.
     */
    private class PicasaTransaction implements DataSourceTransaction, DSRemote, DSQueryTimeout {
        /**
         * Dispatches on the exact class requested. Query, thumbnail, id-read and logout
         * abstractions are the shared instances. Authentication and API validation are created
         * anew on each request with the enclosing data source. Unknown classes give
         * invalidAbstraction.
         */
        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> clazz) {
            if (clazz == DSQuery.class) {
                return Result.ok((T) (mDSQuery));
            } else if (clazz == DSImageThumbnails.class) {
                return Result.ok((T) (mDSImageThumbnails));
            }
            else if (clazz == DSRemote.class || clazz == DSQueryTimeout.class) {
                return Result.ok((T) (this));
            } else if (clazz == DSAuthenticationOAuth2.class) {
                return Result.ok((T) (new DataSourceACDAuthentication(DataSourceACD.this)));
            } else if (clazz == DSApiDataValidation.class) {
                return Result.ok((T) (new DatasourceACDApiDataValidation(DataSourceACD.this)));
            } else if (clazz == DSIdRead.class) {
                return Result.ok((T) mDSIdRead);
            } else if (clazz == DSLogout.class) {
                return Result.ok((T) mDSLogout);
            } else {
                return Result.err(DSErr.invalidAbstraction(clazz));
            }
        }
    }

    /**
     * Converts an ACD result into a DSErr result: success values pass through unchanged, and each
     * listed ACD error type becomes an authentication, not-found, service-down, protocol, throttle
     * or channel error. Any error type not named in the switch raises Panic.
     */
    public static <T> Result<T, DSErr> mapErr(Result<T, ACDErr> res) {
        if (res.isOk()) {
            return Result.ok(res.get());
        }
        ACDErr err = res.getErr();
        ACDErrorType error = err.getType();
        // Empty string when the ACD error has no description. Only the throttle case uses it, so
        // TooManyRequests with description "slow down" becomes throttleErr("slow down").
        String description="";
        if(err.getDescription().isPresent()){
             description = err.getDescription().get();
        }
        DSErr dsErr;
        switch (error) {
            case Unauthorized:
            case InvalidAuthToken: {
                dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied, err);
                break;
            }
            case ResourceNotFound: {
                dsErr = new DSErr(DSErr.DSErrType.ResourceNotFound, err);
                break;
            }
            // InvalidGrant is grouped with the service-down types and wrapped through downErr, not
            // mapped to AuthenticationDenied.
            case InvalidGrant:
            case ServiceDownRetryLater:
            case ServiceUnavailable: {
                dsErr = DSErr.downErr(err.asException());
                break;
            }
            case ProtocolError:
            case Conflict: {
                dsErr = new DSErr(DSErr.DSErrType.ProtocolError, err);
                break;
            }
            case TooManyRequests: {
                dsErr = DSErr.throttleErr(description);
                break;
            }
            case Http:
            case Other:
            case BrokenChannel:
            case LoadingInterruptedByApp: {
                dsErr = DSErr.channelIoErr(err);
                break;
            }
            default: {
                throw new Panic("implement me " + error);
            }
        }
        return Result.err(dsErr);
    }


    /**
     * Package and subclass access to the shared session; returns null while no session is set.
     */
    protected Session getAcdSession() {
        return acdSession;
    }

    protected void setAcdSession(Session acdSession) {
        this.acdSession = acdSession;
    }


    @Override
    public String getId() {
        return ID;
    }
}
