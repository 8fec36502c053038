/*
 * Adapts a photo-album web service session to the generic DataSource API by turning service feed
 * URLs into Paths and back, mapping the service's errors onto DSErr, and answering id and
 * child-list queries, raw image reads, thumbnail reads and iterator serialization. execute() gives
 * each caller a PicasaTransaction, whose getAbstraction hands out the anonymous abstraction
 * objects held in this instance's fields. All of them share one Session field: it stays null until
 * setPicasaSession is called and is nulled again by logout. While it is null, every abstraction
 * answers AuthenticationDenied. Thumbnail links are stored as a DTO attribute, with a JSON
 * serializer registered once when the class loads.
 */
package de.brilaro.ds.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.picasa.File;
import de.brilaro.picasa.Node;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.PicasaErrorType;
import de.brilaro.picasa.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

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
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.ImmutableDataTransfer;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQueryTimeout;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.implementations.DataSourceCache;

public class DataSourcePicasa implements DataSource {
    /**
     * Returned by getId as the identifier of this data source.
     */
    public static final String ID = "picasa";
    private static final String ID_PREFIX = "https://";
    /**
     * Shared by every transaction and abstraction of this instance; only setPicasaSession and
     * logout change it, so calls made after a logout fail with AuthenticationDenied.
     */
    private Session picasaSession = null;

    /**
     * Reads the full content of a photo by its Id and hands the stream to f, whose own Result
     * becomes the return value.
     */
    private final DSIdRead mDSIdRead = new DSIdRead() {
        @Override
        public <Res> Result<Res, DSErr> read(final Id id, final ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> f) {
            if (picasaSession == null)
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
            // Turns the Id's Path into the service feed URL; this needs a session, which was
            // checked just above.
            Result<String, DSErr> picasaUrl = decodePicasaURL(id);
            if (picasaUrl.hasErr())
                return Result.err(picasaUrl.getErr());
            // Service errors are converted by mapErr, so an unknown error type throws Panic
            // instead of returning.
            Result<Node, PicasaErr> res = picasaSession.getNode(picasaUrl.get());
            if (!res.isOk())
                return Result.castErr(mapErr(res));

            // Only a PHOTO node is a File that can stream content; albums and the root fall
            // through to ResourceNotFound.
            if (res.get().getKind() == Node.NodeKind.PHOTO) {
                Result<Result<Res, DSErr>, PicasaErr> r = ((File) res.get()).transfer(f);
                if (r.isOk()) {
                    return r.get();
                } else {
                    return Result.castErr(mapErr(r));
                }
            }
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Result is no photo!"));
        }
    };

    /**
     * Converts query iterators to JSON and back so a listing can be resumed later; only
     * NodeListIterator instances can be marshalled.
     */
    private final DSIteratorSerializer mDSIteratorSerializer = new DSIteratorSerializer() {
        @Override
        public Result<JSONObject, DSErr> marshal(final Iterator<DTO> iter, @Nullable final DTOLoopInterceptor loopInterceptor) throws ClassCastException {
            if (picasaSession == null)
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));

            // A plain list iterator holds already loaded DTOs and has no JSON form, so it is
            // rejected like any other unknown iterator type.
            if (iter instanceof DSStatic00PublicDeclarations.ListIterator) {
                return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
            } else if (iter instanceof NodeListIterator) {
                //mark it as NodeListIterator
                JSONObject jo = ((NodeListIterator) iter).toJSon();
                // The flag is what unmarshal checks for, so JSON written without it is never
                // accepted back.
                jo.put("$isNodeListIterator", true);
                return Result.ok(jo);

            } else {
                return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
            }
        }

        // Rebuilds a NodeListIterator bound to the current session; a null result from fromJson
        // and JSON errors both become ProtocolError.
        @Override
        public Result<Iterator<DTO>, DSErr> unmarshal(final JSONObject json) {
            if (picasaSession == null)
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));

            if (!json.optBoolean("$isNodeListIterator", false)) {
                return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
            }
            try {
                Iterator<DTO> it = (Iterator<DTO>) NodeListIterator.fromJson(getPicasaSession(), json);
                if (it != null) {
                    return Result.ok(it);
                }
            } catch (JSONException e) {
                return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
            }
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
        }
    };

    /**
     * Logging out only drops the session reference; nothing is sent to the service.
     */
    private final DSLogout mDSLogout = new DSLogout() {
        @Override
        public Result<None, DSErr> logout() {
            picasaSession = null;

            return Result.none();
        }
    };

    /**
     * Maps requested pixel sizes onto the service's fixed ViewBoxSize steps and reads thumbnails,
     * preferring links cached in the local VFS cache over a feed lookup.
     */
    private final DSImageThumbnails mDSImageThumbnails = new DSImageThumbnails() {
        private final File.ViewBoxSize[] VALUES = File.ViewBoxSize.values();
        // Built lazily on the first mapSize call; each mapping's id is the step's
        // getMaxQuadraticSize, which read later uses to find the step again.
        private HashMap<File.ViewBoxSize, Optional<ThumbnailMapping>> thumbnailMapping;

        @Override
        public Optional<ThumbnailMapping> mapSize(final int w, final int h) {

            if (thumbnailMapping == null) {
                thumbnailMapping = new HashMap<>();
                for (final File.ViewBoxSize entry : File.ViewBoxSize.values()) {
                    thumbnailMapping.put(entry, Optional.some(ThumbnailMapping.createWithId(entry.getMaxQuadraticSize())));
                }
            }

            // The larger side decides, so w=300, h=200 asks for a step whose max quadratic size is
            // at least 300.
            final int requestedSize = Math.max(w, h);
            final File.ViewBoxSize viewBoxSize = convert(requestedSize);
            final Optional<ThumbnailMapping> ret = thumbnailMapping.get(viewBoxSize);
            // When no step is large enough, convert returns null, the map has no null key, and the
            // result is Optional.none().
            return ret != null ? ret : Optional.none();
        }

        // Returns the first ViewBoxSize in declaration order whose max size is at least
        // requestedSize, or null when none is.
        private File.ViewBoxSize convert(int requestedSize) {
            for (final File.ViewBoxSize value : File.ViewBoxSize.values()) {
                if (value.getMaxQuadraticSize() >= requestedSize)
                    return value;
            }
            return null;
        }


        // Needs a mapping produced by mapSize, whose id matches a step's max quadratic size; any
        // other mapping throws Panic below.
        @Override
        public <Res> Result<Res, DSErr> read(final Id id, final ThumbnailMapping thumbnailMapping, final ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> projection) {
            if (picasaSession == null)
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));

            // get the actual size, panics if the mapping matches no size
            File.ViewBoxSize viewBoxSize = null;
            for (final File.ViewBoxSize value : VALUES) {
                if (value.getMaxQuadraticSize() == thumbnailMapping.getId()) {
                    viewBoxSize = value;
                    break;
                }
            }

            // Panic is thrown rather than returned as a DSErr, so the caller gets an unchecked
            // failure.
            if (viewBoxSize == null)
                throw new Panic("not implemented: " + thumbnailMapping);


            //look into local cache first to avoid http request
            Result<DTO, DSErr> result = DataSourceCache.getDTO(VFS.getCache(), null, id);
            // A cached DTO without the thumbnail links attribute, or a cache miss, leads on to the
            // feed lookup further down.
            if (result.isOk()) {
                DTPicasaThumbnailLinks.PicasaThumbnailLinks links = result.get().get(DTPicasaThumbnailLinks.class, null);
                if (links != null) {

                    String thumbnail = links.getThumbnail(File.ViewBoxSize.FULL);
                    // Passes the link stored for FULL together with the wanted step; a null result
                    // means no answer was possible from the link, so the code falls through to the
                    // network path.
                    Result<Result<Res, DSErr>, PicasaErr> downloadResult = File.download(getPicasaSession(), thumbnail, viewBoxSize, projection);
                    // dont just return - may be we have to do a http roundtrip
                    if (downloadResult != null) {
                        if (downloadResult.isOk()) {
                            return downloadResult.get();
                        } else {
                            return Result.err(mapErr(downloadResult));
                        }
                    }
                }
            }
            //not found locally - go to http endpoint
            Result<String, DSErr> picasaUrl = decodePicasaURL(id);
            // Reaching this point needs a non-null session, since decodePicasaURL reads the
            // session's endpoint.
            if (picasaUrl.hasErr()) {
                return Result.err(picasaUrl.getErr());
            }
            // Unlike mDSIdRead, the error is mapped first, so res already carries a DSErr.
            Result<Node, DSErr> res = DataSourcePicasa.mapErr(picasaSession.getNode(picasaUrl.get()));
            if (!res.isOk())
                return Result.err(res);

            // Only photos are files with thumbnails. Albums and the root are reported as not found.
            if (res.get().getKind() != Node.NodeKind.PHOTO)
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Result is no photo!"));
            // The service's File does the resizing by step; the projection's own Result is
            // returned unwrapped when the transfer succeeds.
            Result<Result<Res, DSErr>, PicasaErr> r = ((File) res.get()).transferThumbnail(viewBoxSize, projection::apply);
            if (r.isOk()) {
                return r.get();
            } else {
                return Result.err(mapErr(r));
            }
        }
    };

    /**
     * Answers the two query kinds declared in mCapabilities: a single entry by id, and the
     * children of an album or of the root.
     */
    private final DSQuery mDSQuery = new DSQuery() {
        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return mCapabilities;
        }

        @Override
        public <T> Result<T, DSErr> withEntries(final Query query, final Function<Result<T, DSErr>, Iterator<DTO>> projection) {
            // Copied to a local so one session is used for the whole query, even if logout clears
            // the field meanwhile.
            Session session = picasaSession;
            if (session == null)
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));

            // getMaster(...).apply(query) gives a present Optional only when the query is of that
            // kind, so the id query is tried first, then the children query.
            Optional<QueryByFilterId.QueryByFilterIdAccess> queryAccess = Queries.getMaster(QueryByFilterId.class).apply(query);
            if (queryAccess.isPresent()) {
                String nodeId;
                Result<String, DSErr> picasaUrl = decodePicasaURL(queryAccess.get().getId());
                if (picasaUrl.hasErr()) {
                    return Result.err(picasaUrl.getErr());
                }
                nodeId = picasaUrl.get();
                // An empty decoded URL stands for the root Path, which has no feed URL of its own
                // and is fetched separately.
                Result<Node, PicasaErr> res = nodeId.isEmpty() ? session.getRootNodeAsNode() : session.getNode(nodeId);
                if (!res.isOk())
                    return Result.castErr(mapErr(res));
                Result<DTO, DSErr> dto;
                if (res.get().getKind() == Node.NodeKind.PHOTO) {
                    // A photo's parent id is its own id cut before the last "photoid" and one
                    // separator, e.g. "x/albumid/1/photoid/2" becomes "x/albumid/1".
                    String albumId = res.get().getId().substring(0, res.get().getId().lastIndexOf("photoid") - 1);
                    dto = NodeListIterator.nodeAsDTO(res.get(), albumId, NodeListIterator.IteratorKind.Self);
                } else {
                    dto = NodeListIterator.nodeAsDTO(res.get(), "", (res.get().getKind() == Node.NodeKind.ROOT ? NodeListIterator.IteratorKind.SelfRoot : NodeListIterator.IteratorKind.Self));
                }

                // The single DTO is wrapped in a one-element list iterator so both query kinds
                // hand the projection the same type.
                if (dto.isOk()) {
                    List<DTO> list = new ArrayList<>(1);
                    list.add(dto.get());
                    return projection.apply(DS.iteratorFrom(list));
                } else {
                    return Result.err(dto);
                }
            }
            // A parent id that does not decode to 2 or 4 segments gives ResourceNotFound, and that
            // returns an empty listing instead of an error.
            Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> queryAccessChildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            if (queryAccessChildren.isPresent()) {
                String id;
                Result<String, DSErr> picasaUrl = decodePicasaURL(queryAccessChildren.get().getParentId());
                if (picasaUrl.isErr(DSErr.DSErrType.ResourceNotFound)) {
                    return projection.apply(DS.iteratorFrom(new ArrayList<>()));
                }
                id = picasaUrl.get();
                Result<Node, PicasaErr> res = id.isEmpty() ? session.getRootNodeAsNode() : session.getNode(id);

                // A parent unknown to the service also yields an empty listing; other service
                // errors are mapped and returned.
                if (res.isErr(PicasaErrorType.ResourceNotFound))
                    return projection.apply(DS.iteratorFrom(new ArrayList<>()));
                // A parent that exists but is a photo has no children, so it gets an empty listing
                // too.
                if (!res.isOk() || (res.get().getKind() != Node.NodeKind.ALBUM && res.get().getKind() != Node.NodeKind.ROOT)) {
                    if (res.isOk())
                        return projection.apply(DS.iteratorFrom(new ArrayList<>()));
                    return Result.castErr(mapErr(res));
                }
                if (res.isOk()) {
                    return projection.apply(new NodeListIterator(res.get(), NodeListIterator.IteratorKind.Children));
                }
                return Result.castErr(mapErr(res));
            }
            return Result.err(DSErr.invalidQuery(query));
        }
    };

    /**
     * Built once per instance and returned by getCapabilities; it declares the queries, isolation
     * levels, abstractions and projections this source promises, with DTTakenAt marked optional.
     */
    private final Result<Capabilities, DSErr> mCapabilities = Result.ok(
            Capabilities.CapabilitiesBuilder.declare()
                    //query
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                            //isolation
                    .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
                    .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
                            //mapping/ attributes
                    .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationOAuth2.class))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSApiDataValidation.class))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSQueryTimeout.class))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
                    .addProjection(Capabilities.Cap.guaranteed(DTId.class))
                    .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
                    .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
                    .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
                    .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
                    .addProjection(Capabilities.Cap.optional(DTTakenAt.class, "Only for Images with EXIF"))
                    .create()
    );

    static {
        // Registers, once per class load, how the thumbnail links attribute is stored in and read
        // back from a DTO's JSON.
        DTOFactory.getFactory().registerSerializer(new DTOFactory.DTOJSONSerializer<DTPicasaThumbnailLinks>() {
            @Override
            public Class<DTPicasaThumbnailLinks> getType() {
                return DTPicasaThumbnailLinks.class;
            }

            @Override
            public Function getFactory() {
                return new Function<DTPicasaThumbnailLinks, DTPicasaThumbnailLinks.PicasaThumbnailLinks>() {
                    @Override
                    public DTPicasaThumbnailLinks apply(DTPicasaThumbnailLinks.PicasaThumbnailLinks picasaThumbnailLinks) {
                        return new DTPicasaThumbnailLinks(picasaThumbnailLinks);
                    }
                };
            }

            @Override
            public DTPicasaThumbnailLinks read(JSONObject jsonObject) {
                try {
                    // A missing or malformed field gives null instead of an exception, so the
                    // attribute is simply absent after reading.
                    return new DTPicasaThumbnailLinks(new CPicasaThumbnailLinks(jsonObject.getJSONObject(getFieldName())));
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            public void write(DTPicasaThumbnailLinks dtPicasaThumbnailLinks, JSONObject jsonObject) {
                jsonObject.put(getFieldName(), CPicasaThumbnailLinks.toJson(dtPicasaThumbnailLinks.getValue()));
            }

            @Override
            public String getFieldName() {
                // JSON key under which the links are nested inside the DTO's JSON object.
                return "gglThmbLinks";
            }
        });
    }

    public DataSourcePicasa() {

    }


    /**
     * Turns a feed URL into a Path of id segments. After the segment following "user", segments
     * are read as name/value pairs: "/user/default/albumid/123/photoid/456?alt=json" becomes
     * "albumid_123/photoid_456.jpg". An odd count of segments after the user name would run past
     * the array.
     */
    static Path encodePicasaURL(String url) {
        if (url.isEmpty())
            return Path.getRoot();
        //split on first ?
        int n = url.indexOf('?');
        // The query string is dropped so it never ends up in a segment.
        String res = n >= 0 ? url.substring(0, n) : url;
        String[] signet = res.split(Pattern.quote("/"));
        // Stays -1 when no "user" segment exists, which makes the start index 1.
        int albumids = -1;
        for (int i = 0; i < signet.length; i++) {
            if (signet[i].equalsIgnoreCase("user")) {
                albumids = i;
                break;
            }
        }
        // Skips "user" and the user name, so pairs start right after them.
        albumids += 2;
        // A URL that ends at the user name maps to the root Path, just like an empty URL.
        if (albumids == signet.length)
            return Path.getRoot();
        boolean firstAlbum = true;
        String effective = "";
        // Each pass uses two segments, since i is also advanced inside the body; only segments
        // after the first pair get ".jpg", marking them as photos.
        for (int i = albumids; i < signet.length; i++) {
            if (!effective.isEmpty()) {
                effective += "/";
                firstAlbum = false;
            }
            effective += signet[i];
            effective += "_";
            ++i;
            effective += signet[i];
            if (!firstAlbum) {
                effective += ".jpg";
            }
        }
        return Path.parse(effective).get();
    }

    /**
     * Like the Path overload, this needs a non-null session unless the Path is empty.
     */
    Result<String, DSErr> decodePicasaURL(Id id) {
        return decodePicasaURL(id.toPath());
    }

    /**
     * Undoes encodePicasaURL: "albumid_123/photoid_456.jpg" becomes "albumid/123/photoid/456",
     * appended to the session endpoint's content URL under "/feed/api/user/default/" and followed
     * by "?alt=json". An empty Path gives "", which callers treat as the root.
     */
    Result<String, DSErr> decodePicasaURL(Path path) {
        String pathUrl = "";
        for (int i = 0; i < path.getSegmentCount(); i++) {
            if (!pathUrl.isEmpty())
                pathUrl += "/";
            String segment = path.getSegment(i);
            // Only a trailing ".jpg" is removed, as added by encodePicasaURL to photo segments.
            if (segment.endsWith(".jpg"))
                segment = segment.substring(0, segment.length() - 4);
            // Every underscore becomes a separator, so an underscore inside an id value changes
            // the segment count checked below.
            segment = segment.replace('_', '/');
            pathUrl += segment;
        }
        // Returned before the session is touched, so the root can be decoded without one.
        if (pathUrl.isEmpty())
            return Result.ok("");
        // The Path is rebuilt from the slash-split string only to count and inspect segments.
        Path parsed = Path.create(pathUrl.split("/"));
        int n2 = parsed.getSegmentCount();
        // Two segments name an album or a photo; four name an album followed by a photo.
        if ((n2 != 2) && (n2 != 4))
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "picasa expects to have 2 or 4 segments in their id"));
        if (!(parsed.getSegment(0).equals("photoid") || parsed.getSegment(0).equals("albumid")))
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "picasa expects to have a identifier (albumid / photoid) as first segment"));
        if (n2 == 4 && !(parsed.getSegment(2).equals("photoid") || parsed.getSegment(3).equals("albumid")))
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "picasa expects to have a identifier (albumid / photoid) as third segment"));
        // Reads the session's endpoint, so a null session here throws instead of returning an
        // error.
        return Result.ok(getPicasaSession().getEndpoint().getContentUrl() + "/feed/api/user/default/" + pathUrl + "?alt=json");
    }

    /**
     * Gives access to the abstractions for one execute() call; it also serves as the DSRemote and
     * DSQueryTimeout object itself.
     */
    private class PicasaTransaction implements DataSourceTransaction, DSRemote, DSQueryTimeout {
        @Override
        public <T> Result<T, DSErr> getAbstraction(final Class<T> abstraction) {
            if (abstraction == DSQuery.class) {
                return Result.ok((T) mDSQuery);
            }
            if (abstraction == DSImageThumbnails.class) {
                return Result.ok((T) mDSImageThumbnails);
            }
            // Authentication and validation objects are created anew on each request, while the
            // other abstractions are shared instance fields.
            if (abstraction == DSAuthenticationOAuth2.class) {
                return Result.ok((T) new DataSourcePicasaAuthentication(DataSourcePicasa.this));
            }
            if (abstraction == DSApiDataValidation.class) {
                return Result.ok((T) new DatasourcePicasaApiDataValidation());
            }
            if (abstraction == DSIdRead.class) {
                return Result.ok((T) mDSIdRead);
            }
            // Both interfaces are implemented by the transaction, so it returns itself.
            if (abstraction == DSRemote.class || abstraction == DSQueryTimeout.class) {
                return Result.ok((T) this);
            }
            if (abstraction == DSIteratorSerializer.class) {
                return Result.ok((T) mDSIteratorSerializer);
            }
            if (abstraction == DSLogout.class) {
                return Result.ok((T) mDSLogout);
            }

            return Result.err(DSErr.invalidAbstraction(abstraction));
        }
    }
    // --------------------------------
    //Member Functions
    // --------------------------------

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> projection) {
        // Only the two isolation levels declared in mCapabilities are accepted; a new transaction
        // is built for each call.
        if (isolationLevel == IsolationLevel.None || isolationLevel == IsolationLevel.Default) {
            return projection.apply(new PicasaTransaction());
        } else {
            return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
        }
    }

    /**
     * Converts a service Result into a DSErr Result, passing an ok value through unchanged.
     * Grouped error types share one DSErr kind, e.g. InvalidGrant, Unauthorized and
     * InvalidAuthToken all become AuthenticationDenied.
     */
    public
    static <T> Result<T, DSErr> mapErr(Result<T, PicasaErr> result) {
        if (result.isOk())
            return Result.ok(result.get());
        PicasaErrorType typ = result.getErr().getType();
        // The description is only used for the throttle error; an absent one becomes an empty
        // string.
        String desc = result.getErr().getDescription().isPresent() ? result.getErr().getDescription().get() : "";
        DSErr err;
        switch (typ) {
            case InvalidGrant:
            case Unauthorized:
            case InvalidAuthToken:
                err = new DSErr(DSErr.DSErrType.AuthenticationDenied, result.getErr());
                break;
            case ServiceDownRetryLater:
            case ServiceUnavailable:
                err = DSErr.downErr(result.getErr().asException());
                break;
            case TooManyRequests:
                err = DSErr.throttleErr(desc);
                break;
            case Http:
            case Other:
            case LoadingInterruptedByApp:
            case BrokenChannel:
                err = DSErr.channelIoErr(result.getErr());
                break;
            case ProtocolError:
            case Conflict:
                err = new DSErr(DSErr.DSErrType.ProtocolError, result.getErr());
                break;
            case ResourceNotFound:
                err = new DSErr(DSErr.DSErrType.ResourceNotFound, result.getErr());
                break;

            // Any error type not listed above throws Panic, so adding a PicasaErrorType needs a
            // case here.
            default:
                throw new Panic("implement me " + typ);

        }
        return Result.err(err);
    }

    /**
     * May return null before login and after logout; callers check that before using it.
     */
    protected Session getPicasaSession() {
        return picasaSession;
    }

    /**
     * The only way to enable the abstractions; a null argument has the same effect as logout.
     */
    protected void setPicasaSession(Session picasaSession) {
        this.picasaSession = picasaSession;
    }

    @Override
    public String getId() {
        return ID;
    }


    /**
     * Carries the thumbnail links as an immutable DTO attribute; it is stored through the
     * serializer registered in the static block.
     */
    static class DTPicasaThumbnailLinks extends ImmutableDataTransfer<DTPicasaThumbnailLinks.PicasaThumbnailLinks> {
        public DTPicasaThumbnailLinks(PicasaThumbnailLinks value) {
            super(value);
        }

        /**
         * Builds a new instance instead of changing this one, which keeps the attribute immutable.
         */
        @Override
        public ImmutableDataTransfer<PicasaThumbnailLinks> setValue(@Nullable PicasaThumbnailLinks value) {
            return new DTPicasaThumbnailLinks(value);
        }


        public interface PicasaThumbnailLinks {
            @Nullable
            String getThumbnail(File.ViewBoxSize size);

            /**
             * get all available links sorted ascending
             *
             * @return null if n is outside the available links
             */
            @Nullable
            File.ViewBoxSize getAvailableLink(int n);
        }
    }


    /**
     * Holds the thumbnail links as an array of Entry sorted by ViewBoxSize order, which
     * getThumbnail's binary search and getAvailableLink's index both depend on.
     */
    static class CPicasaThumbnailLinks implements DTPicasaThumbnailLinks.PicasaThumbnailLinks {
        Entry[] mEntries;

        /**
         * Builds the links from a File's thumbnail array, where each thumbnail becomes an Entry
         * keyed by its step.
         */
        public CPicasaThumbnailLinks(File file) {
            final ArrayList<Entry> entries = new ArrayList<>();
            JSONArray thumbnailArray = file.getmThumbnailArray();
            for (int i = 0; i < thumbnailArray.length(); i++) {
                JSONObject jsonObject = thumbnailArray.getJSONObject(i);
                int width = jsonObject.getInt("width");
                int height = jsonObject.getInt("height");
                int maxDim = Math.max(width, height);
                // Thumbnails whose larger side matches no step are skipped.
                File.ViewBoxSize vbs = File.ViewBoxSize.fromMaxDim(maxDim);
                if (vbs == null) {
                    continue;
                }
                String url = jsonObject.getString("url");
                entries.add(new Entry(vbs, url));
            }
            //append full image as also
            entries.add(new Entry(File.ViewBoxSize.FULL, file.getmContentUrl()));
            // Sorting is needed because the thumbnails, and the FULL entry appended last, arrive
            // in any order.
            Collections.sort(entries, mComparator);
            mEntries = entries.toArray(new Entry[entries.size()]);
        }

        public static JSONObject toJson(DTPicasaThumbnailLinks.PicasaThumbnailLinks value) {
            // Writes the class hash under "$t" and one {"s": size, "u": url} object per link under
            // "e", in the order getAvailableLink returns them.
            JSONObject jsonObject = new JSONObject();
            //1 magic token
            jsonObject.put("$t", CPicasaThumbnailLinks.class.hashCode());
            //2 array of elements

            JSONArray array = new JSONArray();
            jsonObject.put("e", array);

            int i = 0;
            File.ViewBoxSize v;
            // Walks indices from 0 until getAvailableLink returns null, which for this class
            // happens at the entry count.
            while ((v = value.getAvailableLink(i)) != null) {
                String url = value.getThumbnail(v);
                JSONObject jsonEntry = new JSONObject();
                // The JSON constructor reads this value back through ViewBoxSize.fromString, so
                // the two must agree.
                jsonEntry.put("s", v.getSize());
                jsonEntry.put("u", url);
                array.put(jsonEntry);
                i++;
            }
            return jsonObject;
        }

        /**
         * Rebuilds the links from the "e" array written by toJson and sorts them again, so
         * getThumbnail's binary search also holds for JSON that was written in a different order.
         */
        public CPicasaThumbnailLinks(JSONObject jsonObject) throws JSONException {
            JSONArray jsonArray = jsonObject.getJSONArray("e");
            ArrayList<Entry> entries = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonEntry = jsonArray.getJSONObject(i);
                // A missing "s" or "u" key throws JSONException, which the registered serializer
                // turns into a null attribute.
                entries.add(new Entry(File.ViewBoxSize.fromString(jsonEntry.getString("s")), jsonEntry.getString("u")));
            }
            Collections.sort(entries, mComparator);

            mEntries = entries.toArray(new Entry[entries.size()]);
        }

        /**
         * Compares either an Entry or a bare ViewBoxSize by step, which lets the binary search use
         * a ViewBoxSize as key against Entry elements.
         */
        static Comparator mComparator = new Comparator<Comparable<? extends Comparable<?>>>() {
            @Override
            public int compare(Comparable<? extends Comparable<?>> o1, Comparable<? extends Comparable<?>> o2) {
                // Anything that is not a ViewBoxSize is cast to Entry, so other types throw
                // ClassCastException.
                File.ViewBoxSize size1 = o1 instanceof File.ViewBoxSize ? (File.ViewBoxSize) o1 : ((Entry) o1).size;
                File.ViewBoxSize size2 = o2 instanceof File.ViewBoxSize ? (File.ViewBoxSize) o2 : ((Entry) o2).size;

                return size1.compareTo(size2);
            }
        };

        @Nullable
        @Override
        public String getThumbnail(final File.ViewBoxSize size) {
            // With no entries there is nothing to fall back to, so null is returned.
            if (mEntries.length <= 0)
                return null;
            int i;
            // The upper bound is exclusive, so the search covers every entry but the last.
            if ((i = Arrays.binarySearch(mEntries, 0, mEntries.length - 1, size, mComparator)) >= 0) {
                // the given rect size is in our array = just return this entry
                return mEntries[i].url;
            }
            // For a missing size, e.g. entries [a, b, c] and a key between b and c, the insertion
            // point is 2 and c's url is returned; the point never exceeds the last index, so a
            // non-empty array always yields a url.
            final int insertionPoint = -(i + 1);
            if (insertionPoint < mEntries.length) {
                // return the next larger entry
                return mEntries[insertionPoint].url;
            }
            // given size doesnt fits in the array
            return null;
        }

        @Nullable
        @Override
        public File.ViewBoxSize getAvailableLink(int n) {
            // The index is into the sorted array, so n = 0 gives the smallest available step.
            if (n < 0 || n >= mEntries.length)
                return null;
            return mEntries[n].size;
        }

        /**
         * Pairs one step with its URL; its natural order matches mComparator's.
         */
        static class Entry implements Comparable<Entry> {
            File.ViewBoxSize size;
            String url;

            public Entry(File.ViewBoxSize size, String url) {
                this.size = size;
                this.url = url;
            }

            @Override
            public int compareTo(final Entry another) {
                return this.size.compareTo(another.size);
            }
        }
    }
}
