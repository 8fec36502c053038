/*
 * Wraps one GData JSON entry of the photo service. The constructor reads the id, kind, title and
 * timestamps once and keeps the raw JSON. toJson stores the id, the kind term and that raw JSON;
 * fromJson reverses it, choosing File, Folder or Node by kind. Version and last-modified time are
 * both the entry's update time.
 */
package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

/**
 * An entry of the photo service feed: an album (Folder), a photo (File) or the user's root feed.
 * The id is the URL of the entry's feed.
 */
public class Node {

    public enum NodeKind {
        PHOTO("http://schemas.google.com/photos/2007#photo"),
        ALBUM("http://schemas.google.com/photos/2007#album"),
        ROOT("http://schemas.google.com/photos/2007#user"),
        OTHER("");

        /**
         * Cached because values() returns a new array copy on every call.
         */
        private static final NodeKind[] VALUES = values();
        private final String mId;

        NodeKind(String id) {
            mId = id;
        }

        /**
         * Unknown or missing terms give OTHER.
         */
        public static NodeKind fromId(String id) {
            for (NodeKind kind : VALUES) {
                // equals is called on the constant's term, so a null argument never matches and
                // falls through to OTHER.
                if (kind.mId.equals(id)) {
                    return kind;
                }
            }
            return OTHER;
        }

        String getId() {
            return mId;
        }
    }

    private final Session mSession;
    private final JSONObject mJson;
    private final String mId;
    private final NodeKind mKind;
    private final String mName;
    private final long mCreatedAt;
    private final long mLastModifiedAt;

    /**
     * @param id the feed URL of the entry; null takes the entry's own id
     */
    Node(Session session, JSONObject json, String id) {
        mSession = session;
        mJson = json;
        // An explicit id wins; otherwise the entry's own id text is used, which is an empty string
        // when the entry has none.
        mId = id != null ? id : text(json, "id");
        JSONArray category = json.optJSONArray("category");
        // Only the first category's term decides the kind, and a node without categories is OTHER.
        // If the first array element is not an object, getJSONObject throws.
        mKind = category != null && category.length() > 0
                ? NodeKind.fromId(category.getJSONObject(0).optString("term", "")) : NodeKind.OTHER;
        mName = text(json, "title");
        // The update time is parsed first because it is the fallback for the published time; 0 is
        // the fallback passed for the update time itself.
        mLastModifiedAt = session.parseDateOptAsLong(text(json, "updated"), 0L);
        // When the published time is missing, the creation time equals the last-modified time.
        mCreatedAt = session.parseDateOptAsLong(text(json, "published"), mLastModifiedAt);
    }

    /**
     * The "$t" text of a GData element, "" if missing.
     */
    private static String text(JSONObject json, String key) {
        // A missing element reads as an empty string, the same as an element without "$t".
        JSONObject o = json.optJSONObject(key);
        return o == null ? "" : o.optString("$t", "");
    }

    public Session getSession() {
        return mSession;
    }

    public String getId() {
        return mId;
    }

    /**
     * The URL that reads this node again.
     */
    public String getQuery() {
        return mId;
    }

    public NodeKind getKind() {
        return mKind;
    }

    public String getName() {
        return mName;
    }

    /**
     * Changes whenever the entry is updated.
     */
    public long getVersion() {
        return mLastModifiedAt;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getLastModifiedAt() {
        return mLastModifiedAt;
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        // The kind is stored as its term so that fromJson can map it back with fromId; OTHER
        // stores an empty term.
        res.put("id", mId);
        res.put("kind", mKind.getId());
        res.put("json", mJson);
        return res;
    }

    /**
     * A File or Folder from toJson's form; null if it cannot be read.
     */
    public static Node fromJson(Session session, JSONObject json) {
        // Any RuntimeException, such as a missing "id", "json" or "kind" key or a constructor
        // failing on the entry, turns into a null result.
        try {
            String id = json.getString("id");
            JSONObject entry = json.getJSONObject("json");
            // ROOT entries are rebuilt as Folder just like albums; OTHER and unknown terms give a
            // plain Node.
            switch (NodeKind.fromId(json.getString("kind"))) {
                case PHOTO:
                    return new File(session, entry, id);
                case ALBUM:
                case ROOT:
                    return new Folder(session, entry, id);
                default:
                    return new Node(session, entry, id);
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Node{" + mKind + " '" + mName + "' " + mId + '}';
    }
}
