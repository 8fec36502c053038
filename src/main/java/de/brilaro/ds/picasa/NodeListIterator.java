/*
 * Exposes a Picasa node through the datasource iterator contract, either as a single entry or as
 * the list of its folder children, and turns each node into a DTO. The constructor captures the
 * node's session, query, modification time, kind and id. The child list is fetched on first need
 * and then kept as a snapshot. The position starts at -1, so move must be called before getCurrent
 * yields data. revalidate fetches the node again and builds a fresh snapshot only when its
 * modification time grew, while toJSon and fromJson persist the same captured state.
 */
package de.brilaro.ds.picasa;

import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.ds.DTTypedExif;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.picasa.File;
import de.brilaro.picasa.Folder;
import de.brilaro.picasa.MetaData;
import de.brilaro.picasa.Node;
import de.brilaro.picasa.NodeList;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.Session;

import javax.annotation.Nullable;

import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

class NodeListIterator implements Iterator<DTO> {

    /**
     * The original node from which we started and produces the result
     */
    private final Node mNode;

    /**
     * A snapshot of all the children of mNode
     */
    private NodeList mChildren;

    /**
     * Chooses single-node or child iteration; null means the iterator holds no data, which the
     * size, current, move and children methods check first.
     */
    private final IteratorKind mKind;

    /**
     * A snapshot of the last access revalidation needs
     */
    private long mLastModified;
    /**
     * Query that revalidate uses to fetch the node again from the session; when it is null,
     * revalidation copies the current snapshot instead.
     */
    private String mQuery;
    private Session mSession;
    private Node.NodeKind mNodeKind;
    private String mNodeId;
    /**
     * Index of the current entry, where -1 means move has not positioned the iterator yet, so
     * getCurrent reports NoData; for Self and SelfRoot only 0 is a valid position.
     */
    private long mChildrenPosition = -1;

    /**
     * Snapshot constructor
     */
    NodeListIterator(Node n, @Nullable IteratorKind kind) {
        mNode = n;
        mKind = kind;
        // A null node leaves session, query, kind and id unset, which EmptyIterator relies on; the
        // child list stays null here, so it is loaded on first use.
        if (mNode != null) {
            mSession = mNode.getSession();
            mQuery = mNode.getQuery();
            mLastModified = mNode.getLastModifiedAt();
            mNodeKind = mNode.getKind();
            mNodeId = mNode.getId();
        }
    }

    /**
     * Old snapshot constructor
     */
    NodeListIterator(Node n, @Nullable IteratorKind kind, NodeList children, Session session, String query, long lastModified, Node.NodeKind nodeKind, String nodeId) {
        // Takes captured state as given, including a child list fetched earlier, so the copy
        // reuses those children instead of loading them again.
        mNode = n;
        mKind = kind;
        mChildren = children;
        mSession = session;
        mQuery = query;
        mLastModified = lastModified;
        mNodeKind = nodeKind;
        mNodeId = nodeId;
    }

    /**
     * Returns the cached child list, loading it from the folder on the first call; a failed load
     * is mapped to a DSErr and not cached, so the next call tries again.
     */
    private Result<NodeList, DSErr> getChildren() {
        if (mKind == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        switch (mKind) {
            // Single-node kinds are handled by every caller before reaching here, so arriving with
            // them is treated as a broken state.
            case Self:
            case SelfRoot:
                // mNode can not have children
                throw new Panic();
            case Children: {

                if (mChildren == null) {
                    // The Children kind requires mNode to be a Folder, otherwise this cast fails.
                    Result<NodeList, PicasaErr> children = ((Folder) mNode).getChildren();
                    if (children.isOk()) {
                        mChildren = children.get();
                        return Result.ok(mChildren);
                    }
                    Result<NodeList, DSErr> err = DataSourcePicasa.mapErr(children);
                    return Result.castErr(err);
                }
                return Result.ok(mChildren);
            }
            default:
                throw new Panic();
        }
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        if (mKind == null) {
            return Result.ok(0L);
        }
        switch (mKind) {
            case Self:
                return Result.ok(1L);
            case SelfRoot:
                return Result.ok(1L);
            case Children: {


                // The size is that of the child list, loading it if needed; a load error is
                // returned instead of a size.
                return getChildren().ifOk(nodes -> Result.ok((long) nodes.getSize()));
            }
            default:
                throw new Panic();
        }
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        // A position of -1 means no move has happened yet, so there is no current entry to read.
        if (mKind == null || mChildrenPosition == -1) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        switch (mKind) {
            case Self:
            case SelfRoot:
                // Single-node kinds pass no parent id, so nodeAsDTO works out the parent itself.
                return nodeAsDTO(mNode, null, mKind);
            case Children: {
                Result<NodeList, DSErr> children = getChildren();
                if (children.hasErr()) {
                    return Result.castErr(children);
                }
                NodeList nodeList = children.get();
                // move keeps the position within the list bounds, so this lookup uses a valid
                // index for a non-empty list.
                Result<Node, PicasaErr> nChild = nodeList.get((int) mChildrenPosition);

                Result<Node, DSErr> rChild = DataSourcePicasa.mapErr(nChild);
                if (rChild.hasErr()) {
                    return Result.castErr(rChild);
                }
                // Children get the iterated node's id as parent, so their parent is known without
                // parsing their own id.
                return nodeAsDTO(rChild.get(), mNodeId, mKind);
            }
            default:
                throw new Panic();
        }
    }

    @Override
    public Result<Long, DSErr> move(long delta) {
        if (mKind == null) {
            return Result.ok(0L);
        }
        switch (mKind) {
            case Self:
            case SelfRoot:
                // Only a move that lands exactly on 0 succeeds: from the start position -1 a delta
                // of 1 reports one step, while anything else reports 0 and leaves the position
                // unchanged.
                if (delta + mChildrenPosition == 0) {
                    mChildrenPosition = 0;
                    return Result.ok(1L);
                } else {
                    return Result.ok(0L);
                }
            case Children: {
                Result<NodeList, DSErr> children = getChildren();
                if (children.hasErr()) {
                    return Result.castErr(children);
                }
                long s = children.get().getSize();
                long current = mChildrenPosition;
                long move = delta;
                // clamp the new position into [0, size - 1]
                long v1 = Math.max(0, current + move);
                long v2 = Math.min(s - 1, v1);
                // The count returned is the distance actually travelled: with 5 children at
                // position 3, move(4) gives v1=7 and v2=4, so it returns 1; from -1, move(-2)
                // gives v1=0 and v2=0, also 1. With no children v2 is -1, so the position stays at
                // the start value and getCurrent reports NoData.
                long diff = Math.abs(v2 - current);
                mChildrenPosition = v2;
                return Result.ok(diff);
            }
            default:
                throw new Panic();
        }
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        // Without a query the node cannot be fetched again, so the current snapshot is copied
        // unchanged.
        if (mQuery != null) {
            // A fetch error is mapped and returned, and a newer modification time starts a fresh
            // snapshot whose children load on first use.
            Result<Node, PicasaErr> node = mSession.getNode(mQuery, mNodeKind);
            if (node.hasErr()) {
                return Result.err(DataSourcePicasa.mapErr(node).getErr());
            } else if (node.get().getLastModifiedAt() > mLastModified)
            {
                // which invokes the construction of a new snapshot
                return Result.ok(new NodeListIterator(node.get(), mKind));
            }
        }

        // otherwise same iterator (snapshot)
        // TODO copy data?
        return Result.ok(new NodeListIterator(mNode, mKind, mChildren, mSession, mQuery, mLastModified, mNodeKind, mNodeId));
    }

    /**
     * Builds a picasa DTO for a node. SelfRoot forces the root path, an empty id and no parent,
     * while other kinds derive path and id from the node id. The parent id comes from the given
     * parent, else from a photo's own id, else it is empty. Entry type follows, and for photos
     * also size, EXIF data, dimensions and thumbnail links.
     */
    static Result<DTO, DSErr> nodeAsDTO(Node node, @Nullable String parentNodeId, IteratorKind kind) {

        Path path;
        Id dtoId;
        Id parentId;
        if (kind == IteratorKind.SelfRoot) {
            parentId = null;
            path = Path.getRoot();
            dtoId = Id.createEmpty("picasa");
        } else {
            path = DataSourcePicasa.encodePicasaURL(node.getId());

            dtoId = path.toId("picasa");

            if (parentNodeId != null) {
                parentId = DataSourcePicasa.encodePicasaURL(parentNodeId).toId("picasa");
            } else {

                switch (node.getKind()) {
                    // photo id contains the parent, so that we can act as we fetched it from the parent
                    case PHOTO:
                        String nodeId = node.getId();
                        // Keeps the id up to the character before the last occurrence of photoid,
                        // and the part kept serves as the parent node id.
                        nodeId = nodeId.substring(0, nodeId.lastIndexOf("photoid") - 1);
                        parentId = DataSourcePicasa.encodePicasaURL(nodeId).toId("picasa");
                        break;
                    default:
                        // otherwise if the parent id is still unknown, we can't provide any information
                        parentId = Id.createEmpty("picasa");
                }
                
            }
        }

        DTOBuilder builder = DTO.define("picasa");
        builder.put(DTId.class, new DTId(dtoId));
        builder.put(DTPath.class, new DTPath(path));
        builder.put(DTDisplayName.class, new DTDisplayName(node.getName()));
        builder.put(DTRevision.class, new DTRevision(String.valueOf(node.getVersion())));
        builder.put(DTLastMod.class, new DTLastMod(node.getLastModifiedAt()));
        builder.put(DTCreatedAt.class, new DTCreatedAt(node.getCreatedAt()));

        // Only SelfRoot leaves the parent null, so root entries carry no parent id.
        if (parentId != null) {
            builder.put(DTParentId.class, new DTParentId(parentId));
        }

        // Node kinds other than ALBUM, ROOT and PHOTO get no entry type.
        switch (node.getKind()) {

            case ALBUM:
            case ROOT:
                builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
                break;
            case PHOTO: {
                builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
                File file = (File) node;
                Result<MetaData, PicasaErr> mr = file.getMetaData();
                // A failed metadata read leaves out size, EXIF and dimensions, but the photo still
                // gets thumbnail links.
                if (mr.isOk()) {

                    MetaData md = mr.get();
                    builder.put(DTBlobSize.class, new DTBlobSize(md.getSize()));

                    if (md.getExif().isPresent()) {
                        MetaTags.IExifRead exif = md.getExif().get();
                        builder.put(DTTakenAt.class, new DTTakenAt(exif.getDateTimeOriginal()));
                        builder.put(DTTypedExif.class, new DTTypedExif(new MetaTags.TypedExif(exif)));
                        builder.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(exif.getImageWidth().intValue(), exif.getImageHeight().intValue())));
                    }

                    // A dimension from outside EXIF is put afterwards, so when present it replaces
                    // the one taken from EXIF.
                    Optional<DTPixelRotatedDimension.Dimension> no = md.getNonExifDimension();
                    if (no.isPresent()) {
                        builder.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(no.get()));
                    }

                }
                // A JSON error while building the thumbnail links is printed, and the DTO is then
                // returned without links.
                try {

                    DataSourcePicasa.CPicasaThumbnailLinks t = new DataSourcePicasa.CPicasaThumbnailLinks(file);
                    builder.put(DataSourcePicasa.DTPicasaThumbnailLinks.class, new DataSourcePicasa.DTPicasaThumbnailLinks(t));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            break;
        }


        return Result.ok(builder.create());
    }

    /**
     * Stores both enum kinds by ordinal, so reordering IteratorKind or NodeKind changes what
     * stored data means; fromJson reads the same keys back.
     */
    public JSONObject toJSon() {
        JSONObject json = new JSONObject();
        json.put("kind", mKind.ordinal());

        if (mNode != null) {
            json.put("node", mNode.toJson());
        }
        if (mChildren != null) {
            json.put("children", mChildren.toJson());
        }
        json.put("query", mQuery);
        json.put("lastMod", mLastModified);
        json.put("nodeKind", mNodeKind.ordinal());
        json.put("nodeId", mNodeId);

        return json;
    }

    public static NodeListIterator fromJson(Session session, JSONObject json) {

        // A missing node or children entry becomes null, and a null child list is loaded again on
        // first use.
        Node node = json.has("node") ? Node.fromJson(session, json.getJSONObject("node")) : null;
        // Ordinals are mapped back by position in values(), matching how toJSon wrote them.
        IteratorKind kind = IteratorKind.values()[json.getInt("kind")];

        NodeList children = json.has("children") ? NodeList.fromJson(session, json.getJSONObject("children")) : null;
        String query = json.has("query") ? json.getString("query") : null;
        long lastMod = json.getLong("lastMod");
        Node.NodeKind nodeKind = Node.NodeKind.values()[json.getInt("nodeKind")];
        String nodeId = json.getString("nodeId");

        return new NodeListIterator(node, kind, children, session, query, lastMod, nodeKind, nodeId);
    }

    /**
     * Chooses how the node is exposed: Self and SelfRoot yield one entry at position 0, while
     * Children yields one entry for each folder child.
     */
    enum IteratorKind {
        /**
         * Iterates just over itself
         */
        Self,
        /**
         * Iterates just over itself but forces the datasource DTO path to become /
         */
        SelfRoot,
        /**
         * Iterates over children
         */
        Children
    }
}
