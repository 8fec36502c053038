/*
 * Represents a path as a view over a String array, given by an offset and a length, so getParent
 * can share the array instead of copying it. The public constructors and parse reject null, empty
 * or slash-containing segments. The private constructor skips these checks because it only narrows
 * an array that was already checked. equals and hashCode look only at the segments inside the
 * view.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.core.text.UtilText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * TODO test and specify it
 *
 * A path is a concatenation of name segements to each other by using the
 * slash character ('/'). A slash is not allowed inside a Path element and
 * a path element may not be empty.
 */
public class Path implements Serializable {


    private final String[] mPath;
    private final int mOffset;
    private final int mLength;


    private Path(String[] path, int offset, int length) {
        mPath = path;
        mOffset = offset;
        mLength = length;
    }

    /**
     * Stores the given array as is; a call with no arguments gives the empty path.
     */
    public Path(String... pathSegements) throws PathFormatException {
        for (String s : pathSegements) {
            checkSegment(s);
        }
        mPath = pathSegements;
        mOffset = 0;
        mLength = mPath.length;
    }

    /**
     * Copies only the other path's visible segments, then appends the checked children, e.g. the
     * parent of a/b/c plus x gives a/b/x.
     */
    public Path(Path other, String... children) throws PathFormatException{
        for (String s : children) {
            checkSegment(s);
        }
        // create a list from the old path
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < other.getNameCount(); i++) {
            list.add(other.getName(i));
        }
        // add the children befor instanziating the  new path
        for (String s : children) {
            list.add(s);
        }
        mPath = list.toArray(new String[list.size()]);
        mOffset = 0;
        mLength = mPath.length;
    }

    /**
     * Parses any path specified by a slash separated notation.
     */
    public static Path parse(String str) throws PathFormatException {
        // Any null or empty piece returned by UtilText.split makes checkSegment throw
        // PathFormatException.
        return new Path(UtilText.split(str, '/'));
    }

    private void checkSegment(CharSequence s) throws PathFormatException {
        if (s == null || s.length() == 0) {
            throw new PathFormatException("a path element may not be empty");
        }
        for (int i = 0, sLength = s.length(); i < sLength; i++) {
            if (s.charAt(i) == '/') {
                throw new PathFormatException("the path element is invalid: " + s);
            }
        }
    }

    public String getName(int segmentIdx) {
        int idx = segmentIdx + mOffset;
        // The index is relative to the view: with length 2, segmentIdx 2 gives idx 2 greater than
        // last 1 and throws.
        int last = mOffset + mLength - 1;
        if (idx > last) {
            throw new IndexOutOfBoundsException(segmentIdx + " from " + last);
        }
        return mPath[idx];
    }

    public int getNameCount() {
        return mLength;
    }

    public String getName() {
        if (mLength == 0) {
            return "";
        }
        return mPath[mOffset + mLength - 1];
    }

    public Path getParent() {
        // A path of zero or one segments yields null; otherwise the view shrinks by one over the
        // same array, so a/b/c gives a/b without copying.
        if (mLength - 1 <= 0) {
            return null;
        }
        return new Path(mPath, mOffset, mLength - 1);
    }

    public boolean isEmpty() {
        return mLength == 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int end = mOffset + mLength;
        for (int i = mOffset; i < end; i++) {
            sb.append(mPath[i]);
            sb.append('/'); // separator, the trailing one is removed below
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1); // remove the trailing slash
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Path path = (Path) o;

        // Segments are then compared pairwise from each path's own offset, since equal paths may
        // sit at different positions in different arrays.
        if (mLength != path.mLength) return false;

        int endA = mOffset + mLength;

        int idxA = mOffset;
        int idxB = path.mOffset;
        while (idxA < endA) {
            if (!mPath[idxA].equals(path.mPath[idxB])) {
                return false;
            }
            idxA++;
            idxB++;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same 31-based fold as List.hashCode over the viewed segments only, so equal
        // paths hash equally whatever their backing array or offset.
        int result = 1;
        int end = mOffset + mLength;
        for (int i = mOffset; i < end; i++) {
            result = 31 * result + mPath[i].hashCode();
        }
        return result;
    }

    /**
     * Unchecked, so callers of the constructors and parse need not declare it.
     */
    public static class PathFormatException extends RuntimeException {
        public PathFormatException() {
        }

        public PathFormatException(String message) {
            super(message);
        }

        public PathFormatException(String message, Throwable cause) {
            super(message, cause);
        }

        public PathFormatException(Throwable cause) {
            super(cause);
        }
    }
}
