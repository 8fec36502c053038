package de.brilaro.acd;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.URLBuilder;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import std.Lang;
import std.Result;

/**
 * A Session is a stateful connection to the ACD Servers holding the state of an oauth access token
 * and endpoints.
 */
public class Session {
    private final ACDToken mToken;

    private final Service mService;

    private final Endpoint mEndpoint;

    /**
     * Defaults to true, and nothing in this class changes it.
     */
    private boolean mOptionSimulateImagePreRotate = true;


    Session(Service service, ACDToken token, Endpoint endpoint) {
        mToken = token;
        mService = service;
        mEndpoint = endpoint;
    }

    boolean isOptionSimulateImagePreRotate() {
        return mOptionSimulateImagePreRotate;
    }

    /**
     * Return the root folder (not the first folder).
     * @return the root folder.
     */
    public Result<Folder, ACDErr> getRootNode() {
        // Asks for nodes filtered by isRoot:true and uses the first entry of "data" as the root
        // folder.
        final HTTPRequestBuilder b = http();
        b.setURL(new URLBuilder(getEndpoint().getMetadataUrl()).addPath("nodes").addQuery("filters"
                , "isRoot:true"));
        b.setMethod("GET");
        return getService().handleJSON(b.prepare()).match(jo -> {
            return Result.ok(new Folder(this, jo.getJSONArray("data").getJSONObject(0)));
        });
    }

    /**
     * Returns the root node as a node instance
     */
    public Result<Node, ACDErr> getRootNodeAsNode() {
        Result<Folder, ACDErr> rootNode = getRootNode();
        if(rootNode.isOk()){
            return Result.ok(rootNode.get());
        }
        else {
            // Rewraps the error for the wider Node type; a Folder is returned as a Node on
            // success.
            return Result.err(rootNode);
        }
    }

    public ACDToken getToken() {
        return mToken;
    }

    /**
     * Fetches the Node according to the given NodeId.
     * @param nodeId the id of the node to fetch
     * @return the folder or file node, or an error
     */
    public Result<Node, ACDErr> getNode(String nodeId) {
        final HTTPRequestBuilder b = http();
        // asset=ALL and tempLink=true ask the server to include asset and temporary-link data in
        // the node JSON.
        b.setURL(new URLBuilder(getEndpoint().getMetadataUrl()).addPath("nodes", nodeId)
                .addQuery("asset", "ALL").addQuery("tempLink", "true"));
        b.setMethod("GET");
        return getService().handleJSON(b.prepare()).match(jo -> {
            // The "kind" field picks the node type. Files also get MetaData built from the same
            // JSON, and any other kind becomes an Other error.
            Node.NodeKind kind = Node.NodeKind.fromId(jo.getString("kind"));
            switch (kind) {
                case FOLDER:
                    return Result.ok(new Folder(this, jo));
                case FILE:
                    File f = new File(this, jo);
                    MetaData data = new MetaData(this, jo);
                    f.setMetaData(data);
                    return Result.ok(f);
                default:
                    return Result.err(new ACDErr(ACDErrorType.Other, "getNode(): unkown kind " +
                            kind));
            }
        });
    }

    /**
     * Uploads the raw file data as a new node.
     * @param name will be the file or folder name.
     * @param kind either a folder or file.
     * @param constraints the parents of the new node; only sent if not empty.
     * @param data        if kind is a nodeKind file, then this stream is the raw file stream.
     * @param size        the number of bytes to read.
     * @return the response JSON or an error
     */
    public Result<JSONObject, ACDErr> upload(String name, Node.NodeKind kind, JSONArray constraints
            , InputStream data, long size) {
        final HTTPRequestBuilder b = http();
        JSONObject metaData = new JSONObject();
        metaData.put("kind", kind.getId());
        metaData.put("name", name);
        // constraints must not be null. An empty array leaves out the "parents" key entirely.
        if (constraints.length() != 0) {
            metaData.put("parents", constraints);
        }

        // The file name given to the content part is fixed and does not follow name; the node's
        // name comes only from the metadata part. size is the number of bytes read from data.
        HTTPBody tmpBody = HTTPBody.createFormMultiPart()
                .addPart("metadata", metaData.toString(), null).addFileStream("content", data, size
                        , "/Users/example/Project/Data/Test/prv_000195.jpg")
                .finish();

        b.putHeader("Content-Type", "multipart/form-data");
        b.putHeader("Accept-Encoding", "gzip", "deflate");
        b.putHeader("Accept", "*/*");
        b.putHeader("User-Agent", "Mozilla/5.0");
        b.setBody(tmpBody);

        // Uploads go to the content URL, not the metadata URL. suppress=deduplication is sent as a
        // query parameter.
        b.setURL(new URLBuilder(getEndpoint().getContentUrl()).addPath("nodes").addQuery
                ("suppress", "deduplication"));
        b.setMethod("POST");

        final Result<JSONObject, ACDErr> rMetJSON =getService().handleJSON(b.prepare());

        // Prints the result, whether ok or error, before returning it.
        Lang.println(rMetJSON.toString());
        if(rMetJSON.isOk()){
            return rMetJSON.assertOk();
        }
        else{
           return Result.err(rMetJSON);
        }

    }

    /**
     * Overwrites a file that already exists
     * @param name will be the changed file name.
     * @param kind either a folder or file.
     * @param nodeId nodeID of the file that shall be overwritten
     * @param data        if kind is a nodeKind file, then this stream is the raw file stream.
     * @param size        the number of bytes to read.
     *
     * @return the response JSON or an error
     */
    public Result<JSONObject, ACDErr> overwrite(String name, Node.NodeKind kind, String nodeId, InputStream data, long size) {
        final HTTPRequestBuilder b = http();
        JSONObject metaData = new JSONObject();
        metaData.put("kind", kind.getId());
        metaData.put("name", name);

        HTTPBody tmpBody = HTTPBody.createFormMultiPart()
                .addPart("metadata", metaData.toString(), null).addFileStream("content", data, size
                        , "/Users/example/Project/Data/Test/prv_000195.jpg")
                .finish();

        b.putHeader("Content-Type", "multipart/form-data");
        b.putHeader("Accept-Encoding", "gzip", "deflate");
        b.putHeader("Accept", "*/*");
        b.putHeader("User-Agent", "Mozilla/5.0");
        b.setBody(tmpBody);

        // Replaces the content of an existing node under the content URL. No parents are sent, so
        // the node stays where it is.
        b.setURL(new URLBuilder(getEndpoint().getContentUrl()).addPath("nodes").addPath(nodeId).append("content"));
        b.setMethod("PUT");

        final Result<JSONObject, ACDErr> rMetJSON =getService().handleJSON(b.prepare());
        Lang.println(rMetJSON.toString());
        if(rMetJSON.isOk()){
            return rMetJSON.assertOk();
        }
        else{
            return Result.err(rMetJSON);
        }
    }

    /**
     * Deletes the node with the given ID from the folder with parentId.
     *
     * @param parentId id of the folder to delete node from
     * @param childId id of the file that will be deleted
     * @return the response JSON or an error
     */
    public Result<JSONObject, ACDErr> delete(String parentId, String childId) {
        final HTTPRequestBuilder b = http();

        // Removes childId from the children of parentId through the metadata URL.
        b.setURL(new URLBuilder(getEndpoint().getMetadataUrl()).addPath("nodes").addPath(parentId).addPath("children").append(childId));
        b.setMethod("DELETE");


        final Result<JSONObject, ACDErr> rMetJSON =getService().handleJSON(b.prepare());
        Lang.println(rMetJSON.toString());
        if(rMetJSON.isOk()){
            return rMetJSON.assertOk();
        }
        else{
            return Result.err(rMetJSON);
        }
    }


    /**
     * Moves a file to trash
     * @param nodeId ID of the file that shall be trashed
     * @return the response JSON or an error
     */
    public Result<JSONObject, ACDErr> trash(String nodeId) {
        final HTTPRequestBuilder b = http();

        // Moves the node into trash with a PUT on the metadata URL.
        b.setURL(new URLBuilder(getEndpoint().getMetadataUrl()).addPath("trash").append(nodeId));
        b.setMethod("PUT");


        final Result<JSONObject, ACDErr> rMetJSON =getService().handleJSON(b.prepare());
        Lang.println(rMetJSON.toString());
        if(rMetJSON.isOk()){
            return rMetJSON.assertOk();
        }
        else{
            return Result.err(rMetJSON);
        }
    }


    /**
     * Creates an empty folder
     * @param name will be the folder name.
     * @param kind either a folder or file.
     * @param constraints the parents of the new node; only sent if not empty.
     * @param localID passed as the localId query parameter
     *
     * @return the response JSON or an error
     */
    public Result<JSONObject, ACDErr> createFolder(String localID, String name, Node.NodeKind kind, JSONArray constraints) {
        final HTTPRequestBuilder b = http();
        JSONObject metaData = new JSONObject();
        metaData.put("kind", kind.getId());
        metaData.put("name", name);
        if (constraints.length() != 0) {
            metaData.put("parents", constraints);
        }


        // The metadata is sent as a JSON body, not multipart. kind comes from the caller, so
        // nothing here forces a folder. localID is sent as the localId query parameter.
        final HTTPBody body = HTTPBody.createFromJSON(metaData.toString());


        b.setBody(body);
        b.setURL(new URLBuilder(getEndpoint().getMetadataUrl()).addPath("nodes").addQuery
                ("localId", localID));
        b.setMethod("POST");
        Result<JSONObject, ACDErr> rMetJSON = getService().handleJSON(b.prepare());

        Lang.println(rMetJSON.toString());
        if(rMetJSON.isOk()){
            return rMetJSON.assertOk();
        }
        else{
            return Result.err(rMetJSON);
        }
    }

    Endpoint getEndpoint() {
        return mEndpoint;
    }

    /**
     * Every request starts from a fresh builder carrying the session's access token. The token is
     * fixed for the session, so after it expires requests fail with InvalidAuthToken (401) until a
     * new session is made.
     */
    HTTPRequestBuilder http() {
        final HTTPRequestBuilder b = new HTTPRequestBuilder();
        b.putHeader("Authorization", "Bearer " + mToken.getAccessToken());
        return b;
    }

    public Service getService() {
        return mService;
    }

    /**
     * Any failure, including a null or malformed date, returns def.
     */
    Date parseDateOpt(String date, Date def) {
        try {
            return parseDate(date);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Any failure returns def, e.g. "12a" or null.
     */
    Integer parseIntOpt(String i, Integer def) {
        try {
            return Integer.parseInt(i);
        } catch (Exception e) {
            return def;
        }
    }

    Long parseDateOptAsLong(String date, Long def) {
        try {
            return parseDate(date).getTime();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A new SimpleDateFormat is made per call because the class is not thread-safe. The quoted Z
     * is a literal, so the zone has to be set to UTC explicitly. For example,
     * "2015-03-09T14:05:07.123Z" parses to that instant in UTC. Input without milliseconds fails,
     * and the ParseException is rethrown wrapped in a RuntimeException.
     */
    Date parseDate(String date) {

        // the trailing Z marks UTC
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }


}
