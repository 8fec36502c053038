/*
 * Keeps markers, which are short strings grouped into sets that are each named by a namespace id,
 * and converts them to and from a JSON object that maps each namespace to its strings. The outer
 * object holds a list of sets sorted by namespace, and each set holds a sorted string list. Enum
 * views read and write that same string list by matching constant names. Mutating methods build a
 * new list and swap the field under the owner's lock, so a reader that already took the old
 * reference keeps a consistent snapshot. Sets are reached through get, which creates a missing
 * namespace on demand.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * this is a thread safe container which offers namespaced markersets.
 */
class ImplMarkers implements Markers {
    /**
     * Null when nothing was parsed or added yet; get swaps in a new list rather than editing this
     * one, so a reference read under the lock stays stable.
     */
    private ArrayList<ImplMarkerSet> mMarkerSets; // must be sorted by their namespace

    /**
     * Each key whose value is an array becomes one set, and keys with other values are skipped; a
     * null or empty string leaves the object with no list. Example: {"b":["y"],"a":["x"],"c":5}
     * yields sets a and b, with a first after sorting.
     */
    ImplMarkers(String str) {
        if (str != null && !str.isEmpty()) {
            JSONObject obj = new JSONObject(str);
            if (obj.length() > 0) {
                mMarkerSets = new ArrayList<ImplMarkerSet>();
            }
            Set<String> keys = obj.keySet();

            for (String key : keys) {
                JSONArray arr = obj.optJSONArray(key);
                if (arr != null) {
                    mMarkerSets.add(new ImplMarkerSet(key, arr));
                }
            }
            if (mMarkerSets != null) {
                // Sorting by namespace makes the list order independent of the JSON key order, and
                // hashCode depends on that order.
                Collections.sort(mMarkerSets);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Each list is read under its owner's lock, one lock at a time; the lists are replaced
        // rather than changed, so the snapshots stay consistent while comparing.
        final ImplMarkers other = (ImplMarkers) o;
        final ArrayList<ImplMarkerSet> mA;
        synchronized (this) {
            mA = mMarkerSets;
        }
        final ArrayList<ImplMarkerSet> mB;
        synchronized (other) {
            mB = other.mMarkerSets;
        }
        {
            // Both sides empty or null counts as equal; past this point, one side being null while
            // the other is not makes them differ.
            if ((mA == null || mA.size() == 0) && (mB == null || mB.size() == 0)) {
                return true;
            } else if ((mA == null && mB != null) || (mA != null && mB == null)) {
                return false;
            }
            // Checks both directions: non-empty sets are compared while empty sets are ignored, so
            // {a:[x]} and {a:[x], b:[]} are equal.
            if (!allNamespacesFromXinY(mA, mB)) {
                return false;
            }
            if (!allNamespacesFromXinY(mB, mA)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Returns true, if every set which is not empty in X has an equal non empty set in Y
     */
    private synchronized boolean allNamespacesFromXinY(ArrayList<ImplMarkerSet> mX, ArrayList<ImplMarkerSet> mY) {
        // Sets are compared by namespace and marker contents.
        outer:
        for (int i = 0; i < mX.size(); i++) {
            // Example: X=[a:[x], b:[]] and Y=[a:[x]] gives true, because b is skipped and a finds
            // its equal; X=[a:[x]] and Y=[a:[y]] gives false.
            ImplMarkerSet curX = mX.get(i);

            if (curX.getSize() == 0) {
                continue; // skip over empty values
            }

            for (int j = 0; j < mY.size(); j++) {
                ImplMarkerSet curY = mY.get(j);

                if (curY.getSize() == 0) {
                    continue; // skip over empty values
                }

                if (curY.equals(curX)) {
                    continue outer;
                }
            }
            // we found no equal namespace in X and Y: now return false if X at this position has data
            return false;
        }
        return true;
    }

    @Override
    public synchronized int hashCode() {
        final ArrayList<ImplMarkerSet> mList = mMarkerSets;
        if (mList == null || mList.size() == 0) {
            return 0;
        }
        // Only non-empty sets are folded in, in namespace order, so objects that equals treats
        // alike by ignoring empty sets hash alike. Example: [a:[x], b:[]] gives 31*1 + hash(a),
        // the same as [a:[x]].
        int result = 1;
        for (int i = 0; i < mList.size(); i++) {
            final ImplMarkerSet set = mList.get(i);
            if (set.getSize() > 0) { // just ignore empty sets
                result = 31 * result + set.hashCode();
            }
        }
        return result;
    }

    /**
     * Deep copy: each set gets its own marker list and fresh enum views bound to the copy, so
     * later changes through one object do not reach the other.
     */
    ImplMarkers(ImplMarkers other) {
        if (other.mMarkerSets != null) {
            mMarkerSets = new ArrayList<>(other.mMarkerSets.size());
            for (int i = 0; i < other.mMarkerSets.size(); i++) {
                mMarkerSets.add(new ImplMarkerSet(other.mMarkerSets.get(i)));
            }
        }
    }

    /**
     * Writes one JSON key per non-empty set, named by its namespace with its marker list as the
     * value, and returns null instead of an empty object; the string constructor accepts null back
     * as no markers.
     */
    synchronized String serialize() {
        if (mMarkerSets == null || mMarkerSets.size() == 0) {
            return null;
        }
        JSONObject o = new JSONObject();
        for (int i = 0; i < mMarkerSets.size(); i++) {
            ImplMarkerSet set = mMarkerSets.get(i);
            // if there are no markers, just do not serialize any
            if (set.mList != null && set.mList.size() > 0) {
                o.put(set.getNamespace(), set.mList);
            }
        }
        // Every set may be empty even when the list is not, for example after remove cleared them,
        // so the built object is checked again.
        if (o.length() == 0) {
            return null;
        }
        return o.toString();
    }

    /**
     * Returns the live set for the namespace id, adding an empty one when it is absent; markers
     * changed through the returned set are seen by serialize and equals. The lookup is a linear
     * scan by id, so it does not rely on the sort order.
     */
    @Override
    public synchronized ImplMarkerSet get(Namespace namespace) {
        ArrayList<ImplMarkerSet> mList = mMarkerSets;
        if (mList == null) {
            mList = new ArrayList<>();
        }
        for (int i = 0; i < mList.size(); i++) {
            ImplMarkerSet cur = mList.get(i);
            if (cur.getNamespace().equals(namespace.getId())) {
                return cur;
            }
        }
        // create new one
        ArrayList<ImplMarkerSet> nL = new ArrayList<>(mList.size() + 1);
        // The new set goes into a copy that is then re-sorted and swapped in, so a list someone
        // already read is not changed. Example: [a, c] plus b becomes a new list [a, b, c].
        addAll(mList, nL);
        ImplMarkerSet newSet = new ImplMarkerSet(namespace.getId());
        nL.add(newSet);
        Collections.sort(nL);
        mMarkerSets = nL;
        return newSet;
    }

    /**
     * Only empties the namespace's markers; the set object stays in the list, so a set returned
     * earlier by get is still the one listed. Returns true whenever the namespace exists, even if
     * it was already empty.
     */
    @Override
    public synchronized boolean remove(Namespace namespace) {
        ArrayList<ImplMarkerSet> mList = mMarkerSets;
        if (mList == null) {
            return false;
        }
        for (int i = 0; i < mList.size(); i++) {
            ImplMarkerSet cur = mList.get(i);
            if (cur.getNamespace().equals(namespace.getId())) {
                cur.clear(); // just remove values
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the namespace's set if needed; repeated calls with the same enum class return the
     * same cached view.
     */
    @Override
    public synchronized <M extends Enum<M>> MarkerSet<M> get(Markers.Namespace namespace, Class<M> enumType) {
        return get(namespace).asEnumSet(enumType);
    }

    /**
     * One shared raw instance serves every element type, because hasNext is always false and no
     * element is ever produced.
     */
    private static class EmptyIterator<E> implements Iterator<E> {
        private static final EmptyIterator sEmptyIterator = new EmptyIterator();

        private static <E> Iterator<E> create() {
            return sEmptyIterator;
        }

        @Override
        public boolean hasNext() {
            return false;
        }


        @Override
        public E next() {
            return null;
        }
    }


    /**
     * Markers of one namespace, kept in a sorted string list that stays null until the first put
     * or parse; put refuses duplicates. It also caches one enum view per enum class, and those
     * views replace mList directly while holding this set's lock.
     */
    class ImplMarkerSet implements MarkerSet<String>, Comparable<ImplMarkerSet> {
        private final String mNamespace;
        private ArrayList<String> mList; // must be sorted
        /**
         * Cached views, at most one per enum class and matched by class identity; the list is
         * replaced, not edited, when a view is added.
         */
        private ArrayList<EnumMaskSet<?>> mEnumSet;

        /**
         * Copies under the source's lock; the enum views are rebuilt for this set with the same
         * enum classes, because the source's views point at the source.
         */
        ImplMarkerSet(ImplMarkerSet other) {
            synchronized (other) {
                mNamespace = other.mNamespace;
                if (other.mList != null) {
                    mList = new ArrayList<>(other.mList);
                }
                if (other.mEnumSet != null) {
                    mEnumSet = new ArrayList<>(other.mEnumSet.size());
                    for (int i = 0; i < other.mEnumSet.size(); i++) {
                        EnumMaskSet<?> enumMaskSet = other.mEnumSet.get(i);
                        mEnumSet.add(new EnumMaskSet(this, enumMaskSet.getEnumType()));
                    }
                }
            }
        }

        ImplMarkerSet(String namespace) {
            mNamespace = namespace;
        }

        /**
         * Keeps only entries for which optString gives non-null and sorts them, so the list is
         * sorted from the start; repeated strings in the array are kept.
         */
        ImplMarkerSet(String namespace, JSONArray arr) {
            mNamespace = namespace;
            mList = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                String str = arr.optString(i, null);
                if (str != null) {
                    mList.add(str);
                }
            }
            Collections.sort(mList);
        }

        /**
         * Swaps in an empty list only when a list exists, so a set that never had markers keeps
         * null; both count as empty in size, equals and hashCode.
         */
        @Override
        public synchronized void removeAll() {
            if (mList != null) {
                mList = new ArrayList<>(mList.size());
            }
        }

        /**
         * Orders sets by namespace only, which is the order the outer list is sorted by.
         */
        @Override
        public synchronized int compareTo(ImplMarkerSet o) {
            return mNamespace.compareTo(o.mNamespace);
        }

        public synchronized String getNamespace() {
            return mNamespace;
        }

        /**
         * Returns the cached view for the exact enum class, or appends a new view to a copy of the
         * cache and swaps it in. The unchecked cast holds because each view is stored under its
         * own class.
         */
        synchronized <E extends Enum<E>> EnumMaskSet<E> asEnumSet(Class<E> enumType) {
            ArrayList<EnumMaskSet<?>> enumList = mEnumSet;
            if (enumList == null)
                enumList = new ArrayList<>();
            // we have an existing instance, return it
            for (int i = 0; i < enumList.size(); i++) {
                EnumMaskSet<?> m = enumList.get(i);
                if (m.getEnumType() == enumType) {
                    return (EnumMaskSet<E>) m;
                }
            }
            // create new enum mask set wrapper
            ArrayList<EnumMaskSet<?>> newList = new ArrayList<>(enumList.size() + 1);
            addAll(enumList, newList);
            EnumMaskSet<E> newSet = new EnumMaskSet<E>(this, enumType);
            newList.add(newSet);
            mEnumSet = newList;
            return newSet;

        }

        @Override
        public synchronized int getSize() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public synchronized boolean has(String s) {
            return mList != null && mList.contains(s);

        }

        /**
         * Works on a copy and swaps it in only when s was found, so a miss leaves the current list
         * untouched and returns false.
         */
        @Override
        public synchronized boolean remove(String s) {
            boolean result = false;
            if (mList != null) {
                ArrayList<String> nList = new ArrayList<>(mList);
                result = nList.remove(s);
                if (result) {
                    mList = nList;
                }
            }
            if (result) {
                Collections.sort(mList);
            }
            return result;


        }

        /**
         * Example: [a, c] put b gives [a, b, c] and true; putting a again gives false.
         */
        @Override
        public synchronized boolean put(String s) {
            // The local shadows the field, so the empty list made for a null field is published
            // only through nList when the put succeeds.
            ArrayList<String> mList = this.mList;
            if (mList == null) {
                mList = new ArrayList<>();
            }
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).equals(s)) {
                    return false;
                }
            }
            ArrayList<String> nList = new ArrayList<>(mList.size() + 1);
            addAll(mList, nList);
            nList.add(s);
            Collections.sort(nList);
            this.mList = nList;
            return true;
        }

        /**
         * Iterates the list current at call time; later puts and removes swap in new lists, so
         * this iterator keeps walking the old snapshot.
         */
        @Override
        public synchronized Iterator<String> iterator() {
            if (mList == null || mList.size() == 0) {
                return EmptyIterator.create();
            }
            return mList.iterator();
        }

        /**
         * Used by ImplMarkers.remove; a null list stays null, otherwise an empty one is swapped
         * in.
         */
        private synchronized void clear() {
            if (mList == null || mList.size() == 0) {
                return;
            }
            mList = new ArrayList<>();
        }

        /**
         * A missing or empty list only multiplies by 31, so null and empty lists hash the same, as
         * equals requires. Example: namespace hash h with no markers gives 31*h.
         */
        @Override
        public synchronized int hashCode() {
            int result = 0;
            if (mNamespace != null) {
                result = mNamespace.hashCode();
            }
            if (mList != null && mList.size() != 0) {
                result = 31 * result + mList.hashCode();
            } else {
                result *= 31;
            }
            return result;
        }

        @Override
        public synchronized boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final ImplMarkerSet that = (ImplMarkerSet) o;

            if (mNamespace != null ? !mNamespace.equals(that.mNamespace) : that.mNamespace != null) return false;
            final ArrayList<String> mA = this.mList;
            final ArrayList<String> mB = that.mList;
            if ((mA == null || mA.size() == 0) && (mB == null || mB.size() == 0)) {
                return true;
            } else if ((mA == null && mB != null) || (mA != null && mB == null)) {
                return false;
            }
            // Both lists are kept sorted, so the order-sensitive ArrayList.equals compares
            // contents regardless of insertion order.
            if (mA.size() != mB.size()) {
                return false;
            }
            return mA.equals(mB);
        }
    }


    /**
     * Typed view of a parent set: a string counts as marker e when it equals e.name(). Strings
     * that name no constant of the enum are hidden from the view but left in place. Changes lock
     * the view, then the parent, and swap in a new parent list.
     */
    class EnumMaskSet<E extends Enum<E>> implements MarkerSet<E> {
        private final ImplMarkerSet mParent;
        /**
         * Raw-typed class used to match cached views and, through getEnumConstants, to supply the
         * names to compare.
         */
        private final Class<Enum<?>> mEnumType;

        EnumMaskSet(ImplMarkerSet parent, Class enumType) {
            mParent = parent;
            mEnumType = enumType;
        }

        Class<Enum<?>> getEnumType() {
            return mEnumType;
        }

        synchronized ArrayList<E> wrapCompatibleStrings() {
            // works on a snapshot of the parent's list, because the parent
            // may replace its list at any time
            ArrayList<String> mList = mParent.mList; // snapshot of the parent's current list
            if (mList == null) {
                return new ArrayList<E>(0);
            }
            // The result keeps the parent's sorted order. Example: parent ["A", "x"] with an enum
            // of A and B gives [A].
            ArrayList<E> result = new ArrayList<>(mList.size());
            for (int i = 0; i < mList.size(); i++) {
                String sVal = mList.get(i);
                E[] enums = (E[]) mEnumType.getEnumConstants();
                // iterate and linear search
                for (E e : enums) {
                    if (e.name().equals(sVal)) {
                        result.add(e);
                    }
                }
            }
            return result;
        }

        @Override
        public synchronized boolean has(E e) {
            if (e == null) return false;
            ArrayList<String> mList = mParent.mList; // snapshot of the parent's current list
            if (mList == null) return false;
            for (int i = 0; i < mList.size(); i++) {
                String val = mList.get(i);
                if (e.name().equals(val)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized void removeAll() {
            synchronized (mParent) {
                ArrayList<String> mList = mParent.mList; // snapshot of the parent's current list
                if (mList == null) return;
                ArrayList<String> nList = new ArrayList<>(mList);
                E[] enums = (E[]) mEnumType.getEnumConstants();
                // Only strings equal to a constant name are dropped from the copy; others, such as
                // raw strings put through the parent, survive. Example: ["A", "x"] becomes ["x"].
                for (int i = 0; i < mList.size(); i++) {
                    final String sConst = mList.get(i);
                    // ok, we have to check, if this a valid marker for this
                    // enum namespace
                    for (E e : enums) {
                        if (e.name().equals(sConst)) {
                            nList.remove(sConst);
                            break;
                        }
                    }
                }
                // These writes hold the parent's lock, so they cannot interleave with the
                // parent's own synchronized methods.
                mParent.mList = nList;
            }
        }

        /**
         * Counts only strings matching a constant, so it can be smaller than the parent's size;
         * the full list is rebuilt on each call.
         */
        @Override
        public synchronized int getSize() {
            return wrapCompatibleStrings().size();
        }

        /**
         * Removes the matching entry by index from a copy; dropping one element keeps the list
         * sorted, so no re-sort follows.
         */
        @Override
        public synchronized boolean remove(E e) {
            if (e == null) return false;
            synchronized (mParent) {
                ArrayList<String> mList = mParent.mList; // snapshot of the parent's current list
                if (mList == null) return false;
                for (int i = 0; i < mList.size(); i++) {
                    String val = mList.get(i);
                    if (e.name().equals(val)) {
                        ArrayList<String> nList = new ArrayList<>(mList);
                        nList.remove(i);
                        mParent.mList = nList;
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public synchronized boolean put(E e) {
            if (e == null) return false;
            synchronized (mParent) {
                ArrayList<String> mList = mParent.mList; // snapshot of the parent's current list
                if (mList == null) {
                    mList = new ArrayList<>();
                }
                // A constant already present as a string, even one added through the parent's put,
                // is rejected with false.
                for (int i = 0; i < mList.size(); i++) {
                    String val = mList.get(i);
                    if (e.name().equals(val)) {
                        return false;
                    }
                }
                ArrayList<String> nList = new ArrayList<>(mList.size() + 1);
                addAll(mList, nList);
                // Appends and then sorts, so the parent's list stays in sorted order.
                nList.add(e.name());
                Collections.sort(nList);
                mParent.mList = nList;
                return true;
            }
        }

        /**
         * Not synchronized; the returned iterator walks a freshly built list, so later changes to
         * the parent do not affect it.
         */
        @Override
        public Iterator<E> iterator() {
            ArrayList<String> mList = mParent.mList; // snapshot of the parent's current list
            if (mList == null || mList.size() == 0) {
                return EmptyIterator.create();
            }
            return wrapCompatibleStrings().iterator();
        }
    }

    /**
     * Appends the elements of from in their order to an already sized target.
     */
    private static <E> void addAll(ArrayList<E> from, ArrayList<E> to) {
        for (int i = 0; i < from.size(); i++) {
            to.add(from.get(i));
        }
    }

}
