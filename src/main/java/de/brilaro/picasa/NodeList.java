package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import std.Function;
import std.Result;

/**
 * A representation of a ordered set of files within an album
 * Fakes the list semantic for rendering large amounts of images by never forcing the
 * complete list to be rendered into memory, but lazy loads as needed
 */
public class NodeList {

    // Number of photos requested per page
    public final static int NUM_PHOTOS_PER_PAGE = 50;

    private final Session mSession;
    private final String  mFolderId;
    private final int     mCount,mPageSize;
    private final NodePage[] mPages;
    private PicasaErr mInitErr;

    protected NodeList(Session session, int count, NodePage[] pages, int pageSize, String folderId) {
        this.mSession = session;
        this.mCount = count;
        this.mPages = pages;
        this.mPageSize = pageSize;
        this.mFolderId = folderId;
    }

    private static class NodePage {
        private final List<Node> mNodes;
        private final int mNextId;
        private final Node.NodeKind mNodeKind;

        private NodePage(List<Node> nodes, int nextId, Node.NodeKind nodeKind) {
            this.mNodes = nodes;
            this.mNextId = nextId;
            this.mNodeKind = nodeKind;
        }
        int getNextId() {
            return mNextId;
        }

        Node.NodeKind getNodeKind() {
            return mNodeKind;
        }

        static Result<NodePage, PicasaErr> create(NodeList nodeList, JSONArray array, Session session, Node.NodeKind filter, int nextId) {
            List<Node> nodes = new ArrayList<>();
            if (array == null) {
                // A missing array still advances nextId by one page size, so paging continues past
                // it.
                return Result.ok(new NodePage(nodes, nextId + NUM_PHOTOS_PER_PAGE, filter));
            }

            for (int i = 0; i < array.length(); i++) {

                JSONObject entry = array.getJSONObject(i);

                // Entries carrying photo or album ids become nodes directly. Any other entry is
                // resolved by fetching its first link. One failed fetch fails the whole page.
                if (entry.has("entry") || entry.getJSONObject("id").getString("$t").contains("photoid") || entry.getJSONObject("id").getString("$t").contains("albumid")) {
                    Node.NodeKind nodeKind = Node.NodeKind.fromId(entry.getJSONArray("category").getJSONObject(0).getString("term"));
                    switch (nodeKind) {
                        case PHOTO:
                            if (filter == null || filter == Node.NodeKind.PHOTO) {
                                nodes.add(new File(nodeList.mSession, entry, null));
                            }
                            break;
                        case ALBUM:
                            if (filter == null || filter == Node.NodeKind.ALBUM) {
                                nodes.add(new Folder(nodeList.mSession, entry, null));
                            }
                            break;
                        default:
                            break;
                    }
                    continue;
                }
                // not a photo or album entry itself, so resolve it through its link
                String uId = entry.getJSONArray("link").getJSONObject(0).getString("href");
                Result<Node,PicasaErr> innerEntry = session.getNode(uId, filter, nextId, NUM_PHOTOS_PER_PAGE);
                if(innerEntry.isOk()) {
                    nodes.add(innerEntry.get());
                } else {
                    return Result.err(innerEntry.getErr());
                }
            }
            return Result.ok(new NodePage(nodes, nextId + NUM_PHOTOS_PER_PAGE, filter));
        }

        List<Node> getNodes() {
            return mNodes;
        }

        public JSONObject toJson() {
            JSONObject res = new JSONObject();
            res.put("nextId", mNextId);
            if (mNodeKind != null) {
                res.put("nodeKind", mNodeKind.getId());
            }
            if (mNodes != null) {
                JSONArray nodes = new JSONArray();
                res.put("nodes", nodes);
                for (Node n: mNodes){
                    nodes.put(n.toJson());
                }
            }
            return res;
        }

        static NodePage fromJson(Session session, JSONObject json) {
            int nextId = json.getInt("nextId");
            Node.NodeKind nodeKind = null;
            if (json.has("nodeKind")) {
                nodeKind = Node.NodeKind.fromId(json.getString("nodeKind"));
            }
            List<Node> nodes = null;
            if (json.has("nodes")) {
                JSONArray nodesJson = json.getJSONArray("nodes");
                nodes = new ArrayList<>(nodesJson.length());
                for (int i = 0; i < nodesJson.length(); i++) {
                    JSONObject nodeJson = nodesJson.getJSONObject(i);
                    Node node = Node.fromJson(session, nodeJson);
                    if (node == null) {
                        String fallbackLog = nodeJson.toString();
                        Log.e(NodeList.class, "Failed to de-serialize node: " + fallbackLog);
                    }
                    else {
                        nodes.add(node);
                    }
                }
            }
            return new NodePage(nodes, nextId, nodeKind);
        }

    }

    private NodeList(Session session, JSONArray entries, int count, Node.NodeKind filter, String folderId) {
        mSession = session;
        this.mCount = count;
        this.mFolderId = folderId;

        int pageNumber = 1;
        Result<NodePage, PicasaErr> result = NodePage.create(this, entries, session, filter, pageNumber);

        // With an unknown count, ceil(1/n) is 1 for any n >= 1, so only the first page exists.
        if (result.isOk() && result.get().getNodes().size() > 0 && mCount == -1) {
            mPages = new NodePage[(int) Math.ceil(1f / result.get().getNodes().size())];
        } else {
            if (result.isOk() && result.get().getNodes().size() > 0) {
                // Later pages are fetched NUM_PHOTOS_PER_PAGE entries apart, so the total is
                // divided by that size. For example, 120 items give 3 pages.
                mPages = new NodePage[(int) Math.ceil(((float) mCount) / NUM_PHOTOS_PER_PAGE)];
            } else {
                mPages = new NodePage[1];
            }
        }
        // The first page's size becomes the page size used by get. It is 0 when the first page
        // failed or was empty.
        mPageSize = result.isOk() ? result.get().getNodes().size() : 0;
        mInitErr = result.isOk() ? null : result.getErr();
        if (mPages.length > 0 && result.isOk())
            mPages[0] = result.get();
    }

    /**
     * Creates a new NodeList
     *
     * @param session   The Session
     * @param entries   JSONArray of node entries
     * @param count     Number of nodes
     * @param folderId  Id of the parent folder
     * @return a Result with either the NodeList or an Err
     *
     */
    public static Result<NodeList, PicasaErr> create(Session session, JSONArray entries, int count, String folderId){
        return create(session, entries, count, null, folderId);
    }

    /**
     * Creates a new NodeList
     *
     * @param session   The Session
     * @param entries   JSONArray of node entries
     * @param filter    Only nodes of this kind are kept, null keeps all
     * @param count     Number of nodes
     * @param folderId  Id of the parent folder
     * @return  A Result with either the NodeList or an Err
     */
    public static Result<NodeList, PicasaErr> create(Session session, JSONArray entries, int count, Node.NodeKind filter, String folderId) {
        NodeList list = new NodeList(session, entries, count, filter, folderId);
        if (list.mInitErr != null) {
            return Result.err(list.mInitErr);
        }

        return Result.ok(list);
    }

    public int getSize() {
        if(mCount != -1 && mPageSize > 0) {
            return mCount;
        }
        return mPageSize;
    }

    public Result<Node,PicasaErr> get(int index) {
        // Later pages are fetched NUM_PHOTOS_PER_PAGE entries apart, so with a known count an
        // index maps by that size; else only the first page exists. Throws ArithmeticException
        // when that page is empty. An index beyond the page array throws
        // ArrayIndexOutOfBoundsException in getPage.
        int pageSize = mCount != -1 ? NUM_PHOTOS_PER_PAGE : mPageSize;
        int pageIndex = index / pageSize;
        int elemIndex = index % pageSize;
        Result<NodePage, PicasaErr> page = getPage(pageIndex);
        if (page.isOk()) {
            if (page.get().getNodes().size() > elemIndex) {
                return Result.ok(page.get().getNodes().get(elemIndex));
            } else {
                return Result.err(new PicasaErr(PicasaErrorType.ResourceNotFound));
            }
        }else {
            return Result.err(page.getErr());
        }
    }

    private Result<NodePage, PicasaErr> getPage(int pageId) {

        NodePage page = mPages[pageId];
        if(page != null) {
            return Result.ok(page);
        }

        if (mPages[pageId] == null) {
            NodePage firstPage = mPages[0];

            // The service's start index is 1-based. For example, page 2 starts at 101.
            int startIndex = pageId * NUM_PHOTOS_PER_PAGE + 1;

            Result<NodePage, PicasaErr> result = mSession.getNode(mFolderId, null, startIndex, NUM_PHOTOS_PER_PAGE).match(node -> {
                    // Reuses the first page's filter, so lazily loaded pages keep the same
                    // NodeKind restriction.
                    return NodePage.create(this, ((Folder) node).getEntries(), mSession, firstPage.getNodeKind(), startIndex);
            });
            // caches the loaded page, reports whether loading failed
            Boolean failed = result.match((Function<Boolean, NodePage>) nodePage -> {
                mPages[pageId] = nodePage;
                return false;
            }, (Function<Boolean, PicasaErr>) err -> {
                return true;
            });
            if (failed) {
                return result;
            }
        }
        page = mPages[pageId];
        if (page == null) {
            throw new InternalError("out of bound " + pageId);
        }
        return Result.ok(page);
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        res.put("count", mCount);
        res.put("pageSize", mPageSize);
        res.put("folderId", mFolderId);
        JSONArray pages = new JSONArray();
        res.put("pages", pages);
        // A page not loaded yet is stored as null, so fromJson puts each page back at its index.
        res.put("num_pages", mPages.length);

        for (NodePage p: mPages) {
            pages.put(p != null ? p.toJson() : JSONObject.NULL);
        }
        return res;
    }

    public static NodeList fromJson(Session session, JSONObject json) {
        int count = json.getInt("count");
        int pageSize = json.getInt("pageSize");
        String folderId = json.getString("folderId");
        JSONArray pages = json.getJSONArray("pages");
        NodePage[] res = new NodePage[json.getInt("num_pages")];
        for (int i = 0; i < pages.length(); i++) {
            if (pages.isNull(i)) {
                continue;
            }
            NodePage page = NodePage.fromJson(session, pages.getJSONObject(i));
            res[i] = page;
        }
        return new NodeList(session, count, res, pageSize, folderId);
    }
}
