/*
 * An immutable address made of the file system's uid and a list of path segments, from which the
 * path string is built once. create normalises any mix of parts and slashes, so two URIs with the
 * same uid and segments are equal however they were built, and equals and hashCode only need to
 * compare strings.
 */
package de.brilaro.vfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Address of a data object: the uid of its file system and an absolute path ("/" for the root,
 * otherwise "/a/b" without a trailing slash).
 */
public final class VFSURI {
    private final String mUID;
    private final List<String> mSegments;
    private final String mPath;

    /**
     * ["a", "b"] gives "/a/b" and an empty list gives "/"; the list is wrapped read-only, and
     * create passes in a fresh list of its own.
     */
    private VFSURI(String uid, List<String> segments) {
        mUID = uid;
        mSegments = Collections.unmodifiableList(segments);
        StringBuilder sb = new StringBuilder();
        for (String s : segments) {
            sb.append('/').append(s);
        }
        mPath = sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * The parts are joined with "/"; each part may itself hold several segments ("a/b"), empty
     * segments and null parts are dropped. create(uid, "/a", "b") and create(uid, "a/b") are
     * equal.
     */
    public static VFSURI create(String uid, String... parts) {
        List<String> segments = new ArrayList<>();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            // split gives empty strings for leading and doubled slashes: "/a//b" gives "", "a",
            // "", "b", which becomes [a, b]; "." and ".." are kept as ordinary segments.
            for (String s : part.split("/")) {
                if (!s.isEmpty()) {
                    segments.add(s);
                }
            }
        }
        return new VFSURI(uid, segments);
    }

    public String getUID() {
        return mUID;
    }

    public String getPath() {
        return mPath;
    }

    public List<String> getPathSegments() {
        return mSegments;
    }

    /**
     * The i-th path segment, null if there is none.
     */
    public String getPathSegment(int i) {
        // An index out of range, negative included, gives null instead of an exception.
        return i >= 0 && i < mSegments.size() ? mSegments.get(i) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VFSURI)) return false;
        VFSURI other = (VFSURI) o;
        // Segments need no separate comparison because the path is built from them alone.
        return mUID.equals(other.mUID) && mPath.equals(other.mPath);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal URIs hash alike.
        return 31 * mUID.hashCode() + mPath.hashCode();
    }

    @Override
    public String toString() {
        // For example "uid:/a/b".
        return mUID + ":" + mPath;
    }
}
