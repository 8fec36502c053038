/*
 * Builds an immutable view of one remote entry from its JSON record: id, kind, name, version, the
 * getTime values of the session-parsed created and modified dates, and a parent id and path taken
 * from the parents array. A static root id is recorded whenever a record flagged isRoot is parsed,
 * and every instance shares it. So the root must be parsed before its children for their parent id
 * to come out as the empty string.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Path;

public class Node {
    private final Session mSession;

    private final String mId;
    private final NodeKind mKind;
    private final String mName;
    private final int mVersion;
    private final long mCreatedAt;
    private final long mLastModifiedAt;
    private final Path mPath;
    private final String mParentId;

    /**
     * Stays empty until a root record is parsed, and each later root record overwrites it.
     */
    private static String ROOT_NODE_ID = "";

    public Path getPath() {
        return mPath;
    }

    public int getVersion() {
        return mVersion;
    }

    public enum NodeKind {
        FOLDER("FOLDER"),
        FILE("FILE"),
        OTHER("");

        private final String mId;

        private static final NodeKind[] VALUES=values();

        NodeKind(String id) {
            mId = id;
        }

        /**
         * Scans the cached values in order; any unknown string, and also the empty string, yields
         * OTHER.
         */
        public static NodeKind fromId(String id) {
            for (int i = 0, length = VALUES.length; i < length; i++) {
                NodeKind nodeKind = VALUES[i];
                if (nodeKind.mId.equals(id)) {
                    return nodeKind;
                }
            }
            return OTHER;
        }

        String getId() {
            return mId;
        }
    }

    public Node(Session session, JSONObject json) {
        mSession = session;
        mId = json.getString("id");
        mKind = NodeKind.fromId(json.getString("kind"));
        mName = json.optString("name");
        mVersion = json.getInt("version");

        //parse dates
        mCreatedAt = getSession().parseDate(json.getString("createdDate")).getTime();
        mLastModifiedAt = getSession().parseDate(json.getString("modifiedDate")).getTime();

        // A missing isRoot flag counts as false.
        if (json.optBoolean("isRoot", false)) {
            ROOT_NODE_ID = mId;
        }

        String parentId = null;

        JSONArray parents = json.optJSONArray("parents");
        // Without a parents array the parent id stays null and the path is the root path; when the
        // last parent equals the known root id, the parent id becomes empty instead of that id.
        if (parents != null && parents.length() > 0) {
            //the last id of this is my own parent
            parentId = parents.getString(parents.length() - 1).equals(ROOT_NODE_ID) ? "" : parents.getString(parents.length() - 1);

            List<String> path = new ArrayList(8);
            // Starts at index 1, so the first parent is left out: for parents [a, b, c] and own id
            // d the path holds b, c, d.
            for (int i = 1; i < parents.length(); i++) {
                path.add(parents.getString(i));
            }

            //append myself to the path
            path.add(mId);

            mPath = Path.create(path.toArray(new String[path.size()]));
        } else {
            mPath = Path.getRoot();
        }

        mParentId = parentId;
    }

    public Session getSession() {
        return mSession;
    }


    public String getId() {
        return mId;
    }

    public NodeKind getKind() {
        return mKind;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "Node{" +
                "mId='" + mId + '\'' +
                ", mKind=" + mKind +
                ", mName='" + mName + '\'' +
                ", version='" + mVersion + '\'' +
                '}';
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getLastModifiedAt() {
        return mLastModifiedAt;
    }

    public String getParentId() {
        return mParentId;
    }
}
