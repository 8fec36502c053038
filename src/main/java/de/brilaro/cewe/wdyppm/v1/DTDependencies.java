/*
 * Stores a project's dependency ids as one immutable value in the DTO layer and turns it into JSON
 * and back. The serializer reads and writes a nested object holding a version and one string array
 * per Type, filling a CCWDependencies on read; ensure has to run before the DTO factory knows that
 * serializer. Type links each JSON key to the matching getter, and CCWDependencies keeps one
 * insertion-ordered, duplicate-free set per Type, indexed by ordinal. Changing the value means
 * building a new DTDependencies through setValue.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Index value of a project: the downloadable contents (fonts, cliparts, designs, design styles,
 * layout collections, backgrounds) it depends on, by their ids.
 */
public final class DTDependencies extends ImmutableDataTransfer<DTDependencies.CWDependencies> implements Field<DTDependencies.CWDependencies> {
    /**
     * Name of the JSON member holding the nested object, for example {"dependencies": {"version":
     * 1, "fonts": [...], "cliparts": [...], ...}}.
     */
    private static final String FIELD = "dependencies";
    /**
     * Given to every new CCWDependencies, and used on read when the JSON has no version.
     */
    private static final int VERSION = 1;

    private static final DTOFactory.DTOJSONSerializer<DTDependencies> SERIALIZER = new DTOFactory.AbsDTOJS<DTDependencies>(
            DTDependencies.class, FIELD, v -> new DTDependencies((CWDependencies) v)) {
        @Override
        public DTDependencies read(JSONObject root) {
            JSONObject o = root.optJSONObject(getFieldName());
            // No member means no dependencies field at all, reported as null rather than as an
            // empty value.
            if (o == null) {
                return null;
            }
            CCWDependencies deps = new CCWDependencies();
            deps.version = o.optInt("version", VERSION);
            for (Type t : Type.values()) {
                JSONArray arr = o.optJSONArray(t.key);
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // A null from optString is skipped; adding through set(t) drops repeats,
                        // so ["a", "b", "a"] reads back as a and b.
                        String s = arr.optString(i, null);
                        if (s != null) {
                            deps.set(t).add(s);
                        }
                    }
                }
            }
            return new DTDependencies(deps);
        }

        @Override
        public void write(DTDependencies entry, JSONObject out) {
            // Every Type is written, with an empty array when a kind has no ids, so the output
            // always has all six keys plus version.
            JSONObject o = new JSONObject();
            CWDependencies deps = entry.getValue();
            o.put("version", deps.getVersion());
            for (Type t : Type.values()) {
                JSONArray arr = new JSONArray();
                for (String s : t.of(deps)) {
                    arr.put(s);
                }
                o.put(t.key, arr);
            }
            out.put(getFieldName(), o);
        }
    };

    /**
     * Read and written only inside the synchronized ensure, so concurrent first calls still
     * register once.
     */
    private static boolean sRegistered;

    public DTDependencies(CWDependencies value) {
        super(value);
    }

    @Override
    public DTDependencies setValue(CWDependencies value) {
        // Returns a new wrapper instead of changing this one; the value itself is passed on as is.
        return new DTDependencies(value);
    }

    public static DTOFactory.DTOJSONSerializer<DTDependencies> serializer() {
        return SERIALIZER;
    }

    /**
     * Registers the serializer with the DTO factory (once).
     */
    public static synchronized void ensure() {
        if (!sRegistered) {
            DTOFactory.getFactory().registerSerializer(SERIALIZER);
            sRegistered = true;
        }
    }

    /**
     * The kinds of dependencies.
     */
    public enum Type {
        DT_FONT("fonts"),
        DT_CLIPART("cliparts"),
        DT_DESIGN("designs"),
        DT_DESIGNSTYLE("designStyles"),
        DT_LAYOUTCOLLECTION("layoutCollections"),
        DT_BACKGROUND("backgrounds");

        /**
         * JSON member name for this kind, used by both read and write; data written under another
         * key reads as no ids for this kind.
         */
        private final String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * Maps a kind to its getter; for a CCWDependencies each call returns a fresh array.
         */
        String[] of(CWDependencies deps) {
            switch (this) {
                case DT_FONT:
                    return deps.getFonts();
                case DT_CLIPART:
                    return deps.getClipart();
                case DT_DESIGN:
                    return deps.getDesigns();
                case DT_DESIGNSTYLE:
                    return deps.getDesignStyles();
                case DT_LAYOUTCOLLECTION:
                    return deps.getLayoutCollections();
                // Also reached by any constant without its own case, which would then read
                // backgrounds.
                default:
                    return deps.getBackgrounds();
            }
        }

        /**
         * True if the dependencies hold the id as this kind.
         */
        public boolean contain(CWDependencies deps, String id) {
            // Linear search over the array from of, so cost grows with the number of ids of that
            // kind.
            return Arrays.asList(of(deps)).contains(id);
        }
    }

    /**
     * Read access to a set of dependencies.
     */
    public interface CWDependencies {
        int getVersion();

        String[] getFonts();

        String[] getClipart();

        String[] getDesigns();

        String[] getDesignStyles();

        String[] getLayoutCollections();

        String[] getBackgrounds();
    }

    /**
     * A changeable set of dependencies; each kind keeps its ids once, in insertion order.
     */
    public static class CCWDependencies implements CWDependencies {
        /**
         * Set to VERSION on creation; the serializer's read sets it from JSON, and the copy
         * constructor leaves it at VERSION.
         */
        private int version = VERSION;
        /**
         * One LinkedHashSet per Type at index ordinal, so adding a Type constant grows the array
         * by itself, and iteration follows first insertion.
         */
        private final Set<String>[] ids;

        @SuppressWarnings("unchecked")
        public CCWDependencies() {
            ids = new Set[Type.values().length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = new LinkedHashSet<>();
            }
        }

        public CCWDependencies(CWDependencies other) {
            this();
            add(other);
        }

        /**
         * Returns the live set, not a copy; the serializer's read adds to it directly.
         */
        synchronized Set<String> set(Type t) {
            return ids[t.ordinal()];
        }

        private synchronized String[] get(Type t) {
            // Copies into a new array, so callers can change the result without touching the
            // stored ids.
            return set(t).toArray(new String[0]);
        }

        /**
         * Clearing and then adding keeps add's null filtering and duplicate removal; a null values
         * array leaves the kind empty.
         */
        private synchronized void replace(Type t, String... values) {
            set(t).clear();
            add(t, values);
        }

        private synchronized void add(Type t, String... values) {
            if (values != null) {
                for (String v : values) {
                    if (v != null) {
                        set(t).add(v);
                    }
                }
            }
        }

        /**
         * Adds all ids of the other dependencies.
         */
        public synchronized void add(CWDependencies other) {
            if (other == null) {
                return;
            }
            for (Type t : Type.values()) {
                // Takes ids kind by kind through the source's getters, so any CWDependencies
                // implementation can be merged; ids already present keep their position.
                add(t, t.of(other));
            }
        }

        @Override
        public synchronized int getVersion() {
            return version;
        }

        @Override
        public String[] getFonts() {
            return get(Type.DT_FONT);
        }

        @Override
        public String[] getClipart() {
            return get(Type.DT_CLIPART);
        }

        @Override
        public String[] getDesigns() {
            return get(Type.DT_DESIGN);
        }

        @Override
        public String[] getDesignStyles() {
            return get(Type.DT_DESIGNSTYLE);
        }

        @Override
        public String[] getLayoutCollections() {
            return get(Type.DT_LAYOUTCOLLECTION);
        }

        @Override
        public String[] getBackgrounds() {
            return get(Type.DT_BACKGROUND);
        }

        /**
         * The add methods append to what is there; the set methods further down replace it.
         */
        public void addFonts(String... values) {
            add(Type.DT_FONT, values);
        }

        public void addCliparts(String... values) {
            add(Type.DT_CLIPART, values);
        }

        public void addDesigns(String... values) {
            add(Type.DT_DESIGN, values);
        }

        public void addDesignStyles(String... values) {
            add(Type.DT_DESIGNSTYLE, values);
        }

        public void addLayoutCollections(String... values) {
            add(Type.DT_LAYOUTCOLLECTION, values);
        }

        public void addBackgrounds(String... values) {
            add(Type.DT_BACKGROUND, values);
        }

        public void setFonts(String... values) {
            replace(Type.DT_FONT, values);
        }

        public void setClipart(String... values) {
            replace(Type.DT_CLIPART, values);
        }

        public void setDesigns(String... values) {
            replace(Type.DT_DESIGN, values);
        }

        public void setDesignStyles(String... values) {
            replace(Type.DT_DESIGNSTYLE, values);
        }

        public void setLayoutCollections(String... values) {
            replace(Type.DT_LAYOUTCOLLECTION, values);
        }

        public void setBackgrounds(String... values) {
            replace(Type.DT_BACKGROUND, values);
        }
    }
}
