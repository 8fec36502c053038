/*
 * Presents a remote listing as a random-access list that fetches its pages lazily. create requests
 * the first page with an empty token, and that page's size together with the total count fixes the
 * page size and the number of page slots. get maps an index onto a page and an offset. getPage
 * fills any missing pages in order, each one requested with the previous page's next token. When a
 * page comes back empty too early, it restarts from a freshly loaded first page, and loaded pages
 * stay cached in a shared array.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.httpclient.HTTPRequest;

import java.util.ArrayList;
import java.util.List;

import std.Function;
import std.Result;

public class NodeList {

    private final Session mSession;
    private final int mCount;
    /**
     * One slot per page, null until loaded; a restart clears every slot but the first.
     */
    private final NodePage mPages[];
    /**
     * The first page's size, which the index arithmetic assumes for every page.
     */
    private final int mPageSize;
    /**
     * Turns a page token into a request; it is called with an empty token for the first page.
     */
    private final Function<HTTPRequest, String> mPageCreator;
    private static int MAX_LISTING_RETRIES = 3;

    /**
     * One fetched page of nodes and the token that requests the page after it.
     */
    static class NodePage {
        private final List<Node> mNodes;
        private final NodeList mParent;
        private final String mNext;

        private NodePage(NodeList nodeList, List<Node> nodes, String next) {
            mNodes = nodes;
            mParent = nodeList;
            mNext = next;
        }

        String getNextToken() {
            return mNext;
        }

        static NodePage create(NodeList nodeList, JSONObject json) {
            List<Node> nodes = new ArrayList<>();

            json.getInt("count");

            JSONArray array = json.getJSONArray("data");

            for (int i = 0; i < array.length(); i++) {
                JSONObject nodeJSON = array.getJSONObject(i);
                Node.NodeKind kind = Node.NodeKind.fromId(nodeJSON.getString("kind"));
                // FOLDER and FILE entries get their own classes; other kinds are kept as plain
                // nodes, so the page holds every node the count includes, at its offset.
                switch (kind) {
                    case FOLDER:
                        nodes.add(new Folder(nodeList.mSession, nodeJSON));
                        break;
                    case FILE:
                        nodes.add(new File(nodeList.mSession, nodeJSON));
                        break;
                    default:
                        nodes.add(new Node(nodeList.mSession, nodeJSON));
                        break;
                }
            }

            // A missing nextToken becomes null, which marks this page as the last one.
            return new NodePage(nodeList, nodes, json.optString("nextToken", null));
        }

        List<Node> getNodes() {
            return mNodes;
        }
    }

    private NodeList(Session session, JSONObject json, Function<HTTPRequest, String> pageCreator) {
        mSession = session;
        mCount = json.getInt("count");
        NodePage firstPage = NodePage.create(this, json);
        // The count divided by the first page's size, rounded up: 250 nodes with 100 on the first
        // page give 3 slots, and an empty first page gives none.
        mPages = new NodePage[firstPage.getNodes().isEmpty() ? 0 : (int) Math.ceil(mCount / (float) firstPage.getNodes().size())];
        mPageSize = firstPage.getNodes().size();
        mPageCreator = pageCreator;
        if (mPages.length > 0) {
            mPages[0] = firstPage;
        }
    }

    public static Result<NodeList, ACDErr> create(final Session session, Function<HTTPRequest, String> pageCreator) {
        return session.getService().handleJSON(pageCreator.apply("")).match(json -> Result.ok(new NodeList(session, json, pageCreator)));
    }

    public int getSize() {
        return mCount;
    }

    /**
     * idx must lie in 0..getSize()-1; otherwise the page array or the page's node list is indexed
     * out of range.
     */
    public Result<Node, ACDErr> get(int idx) {
        if (mPageSize == 0) {
            return Result.err(new ACDErr(ACDErrorType.Other, "No nodes listed"));
        }
        // With a page size of 100, idx 230 maps to page 2, offset 30.
        int pageIndex = idx / mPageSize;
        int pageOffset = idx % mPageSize;

        Result<NodePage, ACDErr> result = getPage(pageIndex);

        Log.d(getClass(), "Getting node: idx (" + idx + "), pidx(" + pageIndex + "), poffset(" + pageOffset + ")");

        return result.match(page -> Result.ok(page.getNodes().get(pageOffset)));
    }


    private Result<NodePage, ACDErr> getPage(int pageIndex) {
        return getPage(pageIndex, 0);
    }

    /**
     * Synchronized, so for one caller at a time the walk runs, a restart clears pages and the
     * results are cached.
     */
    private synchronized Result<NodePage, ACDErr> getPage(int pageIndex, int retryCount) {
        NodePage target = mPages[pageIndex];

        //shortcut check for already cached node.page
        if (target != null) {
            return Result.ok(target);
        }

        //walk the pages in order, loading each missing one with the next token of the page before it
        for (int i = 1; i <= pageIndex; i++) {
            final int index = i;
            NodePage nodePage = mPages[i];
            NodePage parentNodePage = mPages[i - 1];

            if (nodePage == null) {
                // Page i can only be requested with the token of page i-1, which is why gaps are
                // filled from the front.
                String nextToken = parentNodePage.getNextToken();
                if (nextToken == null) {
                    throw new InternalError("fix me: should have " + mCount + " which results in " + mPages.length + " pages but no page left at page " + i);
                }

                Result<JSONObject, ACDErr> jsonR = mSession.getService().handleJSON(mPageCreator.apply(nextToken));

                Log.d(getClass(), "Getting JSON: " + jsonR.match(json -> json.toString(), error -> error.toString()));

                Result<NodePage, ACDErr> pageR = jsonR.match(json -> Result.ok(NodePage.create(this, json)));

                //an empty page while more nodes are expected: reload from the first page and retry
                Result<NodePage, ACDErr> pageR2 = pageR.match(newCreatedPage -> {
                    // An empty page counts as premature while pageSize*pageIndex is below the
                    // count, for example 100*2 < 250. With retryCount 0, 1 or 2 the listing
                    // restarts; at 3 an error is returned.
                    if (newCreatedPage.getNodes().size() == 0 && mPageSize * pageIndex < mCount) {
                        if (retryCount < MAX_LISTING_RETRIES) {
                            //restart
                            return mSession.getService().handleJSON(mPageCreator.apply("")).match(json -> Result.ok(NodePage.create(NodeList.this, json))).match(freshLoadedFirstPage -> {
                                // Replaces the first page and drops all later ones, so the
                                // recursive call rebuilds them from the fresh chain of tokens.
                                mPages[0] = freshLoadedFirstPage;
                                for (int j = 1; j < mPages.length; j++) {
                                    mPages[j] = null;
                                }
                                // Walks again with retryCount+1; on success it yields the slot for
                                // the current loop index, which the caller then stores again.
                                return getPage(pageIndex, retryCount + 1).match(requestedPage -> Result.ok(mPages[index]));
                            });

                        } else {
                            return Result.err(new ACDErr(ACDErrorType.Other, "Max retry count reached"));
                        }
                    }
                    return pageR;
                });

                //if pageR2 is erroneous
                if (pageR2.match(page -> {
                    mPages[index] = page;
                    return false;
                }, error -> true)) {
                    Log.d(getClass(), "Getting page failed! (index = " + i + ")");
                    return pageR2;
                }
            }
        }


        // The walk has filled every slot up to pageIndex, so null here is reported as an
        // InternalError.
        NodePage page = mPages[pageIndex];
        if (page == null) {
            throw new InternalError("out of bound " + pageIndex);
        }
        return Result.ok(page);
    }


}
