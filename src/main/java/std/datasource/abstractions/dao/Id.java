package std.datasource.abstractions.dao;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

import std.FeaturesLang;
import std.HashCalculator;
import std.Hashable;
import std.Optional;
import std.Panic;
import std.Strings;
import std.datasource.DataSource;

/**
 * An Id defines an abstract and invariant physical location of a block of data available in a certain
 * {@link std.datasource.DataSource}. Because the physical location may change in the future, every
 * access functions requires the Id as the parameter. This makes links robust. An id may also define
 * sub elements (using the fragment). An Id is an immutable, final type which cannot be inherited.
 * The structure represents a hierarchy of individual path segments (uuid). Each segment is limited
 * to an arbitrary size larger than 0; that implicates, different local file systems may have different
 * assumptions but more segments or a deep hierarchy are not affected by the id itself.
 */
public final class Id implements Iterable<Id>, Comparable<Id>, Serializable, Hashable {
    /**
     * Shared zero-length array; it is never written, so every Id without segments can hold the
     * same instance.
     */
    private final static String[] EMPTY = new String[0];

    private final String mDataSourceId;
    private final String[] mElements;
    private final String mFragment;

    /**
     * Internal constructor
     *
     * @param vfsId    the handle for the {@link std.datasource.DataSource}
     * @param elements the array of individual path elements (including name).
     * @param fragment an optional suffix or extra information
     */
    Id(String vfsId, String[] elements, String fragment) {
        // An empty data source id is refused in every build mode, while the element checks below
        // run only under debug. A null vfsId fails here with a NullPointerException.
        if (vfsId.isEmpty()) {
            throw new RuntimeException("empty vfsid is reserved");
        }
        // Null elements and a null fragment are normalised, so equals, hashCode and toJson never
        // see null fields.
        if (elements == null) {
            elements = EMPTY;
        }

        if (fragment == null) {
            fragment = "";
        }

        mDataSourceId = vfsId;
        // The array is stored without copying; the public factories copy or build fresh arrays,
        // but the package-private path from create(String, Path) shares the Path's array, so
        // callers must not mutate it.
        mElements = elements;
        mFragment = fragment;

        // Element validation runs only in debug builds; in release builds a null or '/'-containing
        // segment is accepted and fails later in equals, compareTo or join.
        if (FeaturesLang.Debug.isActive()) {
            for (String el : elements) {
                if (el == null) {
                    throw new IllegalArgumentException("the elements are invalid " + Arrays.toString(elements));
                }
                if (el.indexOf('/') != -1) {
                    throw new IllegalArgumentException("segments may not contain / " + el);
                }
            }
        }
    }

    /**
     * Creates an empty identifier, which may be useful as a root.
     *
     * @param vfsId the vfs to operate on
     * @return a new Id without segments
     */
    public static Id createEmpty(String vfsId) {
        return new Id(vfsId, EMPTY, "");
    }


    /**
     * Creates an Id with the given segments
     *
     * @param vfsId    the vfs to operate on
     * @param elements the segments, which are defensively copied
     * @return a new Id
     * @throws IllegalArgumentException if any element is null or contains a '/', when debugging is active
     */
    public static Id create(String vfsId, String... elements) {
        // Defensive copy so a caller changing its varargs array afterwards cannot alter this
        // immutable Id.
        String[] x = new String[elements.length];
        System.arraycopy(elements, 0, x, 0, elements.length);
        return new Id(vfsId, x, "");
    }


    public static Id create(DataSource vfs, String... elements) {
        return create(vfs.getId(), elements);
    }

    /**
     * Creates an Id with the given segments from the given Path
     *
     * @param vfsId the vfs to operate on
     * @param p     the path to convert to an ID
     * @return a new Id
     * @throws IllegalArgumentException if any element is null or contains a '/', when debugging is active
     */
    public static Id create(String vfsId, Path p) {
        // The Path's internal array is shared, not copied; both types treat it as read-only.
        return new Id(vfsId, p.getElementsInternal(), "");
    }

    /**
     * Merges the given Ids into a single one by taking each element of each source in order.
     * Note, that the later ones elements are inserted at the end. This allows to append
     * a virtual directory to the path.
     *
     * @param vfsFileId the vfs id of the merged Id
     * @param ids       the ids to merge (appended at each individual)
     * @return the merged Id
     */
    public static Id merge(String vfsFileId, Id... ids) {
        // Two passes: the first sizes the result exactly, the second fills it. Fragments of the
        // inputs are dropped, and merging no ids gives an Id with zero segments.
        int count = 0;
        for (Id id : ids) {
            count += id.mElements.length;
        }
        String[] merged = new String[count];
        int idx = 0;
        for (Id lid : ids) {
            for (String el : lid.mElements) {
                merged[idx] = el;
                idx++;
            }
        }

        return new Id(vfsFileId, merged, "");
    }

    /**
     * The owning vfs id.
     *
     * @return the VFS id.
     */
    public String getDataSourceId() {
        return mDataSourceId;
    }

    public Path toPath() {
        return new Path(mElements);
    }

    /**
     * Quick factory method to create a new Id by attaching the new element(s) at the given parent.
     *
     * @param parent   the origin parent
     * @param elements the elements to add
     * @return the new id
     */
    public static Id createChild(Id parent, String... elements) {
        // The parent's fragment is not carried over; a child of "a"#x with "b" becomes "a/b" with
        // an empty fragment.
        String[] newElements = new String[parent.mElements.length + elements.length];

        System.arraycopy(parent.mElements, 0, newElements, 0, parent.mElements.length);
        System.arraycopy(elements, 0, newElements, parent.mElements.length, elements.length);
        return new Id(parent.mDataSourceId, newElements, "");
    }

    public static Optional<Id> parse(JSONObject object) {
        try {
            String vfs = object.getString("i");
            JSONArray pathArr = object.getJSONArray("p");
            // All three keys are required; a missing "f" yields none rather than an empty
            // fragment, matching toJson which always writes it.
            String frag = object.getString("f");

            String[] path = new String[pathArr.length()];
            for (int i = 0; i < path.length; i++) {
                path[i] = pathArr.getString(i);
            }

            return Optional.some(new Id(vfs, path, frag));
        } catch (JSONException e) {
            if (FeaturesLang.Debug.isActive()) {
                LoggerFactory.getLogger(Id.class).warn("cannot parse as a json Id: {} reason: {}", object, e);
            }
            return Optional.none();
        }
    }

    /**
     * Tries to parse the given character sequence. Currently these sequences are supported, in this
     * strict order:
     * <ol>
     * <li>json representation Json</li>
     * <li>string representation starting with <code>vfs://</code></li>
     * <li>string representation starting with <code>id://</code></li>
     * <li>absolute path starting with <code>/</code>, bound to the <code>local-fs</code> data source</li>
     * </ol>
     *
     * @param json the sequence to parse, may be null
     * @return the parsed Id or none
     */
    public static Optional<Id> parse(CharSequence json) {
        if (json == null) {
            return Optional.none();
        }

        String jsonStr = json.toString();
        // A leading '{' alone selects JSON, so malformed JSON returns none and is never retried as
        // another format.
        if (jsonStr.startsWith("{")) {
            try {
                return parse(new JSONObject(jsonStr));
            } catch (JSONException e) {
                if (FeaturesLang.Debug.isActive()) {
                    LoggerFactory.getLogger(Id.class).warn("cannot parse as a json Id: {} reason: {}", json, e);
                }
                return Optional.none();
            }
        }
        if (FeaturesLang.Debug.isActive() && jsonStr.startsWith("id://")) {
            throw new Panic("deserializing a string starting with id:// indicates a usage-error, use toJson() instead");
        }
        if (jsonStr.startsWith("vfs://") || jsonStr.startsWith("id://")) {
            jsonStr = jsonStr.substring(jsonStr.indexOf("//") + 2);

            String[] els = Strings.split(jsonStr, '/');
            // Depends on Strings.split returning no entries when nothing follows the scheme; an
            // empty first entry would instead fail the empty-vfsid check in the constructor.
            if (els.length == 0) {
                // nothing follows the scheme, not even a data source id
                return Optional.none();
            }

            String vfsId = els[0];
            String[] path = new String[els.length - 1];
            for (int i = 0; i < path.length; i++) {
                path[i] = els[i + 1];
            }

            return Optional.some(new Id(vfsId, path, ""));
        }

        // Absolute paths are bound to the fixed "local-fs" data source; every split element
        // becomes a segment, for example "/a/b" with whatever leading entry Strings.split yields
        // for the initial '/'.
        if (jsonStr.startsWith("/")) {
            String[] els = Strings.split(jsonStr, '/');
            if (els.length == 0) {
                return Optional.none();
            }
            return Optional.some(new Id("local-fs", els, ""));
        }

        if (FeaturesLang.Debug.isActive()) {
            LoggerFactory.getLogger(Id.class).warn("cannot parse as a Id: {}", json);
        }
        return Optional.none();
    }

    /**
     * Returns a new Id with the changed vfs Id
     *
     * @param vfsId the new vfs id
     * @return the new Id
     */
    public Id setDataSourceId(String vfsId) {
        return new Id(vfsId, mElements, mFragment);
    }

    /**
     * Sets a fragment, which indicates a virtual path within this entity. This may be a part of a binary file
     * stream or something like a injected part with the fragment name to overlay content. The fragment is
     * not considered as a part of the structural parent/child hierarchy.
     *
     * @param fragment the new fragment, null is treated as empty
     * @return the new Id with the same vfs and segments but the changed fragment
     */
    public Id setFragment(String fragment) {
        return new Id(mDataSourceId, mElements, fragment);
    }

    /**
     * Strips all common elements from this id, with respect to the given other id
     *
     * @param newDataSourceId the vfs id of the resulting Id
     * @param other           the id whose common prefix is stripped
     * @return the relative Id
     */
    public Id relativeTo(String newDataSourceId, Id other) {
        // Counts the length of the common leading run. For this a/b/c against a/b/x, startIdx is 2
        // and the result is c.
        int l = Math.min(mElements.length, other.mElements.length);
        int startIdx = 0;
        for (int i = 0; i < l; i++) {
            if (mElements[i].equals(other.mElements[i])) {
                startIdx++;
            } else {
                break;
            }
        }

        // With no common prefix the full path is kept and only the data source changes; the
        // fragment is kept in both branches.
        if (startIdx == 0) {
            return setDataSourceId(newDataSourceId);
        }

        String[] newPath = new String[mElements.length - startIdx];
        for (int i = startIdx; i < mElements.length; i++) {
            newPath[i - startIdx] = mElements[i];
        }
        return new Id(newDataSourceId, newPath, mFragment);
    }


    /**
     * Enumerates all elements, starting with the most shortest prefix element to the full path.
     * The fragment name will be discarded for each element but "this" last.
     *
     * @return an enumeration from root to leaf
     */
    @Override
    public Iterator<Id> iterator() {
        return new Iterator<Id>() {

            int idx = 0;

            @Override
            public boolean hasNext() {
                // A zero-segment Id yields no elements at all, not even itself.
                return idx < mElements.length;
            }

            @Override
            public Id next() {
                // The last step returns this instance, so only the final element keeps the
                // fragment; earlier prefixes are new Ids with an empty fragment.
                if (idx == mElements.length - 1) {
                    idx++;
                    // on the last one, we can safely use this
                    return Id.this;
                }
                String[] x = new String[idx + 1];
                System.arraycopy(mElements, 0, x, 0, idx + 1);
                idx++;
                return new Id(mDataSourceId, x, "");
            }
        };
    }


    /**
     * Joins the individual elements with the given separator character. The root is represented by an
     * empty value. Therefore join("/") will return at least on "/" for a path with the same length
     * as the root path.
     *
     * @return the joined path
     */
    public String join(String sep) {
        StringBuilder sb = new StringBuilder();

        for (String e : mElements) {
            sb.append(sep);
            sb.append(e);
        }

        // The root joins to the bare separator. For example, ["a","b"] with "/" gives "/a/b" and
        // [] gives "/".
        if (mElements.length == 0) {
            sb.append(sep);
        } else if (sep.length() == 1 && sb.charAt(sb.length() - 1) == sep.charAt(0)) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Returns true if this path starts with that one. This is a more or less fast cut by checking the
     * count of elements at first and iterating over all elements and comparing them. False is the
     * counter return value otherwise.
     *
     * @param that the other path to compare
     * @return true if this path starts with that one
     */
    public boolean startsWith(Id that) {
        // A longer prefix can never match, so this length check avoids the loop. Data source and
        // fragment are ignored, so ids from different sources can match.
        if (that.mElements.length > this.mElements.length) {
            return false;
        }

        for (int i = 0; i < that.mElements.length; i++) {
            if (!that.mElements[i].equals(this.mElements[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the id which would be the parent in a structural sense. This is again an invariant
     * and not mutable id.
     *
     * @return the optional parent.
     */
    public Optional<Id> getStructuralParent() {
        if (mElements.length == 0) {
            return Optional.none();
        }
        // The parent drops the fragment and keeps the data source.
        String[] x = new String[mElements.length - 1];
        System.arraycopy(mElements, 0, x, 0, mElements.length - 1);
        return Optional.<Id>some(new Id(mDataSourceId, x, ""));
    }

    /**
     * Same as {@link #getStructuralParent()}
     *
     * @return the parent if existing, see {@link #getStructuralParent()}
     */
    @Deprecated
    public Optional<Id> getParent() {
        return getStructuralParent();
    }


    public String getFragment() {
        return mFragment;
    }

    /**
     * The root has no last segment, so it answers with an empty string instead of throwing.
     */
    public String getLastSegment() {
        if (mElements.length == 0) {
            return "";
        }
        return mElements[mElements.length - 1];
    }

    /**
     * Returns the json object, ready to be converted into a string or transferred to a client in
     * an opaque way or as a data blob in the database.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        toJson(json);
        return json.toString();
    }

    public void toJson(JSONObject json) {
        // Keys "i", "p" and "f" must stay in step with parse(JSONObject).
        json.put("i", mDataSourceId);
        json.put("p", new JSONArray(mElements));
        json.put("f", mFragment);
    }

    public int getSegmentCount() {
        return mElements.length;
    };

    public String getSegment(int i) throws IndexOutOfBoundsException {
        return mElements[i];
    };

    /**
     * Returns the real json string, which is same as {@link #toJson()}
     *
     * @return the json repr
     */
    @Override
    public String toString() {
        return toJson();
    }

    public String toDebug() {
        StringBuilder sb = new StringBuilder();
        sb.append("id://");
        sb.append(mDataSourceId);
        sb.append(join("/"));
        if (mFragment.length() > 0) {
            sb.append("#");
            sb.append(mFragment);
        }
        return sb.toString();
    }


    @Override
    public int compareTo(Id o) {
        // Orders by segments first, then by count, so a prefix sorts before its descendants. The
        // data source and fragment are ignored, so compareTo can return 0 for Ids that are not
        // equal.
        int ijminus = mElements.length - o.mElements.length;
        int minLen = Math.min(mElements.length, o.mElements.length);
        for (int i = 0; i < minLen; i++) {
            int d = mElements[i].compareTo(o.mElements[i]);
            if (d != 0) {
                return d;
            }
        }

        return ijminus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Id id = (Id) o;

        if (!mDataSourceId.equals(id.mDataSourceId)) return false;
        if (!Arrays.equals(mElements, id.mElements)) return false;
        return mFragment.equals(id.mFragment);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals so equal Ids hash equally.
        int result = mDataSourceId.hashCode();
        result = 31 * result + Arrays.hashCode(mElements);
        result = 31 * result + mFragment.hashCode();
        return result;
    }

    @Override
    public void hash(HashCalculator h) {
        // The segment count is not fed in, so the hash relies on HashCalculator.update separating
        // consecutive strings.
        h.update(mDataSourceId);
        for (String s : mElements) {
            h.update(s);
        }
        h.update(mFragment);
    }
}
