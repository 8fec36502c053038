/*
 * Serves design elements from a remote assets web service as data-source entries, and serves their
 * preview images as streams. Queries either return a placeholder directory entry, fetch one
 * element from the design-element endpoint, or list a category's elements from the category
 * endpoint, sorted by score. Results are wrapped in DtoArrayIt, which turns each element into a
 * DTO. The category, product type, preview orientation and preview index parsed from ids are kept
 * in mutable fields. Query, read and URL-building code all read those fields, so each entry point
 * sets them from the id before fetching.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTCategory;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * Besides acting as the transaction, the class itself serves as the thumbnail and remote
 * abstractions, while the query and id-read abstractions are built as anonymous objects over its
 * fields.
 */
public class DataSourceOnlineAssetsTransaction implements DataSourceTransaction, DSImageThumbnails, DSRemote {

    private DataSourceOnlineAssets dataSource;

    /**
     * Supplies the client id, version, language and key account that are added to every request,
     * and possibly an alternate API base link.
     */
    private CWClient client;
    private String apiURL;
    /**
     * Both endpoints are the API base URL with "categories" or "designElements" appended directly,
     * without a separator; they stay null until a base URL is known.
     */
    private String categoryEndpoint;
    private String designElementEndpoint;

    // attributes for configuration
    private String categoryId;
    private String productType;
    /**
     * Optional preview variant; together these select a preview image and add orientation and
     * index segments to element ids.
     */
    private PreviewOrientation previewOrientation;
    private Integer previewIndex;
    /**
     * Only read by getRootNode when it is called with a null id; it is sent to the service only if
     * isSupportedTagFilter accepts it.
     */
    private String tagFilter = null;

    /**
     * Static, so one value applies to every transaction; when set it takes precedence over the
     * client's alternate link.
     */
    private static String apiURLOverride;

    /**
     * Type sent to the category endpoint for every product type that is not handled specially.
     */
    private static String standardtype = "template";

    public DataSourceOnlineAssetsTransaction(DataSourceOnlineAssets dataSource, CWClient client) {

        previewOrientation = PreviewOrientation.NONE;
        this.dataSource = dataSource;
        this.client = client;

        // With neither an override nor an alternate link, apiURL and the endpoints stay null here
        // and are filled in lazily by updateEndpoints.
        if (client.getAlternateApiLink() != null || apiURLOverride != null) {
            if (apiURLOverride != null) {
                apiURL = apiURLOverride;
            } else {
                apiURL = client.getAlternateApiLink();
            }

            categoryEndpoint = apiURL + "categories";
            designElementEndpoint = apiURL + "designElements";
        }
    }

    private void setCategoryId(String id) {
        categoryId = id;
    }

    private void setProductType(String type) {
        productType = type;
    }

    private void setPreviewOrientation(PreviewOrientation orientation) {
        previewOrientation = orientation;
    }

    private void setPreviewIndex(Integer index) {
        previewIndex = index;
    }

    /**
     * Orientation names appear upper case in entry ids, through toString, and lower case in
     * preview file names.
     */
    public enum PreviewOrientation {
        NONE,
        PORTRAIT,
        LANDSCAPE,
        SQUARE;

        public String toString() {
            return name();
        }

        /**
         * The match is exact and case sensitive, so "portrait" fails; an unknown identifier throws
         * NotYetImplementedException instead of returning a default.
         */
        public static PreviewOrientation fromString(String identifier) {
            for (PreviewOrientation po : PreviewOrientation.values()) {
                if (po.name().equals(identifier)) {
                    return po;
                }
            }
            throw new NotYetImplementedException("Could not find orientation: " + identifier);
        }
    }

    /**
     * Resolves the base URL only once per transaction, on first use; later calls return the cached
     * value. A failure from getApiURL is passed through unchanged and leaves the endpoints null.
     */
    private Result<String, DSErr> updateEndpoints() {
        if (apiURL == null) {
            Result<String, DSErr> url = DataSourceOnlineAssets.getApiURL();

            if (!url.isOk()) {
                return Result.err(url.getErr());
            }
            apiURL = url.get();

            categoryEndpoint = apiURL + "categories";
            designElementEndpoint = apiURL + "designElements";
        }

        return Result.ok(apiURL);

    }

    /**
     * The query and id-read abstractions are new objects on every call, but they share this
     * transaction's mutable fields, so calls through them affect each other.
     */
    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> absClass) {


        T abstraction = null;
        if (absClass == DSQuery.class) {
            abstraction = (T) createDSQuery();
        }

        if (absClass == DSIdRead.class) {
            abstraction = (T) createDSIdRead();
        }

        if (absClass == DSImageThumbnails.class) {
            return Result.ok((T)this);
        }

        if (absClass == DSRemote.class) {
            return Result.ok((T)this);
        }


        if (abstraction != null) {
            return Result.ok(abstraction);
        }
        return Result.err(DSErr.invalidAbstraction(absClass));

    }


    private DSQuery createDSQuery() {
        return new DSQuery() {
            @Override
            public Result<Capabilities, DSErr> getCapabilities() {
                return Result.ok(dataSource.getCapabilities());
            }

            @Override
            public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> applyFn) {

                //node access by Id
                Optional<QueryByFilterId.QueryByFilterIdAccess> aNode = Queries.getMaster(QueryByFilterId.class).apply(query);

                if (aNode.isPresent()) {
                    List<DesignElement> result = new ArrayList<>();

                    // A null id, the empty "onlineassets" id or a two-segment category/productType
                    // id all stand for a folder, not a single element, so a placeholder root
                    // element is returned instead of calling the service.
                    if (aNode.get().getId() == null || aNode.get().getId().equals(Id.createEmpty("onlineassets")) || aNode.get().getId().getSegmentCount() == 2) {

                        // Only a two-segment id carries category and product type; the null and
                        // empty cases keep whatever values the fields already hold.
                        if (aNode.get().getId() != null && aNode.get().getId().getSegmentCount() == 2) {

                            Id id = aNode.get().getId();
                            setCategoryId(id.getSegment(0));
                            setProductType(id.getSegment(1));
                            setPreviewIndex(null);
                            setPreviewOrientation(PreviewOrientation.NONE);

                        }

                        JSONObject rootPlaceholder = new JSONObject();
                        // createDTO sees the RootElement and turns it into a directory entry whose
                        // id is the category/productType path.
                        result.add(new RootElement(rootPlaceholder));
                    } else {
                        // Fields must be set before getNode, because getNode picks the element
                        // segment from previewIndex and previewOrientation, and the DtoArrayIt
                        // built below reads them too.
                        setAttributesById(aNode.get().getId());

                        Result<DesignElement, DSErr> node = getNode(aNode.get().getId());
                        if (!node.isOk()) {
                            return Result.err(node.getErr());
                        }
                        result.add(node.get());
                    }
                    // DtoArrayIt builds its DTOs in its constructor, so it captures the field
                    // values as they are at this point.
                    return applyFn.apply(new DtoArrayIt(dataSource, query, result));
                }

                //Children aka folder view
                Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> parentElement = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);

                if (parentElement.isPresent()) {

                    Id parentId = parentElement.get().getParentId();
                    if (parentId != null) {
                        // setAttributesById would take the tag-filter segment as the category for
                        // a three-segment id, so the two lines below overwrite both values with
                        // segments 1 and 2.
                        setAttributesById(parentId);
                        // A three-segment parent id is tagFilter/category/productType.
                        if (parentId.getSegmentCount() == 3) {
                            setCategoryId(parentId.getSegment(1));
                            setProductType(parentId.getSegment(2));
                        }
                    }

                    Result<List<DesignElement>, DSErr> result;
                    // A null or empty parent yields an empty listing without a network call.
                    if ((parentElement.get().getParentId() != null) && !(parentElement.get().getParentId().equals(Id.createEmpty("onlineassets")))) {
                        result = getRootNode(parentElement.get().getParentId());

                        if (!result.isOk()) {
                            return Result.err(result.getErr());
                        }
                    } else {
                        result = Result.ok(new ArrayList<>());
                    }

                    return applyFn.apply(new DtoArrayIt(dataSource, query, result.get()));
                }
                return Result.err(DSErr.invalidQuery(query));
            }
        };
    }


    /**
     * Ids have the form category/productType[/designElementId[/orientation[/index]]]. Each id of
     * two or more segments first resets the preview state, so values left over from an earlier
     * request are cleared. Example: "c/p/42/PORTRAIT/3" sets category c, product p, orientation
     * PORTRAIT and index 3. A non-numeric fifth segment makes Integer.valueOf throw
     * NumberFormatException. Ids shorter than two segments change nothing.
     */
    private void setAttributesById(Id id) {
        if (id.getSegmentCount() >= 2) {
            setCategoryId(id.getSegment(0));
            setProductType(id.getSegment(1));
            setPreviewIndex(null);
            setPreviewOrientation(PreviewOrientation.NONE);
        }

        if (id.getSegmentCount() >= 4) {
            setPreviewOrientation(PreviewOrientation.fromString(id.getSegment(3)));
        }

        if (id.getSegmentCount() >= 5) {
            setPreviewIndex(Integer.valueOf(id.getSegment(4)));
        }
    }

    /**
     * The filter is forwarded only when its text contains the JSON key "COLOR"; null and every
     * other filter are dropped.
     */
    private boolean isSupportedTagFilter(String tagFilter) {
        if (tagFilter == null) {
            return false;
        }
        if (tagFilter.contains("\"COLOR\":")) {
            return true;
        }
        return false;
    }

    /**
     * Adds supportedFeatures only when StyleV2SupportedFeatures returns a filter for this product
     * type.
     */
    protected void addFeatureFilter(URLBuilder urlBuilder, String productType) {
        String styleV2FeatureFilter = StyleV2SupportedFeatures.getStyleV2FeatureFilter(productType);
        if(styleV2FeatureFilter != null) {
            urlBuilder.addQuery("supportedFeatures", styleV2FeatureFilter);
        }
    }

    /**
     * With a null id the fields supply category, product type and tag filter. Otherwise the
     * segments are read from the end of the id, so "tag/c/p" and "c/p" both give category c and
     * product p; the id must then have at least two segments. The elements are fetched and
     * returned sorted; a failed request returns its DSErr.
     */
    public Result<List<DesignElement>, DSErr> getRootNode(Id id) {
        String category;
        String productType;

        String tagFilter;
        if (id == null) {
            category = this.categoryId;
            productType = this.productType;
            tagFilter = this.tagFilter;
        } else {
            tagFilter = id.getSegmentCount() >= 3 ? id.getSegment(id.getSegmentCount() - 3) : null;
            category = id.getSegment(id.getSegmentCount() - 2);
            productType = id.getSegment(id.getSegmentCount() - 1);
        }

        Result<String, DSErr> endPint = updateEndpoints();
        if(endPint.hasErr()){
            return Result.err(endPint.getErr());
        }

        // The type parameter comes from getTypeForProductType, so a product type starting with
        // "ALB" asks for "style_v2" elements and every other one asks for "template".
        URLBuilder See  = new URLBuilder(categoryEndpoint).addPath(category).addQuery("type", getTypeForProductType(productType)).addQuery("clientid", client.getClientId()).addQuery("version", client.getVersion()).addQuery("language", client.getLanguage()).addQuery("keyaccount", client.getKeyaccount()).addQuery("product", productType);
        addFeatureFilter(See, productType);
        if(isSupportedTagFilter(tagFilter)) {
            See.addQuery("tagFilter", tagFilter);
        }

        Result<JSONArray, DSErr> response = handleJSONArray(http().setURL(See).setMethod("GET").prepare());
        List<DesignElement> designElements = new ArrayList<>();

        if (response.isOk()) {
            // Sums scores per design family, keyed by each element's first family only. For
            // example, two elements of family F scoring 5 and 7 give F the score 12, and both sort
            // by 12.
            final Map<String, Integer> familyScore = new TreeMap<>();
            for (int i = 0; i < response.get().length(); i++) {
                // Each array item is cast to JSONObject, so the service is expected to return an
                // array of objects.
                DesignElement element = new DesignElement((JSONObject) response.get().get(i));
                designElements.add(element);
                if (element.getDesignFamilies() != null && element.getDesignFamilies().size() > 0) {
                    String family = element.getDesignFamilies().get(0);
                    Integer score = familyScore.get(family);
                    if (score == null) {
                        score = element.getScore();
                    } else {
                        score += element.getScore();
                    }
                    familyScore.put(family, score);
                }
            }

            //sort designElements by familyScore, customScore and regular score
            Collections.sort(designElements, new Comparator<DesignElement>() {
                @Override
                public int compare(DesignElement lhs, DesignElement rhs) {
                    // Every element with a family was added to familyScore in the loop above, so
                    // this lookup finds a value; elements without a family count as 0.
                    int fc1 = lhs.getDesignFamilies() != null && lhs.getDesignFamilies().size() > 0 ? familyScore.get(lhs.getDesignFamilies().get(0)) : 0;
                    int fc2 = rhs.getDesignFamilies() != null && rhs.getDesignFamilies().size() > 0 ? familyScore.get(rhs.getDesignFamilies().get(0)) : 0;

                    if (fc2 - fc1 != 0) {
                        // The sign is returned instead of the difference; this sorts by family
                        // score descending, so higher-scoring families come first.
                        return fc2 - fc1 >= 0 ? 1 : -1;

                    }

                    // Ties fall through: custom score descending, then score descending, then
                    // production id ascending, then design element id ascending, then orientations
                    // ascending.
                    int customCmp = rhs.getCustomScore() - lhs.getCustomScore();
                    if (customCmp != 0) {
                        return customCmp;
                    }

                    int scoreCmp = rhs.getScore() - lhs.getScore();
                    if (scoreCmp != 0) {
                        return scoreCmp;
                    }

                    int nameCmp = lhs.getProductionId().compareTo(rhs.getProductionId());
                    if (nameCmp != 0) {
                        return nameCmp;
                    }

                    int idCmp = lhs.getDesignElementId() - rhs.getDesignElementId();
                    if (idCmp != 0) {
                        return idCmp >= 0 ? 1 : -1;
                    }

                    int oCmp = lhs.getOrientations() - rhs.getOrientations();
                    if (oCmp != 0) {
                        return oCmp >= 0 ? 1 : -1;
                    }

                    return 0;
                }
            });
            return Result.ok(designElements);
        }

        return Result.err(response.getErr());
    }

    /**
     * Fetches one element from the design-element endpoint; a null id is reported as
     * ResourceNotFound without a request.
     */
    public Result<DesignElement, DSErr> getNode(Id id) {

        if(id == null){
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }
        Result<String, DSErr> endPint = updateEndpoints();
        if(endPint.hasErr()){
            return Result.err(endPint.getErr());
        }

        String urlSegName = id.getLastSegment();
        // With a preview variant the id ends in orientation and index, so the element id is the
        // third segment from the end: for "c/p/42/PORTRAIT/3" this is "42". Without a variant the
        // last segment is used.
        if (previewIndex != null && previewOrientation != PreviewOrientation.NONE) {
            urlSegName = id.getSegment(id.getSegmentCount() - 3);
        }

        Result<JSONObject, DSErr> response = handleJSONObject(http().setURL(new URLBuilder(designElementEndpoint).addPath(urlSegName).addQuery("clientid", client.getClientId()).addQuery("version", client.getVersion()).addQuery("language", client.getLanguage()).addQuery("keyaccount", client.getKeyaccount())).setMethod("GET").prepare());

        if (response.isOk()) {
            return Result.ok(new DesignElement(response.get()));
        }
        return Result.err(response.getErr());
    }


    /**
     * Every request starts from a new builder, so no URL or method carries over between calls.
     */
    HTTPRequestBuilder http() {
        return new HTTPRequestBuilder();
    }

    private Result<JSONArray, DSErr> handleJSONArray(HTTPRequest request) {
        Result<HTTPResponse<String>, HTTPErr> result = HTTPRequestBuilder.asText(request);
        return handleJSONArray(result);
    }

    /**
     * An empty body is returned as an empty JSONArray rather than being parsed; an HTTP status
     * rejected by checkCode becomes its DSErr, and a failed transport becomes ChannelError
     * wrapping the HTTPErr.
     */
    private Result<JSONArray, DSErr> handleJSONArray(Result<HTTPResponse<String>, HTTPErr> result) {

        if (result.isOk()) {
            HTTPResponse<String> response = result.get();
            DSErr err = checkCode(response);
            if (err != null) {
                return Result.err(err);
            }

            JSONArray jsonArr = new JSONArray();
            return Result.ok((!response.getResponseContent().get().equals("")) ? new JSONArray(response.getResponseContent().get()) : jsonArr);
        }
        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, result.getErr()));
    }

    private Result<JSONObject, DSErr> handleJSONObject(HTTPRequest request) {
        Result<HTTPResponse<String>, HTTPErr> result = HTTPRequestBuilder.asText(request);
        return handleJSONObject(result);
    }


    /**
     * Same rules as the array variant: an empty body gives an empty JSONObject, a rejected status
     * gives checkCode's error, and a transport failure gives ChannelError.
     */
    private Result<JSONObject, DSErr> handleJSONObject(Result<HTTPResponse<String>, HTTPErr> result) {

        if (result.isOk()) {
            HTTPResponse<String> response = result.get();
            DSErr err = checkCode(response);
            if (err != null) {
                return Result.err(err);
            }

            JSONObject jsonObj = new JSONObject();
            return Result.ok((!response.getResponseContent().get().equals("")) ? new JSONObject(response.getResponseContent().get()) : jsonObj);
        }
        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, result.getErr()));
    }

    /**
     * Maps the HTTP status to an error type and includes the URL and response in the message; null
     * means success, and only 200 and 201 count as success. Any unlisted status, such as 302 or
     * 502, falls through to ChannelError.
     */
    private DSErr checkCode(HTTPResponse<?> response) {
        switch (response.getCode()) {
            case 400:
            case 405:
            case 411:
            case 412:
                return new DSErr(DSErr.DSErrType.ProtocolError, String.format("URL: %s -> %s", response.getRequest().getUrl(), response.toString()));
            case 401:
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, String.format("URL: %s -> %s", response.getRequest().getUrl(), response.toString()));
            case 404:
                return new DSErr(DSErr.DSErrType.ResourceNotFound, String.format("URL: %s -> %s", response.getRequest().getUrl(), response.toString()));
            case 500:
            case 503:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, String.format("URL: %s -> %s", response.getRequest().getUrl(), response.toString()));
            case 200:
            case 201:
                return null;
        }

        return new DSErr(DSErr.DSErrType.ChannelError, String.format("URL: %s -> %s", response.getRequest().getUrl(), response.toString()));
    }



    private DSIdRead createDSIdRead() {
        return new DSIdRead() {

            @Override
            public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> applyFn) {


                // The fields must be set from the id first, because getNode and getPreviewURL both
                // depend on the preview orientation and index.
                setAttributesById(id);

                Result<DesignElement, DSErr> designElementResult = getNode(id);

                if(designElementResult.hasErr()){
                    return  Result.err(designElementResult.getErr());
                }

                DesignElement element = designElementResult.get();

                // Plain reads always ask for the preview whose size suffix is 1. The callback
                // returns a Result of its own, so download wraps it twice; a successful download
                // yields the callback's own result.
                Result<Result<Res, DSErr>, DSErr> download = download(getPreviewURL(1, element), applyFn::apply);
                if (download.isOk()) {
                    return download.get();
                }

                return Result.err(download.getErr());
            }
        };
    }

    /**
     * The thumbnail mapping id is the larger of the two sides, so 300x800 maps to 800, which read
     * later uses as the preview size suffix.
     */
    @Override
    public Optional<DSImageThumbnails.ThumbnailMapping> mapSize(int width, int height) {
        return Optional.some(ThumbnailMapping.createWithId(Math.max(height, width)));
    }

    /**
     * Same flow as the plain id read, except the preview size suffix comes from the thumbnail
     * mapping id.
     */
    @Override
    public <Res> Result<Res, DSErr> read(Id id,  ThumbnailMapping thumbnailMapping,ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> applyFn) {

        setAttributesById(id);

        Result<DesignElement, DSErr> designElementResult = getNode(id);

        if(designElementResult.hasErr()){
            return  Result.err(designElementResult.getErr());
        }

        DesignElement element = designElementResult.get();

        Result<Result<Res, DSErr>, DSErr> download = download(getPreviewURL((int) thumbnailMapping.getId(), element), applyFn::apply);
        if (download.isOk()) {
            return download.get();
        }
        return Result.err(download.getErr());


    }



    /**
     * Converts design elements into DTOs eagerly in its constructor. It keeps the source and query
     * so that revalidate can run the query again.
     */
    class DtoArrayIt extends DSStatic00PublicDeclarations.ListIterator<DTO> {
        /**
         * Not read by the code shown here.
         */
        int currentPosition = -1;
        DataSourceOnlineAssets source;
        DSQuery.Query query;

        DtoArrayIt(DataSourceOnlineAssets source, DSQuery.Query query, List<DesignElement> designElements) {
            super(new ArrayList<DTO>());

            this.source = source;
            this.query = query;

            for (DesignElement designElement : designElements) {

                DTO dto = createDTO(designElement);
                if (dto != null) {
                    mList.add(dto);
                }
            }
        }

        /**
         * Returns null only for a null element, and the constructor skips null results, so the
         * iterator holds only real entries.
         */
        private DTO createDTO(DesignElement designElement) {
            if (designElement == null) {
                return null;
            }

            String[] parentSegments = null;

            // A parent path exists only when both category and product type are known. A root
            // element takes the category from the transaction fields, and every other element uses
            // its own category.
            if ((categoryId != null) && (productType != null)) {
                String categoryId = designElement instanceof RootElement ? DataSourceOnlineAssetsTransaction.this.categoryId : designElement.getCategory();
                parentSegments = new String[]{categoryId, DataSourceOnlineAssetsTransaction.this.productType};
            }

            Path parentPath = null;

            if (parentSegments != null) {
                parentPath = Path.create(parentSegments);
            } else {
                parentPath = Path.create();
            }

            Path designElementIdPath = null;


            DTEntryType.EntryType entryType;

            // A root element takes the parent path as its own id and has no parent, so a by-id
            // lookup of "c/p" returns a directory with id "c/p".
            if (designElement instanceof RootElement) {
                entryType = DTEntryType.EntryType.Directory;
                designElementIdPath = parentPath;
                parentPath = null;

            } else {


                // A preview variant adds segments after the element id, for example
                // "c/p/42/PORTRAIT/3"; setAttributesById and getNode can parse that id back.
                if ((previewIndex != null) && (previewOrientation != PreviewOrientation.NONE)) {
                    designElementIdPath = Path.createChild(parentPath, designElement.getDesignElementId() + "", previewOrientation + "", previewIndex + "");
                } else {
                    designElementIdPath = Path.createChild(parentPath, designElement.getDesignElementId() + "");
                }


                entryType = DTEntryType.EntryType.Regular;
            }

            long lastMOD = designElement.getLastChanged();
            // Every entry reports a fixed 2048 by 2048 dimension instead of sizes taken from the
            // service.
            int maxPreviewDim = 2048;

            DTOBuilder dto = DTOBuilder
                    .define("onlineassets")
                    .put(DTId.class, new DTId(designElementIdPath != null ? Id.create("onlineassets", designElementIdPath) : Id.create("onlineassets")))
                    .put(DTLastMod.class, new DTLastMod(lastMOD))
                    .put(DTEntryType.class, new DTEntryType(entryType))
                    .put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(maxPreviewDim, maxPreviewDim)))
                    .put(DTRevision.class, new DTRevision(lastMOD + ""));

            if (!(designElement instanceof RootElement)) {
                // Both scores are widened to long before they are added, so the sum cannot
                // overflow int; it is the same total the comparator ranks by.
                long score = (long) designElement.getScore() + (long) designElement.getCustomScore();
                dto.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Image))
                        .put(DTRating.class, new DTRating(score));
            }


            if (designElement.getName() != null) {
                dto.put(DTDisplayName.class, new DTDisplayName(designElement.getName()));
            }

            if (designElement.getCategory() != null) {
                dto.put(DTCategory.class, new DTCategory(designElement.getCategory()));
            }

            // Features, style preview counts and supported orientations go into one tag list, and
            // any non-null status adds the test-status tag.
            List<String> alltags = new ArrayList<>();
            if (designElement.getFeatures() != null) {
                alltags.addAll(designElement.getFeatures());
            }
            if (designElement.getStylePreviewCounts() != null) {
                alltags.addAll(designElement.getStylePreviewCounts());
            }
            if (designElement.getSupportedOrientations() != null) {
                alltags.addAll(designElement.getSupportedOrientations());
            }

            if (designElement.getStatus() != null) {
                alltags.add(FeaturesOnlineAssets.TEST_STATUS.getValue());
            }
            dto.put(DTTags.class, new DTTags(alltags));
            if (!(designElement instanceof RootElement)) {
                // Only regular entries that have a category/productType parent get a parent id.
                if (designElementIdPath != null && parentPath != null) {
                    dto.put(DTParentId.class, new DTParentId(parentPath != null ? Id.create("onlineassets", parentPath) : Id.createEmpty("onlineassets")));
                }
            }
            return dto.create();
        }


        @Override
        public Result<Iterator<DTO>, DSErr> revalidate() {
            Result<Iterator<DTO>, DSErr> stats = super.revalidate();
            if (stats.hasErr()) {
                return stats;
            }
            return source.execute(DataSource.IsolationLevel.None, new Function<Result<Iterator<DTO>, DSErr>, DataSourceTransaction>() {
                @NotNull
                @Override
                public Result<Iterator<DTO>, DSErr> apply(@NotNull DataSourceTransaction transaction) {
                    return transaction.getAbstraction(DSQuery.class).get().withEntries(query, new Function<Result<Iterator<DTO>, DSErr>, Iterator<DTO>>() {
                        @NotNull
                        @Override
                        public Result<Iterator<DTO>, DSErr> apply(Iterator<DTO> dtoIterator) {
                            return Result.ok(dtoIterator);
                        }
                    });
                }
            });
        }
    }

    /**
     * The stream callback runs only for status 200; for any other status it returns null and the
     * status is passed to checkCode below. A transport failure becomes a ChannelError without
     * details.
     */
    public <Res> Result<Res, DSErr> download(URLBuilder urlString, ExceptionalFunction<Res, InputStream, IOException> applyFn) {
        Result<HTTPResponse<Res>, HTTPErr> response = HTTPRequestBuilder.asInputStream(http().setURL(urlString).setMethod("GET").prepare(), (streamResponse, stream) -> {
            if (streamResponse.getCode() != 200) {
                return null;
            }
            return applyFn.apply(stream);
        });

        if (response.isOk()) {
            HTTPResponse<Res> httpResponse = response.get();

            if (httpResponse.getCode() == 200) {
                return Result.ok(httpResponse.getResponseContent().get());
            }
            DSErr err = checkCode(httpResponse);
            return Result.err(err);
        }

        return Result.err(new DSErr(DSErr.DSErrType.ChannelError));
    }

    /**
     * Builds "<id>-preview-[orientation-][index-]<size>.png", for example element 42 with
     * PORTRAIT, index 3 and size 800 gives "42-preview-portrait-3-800.png". The product is added
     * as a query parameter only when it is known.
     */
    private URLBuilder getPreviewURL(int trio, DesignElement element) {
        String previewName = element.getDesignElementId() + "-preview-";

        if (previewOrientation != PreviewOrientation.NONE) {
            previewName += previewOrientation.name().toLowerCase() + "-";
        }

        if (previewIndex != null) {
            previewName += previewIndex + "-";
        }

        previewName += trio + ".png";

        URLBuilder urlBuilder = new URLBuilder(designElementEndpoint).addPath(previewName).addQuery("clientid", client.getClientId()).addQuery("version", client.getVersion()).addQuery("language", client.getLanguage()).addQuery("keyaccount", client.getKeyaccount());

        if (productType != null) {
            urlBuilder.addQuery("product", productType);
        }

        return urlBuilder;
    }

    /**
     * Product types starting with "ALB" map to "style_v2"; null and everything else map to the
     * default type.
     */
    public static String getTypeForProductType(String productType) {
        if (productType == null) {
            return standardtype;
        }
        if (productType.startsWith("ALB")) {
            return "style_v2";
        }
        return standardtype;
    }
}
