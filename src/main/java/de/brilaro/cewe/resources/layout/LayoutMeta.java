/*
 * Builds a compact summary of a layout template for filtering. The constructor copies each filter
 * kind's values into a map of string arrays, adds the image and text area counts, and records
 * whether clipart areas exist, all as strings. compileFilters turns LayoutProvider filters into
 * one predicate for filterByPredicate, and compareByAreaCount sorts by the counts. The nested File
 * class writes and reads arrays of summaries in a binary format, so store and load must keep the
 * same field order.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.xtci.model.InnerElementString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What is known of a layout template for filtering it without loading it: its id, its
 * collection, the values of its filter and its area counts (FilterEnum.ImageAreas, TextAreas,
 * HasClipartAreas). Stored for a layout collection in the binary file layoutMetas.lm
 * ({@link File}).
 */
public class LayoutMeta {
    private final String layoutId;
    private String layoutCollection;
    /**
     * EnumMap keeps its keys in FilterEnum declaration order, so store writes the kinds in that
     * order; a kind without values has no entry.
     */
    private final Map<FilterEnum, String[]> metas = new EnumMap<>(FilterEnum.class);

    private LayoutMeta(String layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * The meta information of the template.
     */
    public LayoutMeta(Template template) {
        this(template.getId());
        Filter filter = template.getFilter();
        if (filter != null) {
            for (FilterEnum type : FilterEnum.values()) {
                List<InnerElementString> values = filter.values(type);
                // Empty lists are left out, so no empty arrays are stored or written.
                if (values != null && !values.isEmpty()) {
                    String[] v = new String[values.size()];
                    for (int i = 0; i < v.length; i++) {
                        v[i] = values.get(i).getValue();
                    }
                    metas.put(type, v);
                }
            }
        }
        Layout layout = template.getLayout();
        int images = layout == null || layout.getImageAreas() == null ? 0 : layout.getImageAreas().size();
        // Text areas count both text and free text areas: 2 text areas and 1 free text area give
        // "3". A missing layout gives 0, 0 and false.
        int texts = layout == null ? 0 : size(layout.getTextAreas()) + size(layout.getFreeTextAreas());
        boolean cliparts = layout != null && size(layout.getClipartAreas()) > 0;
        // These three entries are always put, even for a template without a layout, so every meta
        // has the count kinds.
        metas.put(FilterEnum.ImageAreas, new String[]{Integer.toString(images)});
        metas.put(FilterEnum.TextAreas, new String[]{Integer.toString(texts)});
        metas.put(FilterEnum.HasClipartAreas, new String[]{Boolean.toString(cliparts)});
    }

    private static int size(List<?> l) {
        return l == null ? 0 : l.size();
    }

    public String getLayoutId() {
        return layoutId;
    }

    public String getLayoutCollection() {
        return layoutCollection;
    }

    public void setLayoutCollection(String layoutCollection) {
        this.layoutCollection = layoutCollection;
    }

    /**
     * The values of the filter kind (empty if there are none).
     */
    public String[] getMetas(FilterEnum type) {
        String[] v = metas.get(type);
        // Absent kinds get a new empty array on each call; a present array is the stored one, so
        // changing it changes this meta.
        return v == null ? new String[0] : v;
    }

    /**
     * The number, or 0 if the text is none.
     */
    public static int parseInteger(String s) {
        // Null and unparsable text both give 0: "3" and " 3 " give 3, "three" gives 0.
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Orders by the number of image areas, then of text areas, then by id.
     */
    public static Comparator<LayoutMeta> compareByAreaCount() {
        // For example, metas with (2 images, 1 text) and (2 images, 3 texts) are ordered by the
        // text count, the one with 1 first; equal counts fall back to the id.
        return (a, b) -> {
            int c = Integer.compare(a.count(FilterEnum.ImageAreas), b.count(FilterEnum.ImageAreas));
            if (c == 0) {
                c = Integer.compare(a.count(FilterEnum.TextAreas), b.count(FilterEnum.TextAreas));
            }
            if (c == 0) {
                // String.valueOf turns a null id into "null", so the comparison does not throw.
                c = String.valueOf(a.layoutId).compareTo(String.valueOf(b.layoutId));
            }
            return c;
        };
    }

    /**
     * Reads the first value as a number, so an absent kind or a non-number counts as 0.
     */
    private int count(FilterEnum type) {
        String[] v = getMetas(type);
        return v.length == 0 ? 0 : parseInteger(v[0]);
    }

    /**
     * A test of layout metas.
     */
    public interface IPredicate {
        boolean matches(LayoutMeta meta);
    }

    /**
     * The test that all filters hold: a range filter tests the number of its kind, an OR filter
     * any of its values, a plain filter its value (values compare ignoring case).
     */
    public static IPredicate compileFilters(List<? extends LayoutProvider.Filter> filters) {
        final List<IPredicate> parts = new ArrayList<>();
        for (final LayoutProvider.Filter f : filters) {
            if (f instanceof LayoutProvider.FilterBetween) {
                final LayoutProvider.FilterBetween b = (LayoutProvider.FilterBetween) f;
                parts.add(meta -> {
                    int n = meta.count(b.getType());
                    // Bounds are inclusive: with min 1 and max 3, counts 1, 2 and 3 pass.
                    return n >= b.getMin() && n <= b.getMax();
                });
            } else if (f instanceof LayoutProvider.FilterOR) {
                // The values are captured once here, and the predicate holds if the meta has any
                // one of them.
                final String[] values = ((LayoutProvider.FilterOR) f).getValues();
                parts.add(meta -> {
                    for (String v : values) {
                        if (meta.hasValue(f.getType(), v)) {
                            return true;
                        }
                    }
                    return false;
                });
            } else {
                parts.add(meta -> meta.hasValue(f.getType(), f.getValue()));
            }
        }
        // All parts must hold, so an empty filter list yields a predicate that accepts every meta.
        return meta -> {
            for (IPredicate p : parts) {
                if (!p.matches(meta)) {
                    return false;
                }
            }
            return true;
        };
    }

    private boolean hasValue(FilterEnum type, String value) {
        for (String v : getMetas(type)) {
            // For example, a stored "Landscape" matches the value "landscape"; a null filter value
            // matches nothing, since equalsIgnoreCase returns false for null.
            if (v != null && v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The metas the predicate holds for, in their order.
     */
    public static LayoutMeta[] filterByPredicate(LayoutMeta[] metas, IPredicate predicate) {
        List<LayoutMeta> ret = new ArrayList<>();
        for (LayoutMeta m : metas) {
            if (predicate.matches(m)) {
                ret.add(m);
            }
        }
        return ret.toArray(new LayoutMeta[0]);
    }

    /**
     * The binary form of a list of layout metas: count, then per meta its id, collection ("" for
     * none) and its filter kinds with their values.
     */
    public static final class File {
        private File() {
        }

        public static void store(DataOutputStream out, LayoutMeta[] metas) throws IOException {
            // The format is an int count, then for each meta a UTF id, a UTF collection and an int
            // kind count, and for each kind its UTF enum name, an int value count and the UTF
            // values.
            out.writeInt(metas.length);
            for (LayoutMeta m : metas) {
                // writeUTF throws on null, so the id must be set; the collection and the values
                // map null to an empty string.
                out.writeUTF(m.layoutId);
                out.writeUTF(m.layoutCollection == null ? "" : m.layoutCollection);
                out.writeInt(m.metas.size());
                for (Map.Entry<FilterEnum, String[]> e : m.metas.entrySet()) {
                    // Kinds are written by enum name, so renaming a FilterEnum constant makes
                    // files written earlier fail to load.
                    out.writeUTF(e.getKey().name());
                    out.writeInt(e.getValue().length);
                    for (String v : e.getValue()) {
                        out.writeUTF(v == null ? "" : v);
                    }
                }
            }
        }

        public static LayoutMeta[] load(DataInputStream in) throws IOException {
            LayoutMeta[] ret = new LayoutMeta[in.readInt()];
            for (int i = 0; i < ret.length; i++) {
                LayoutMeta m = new LayoutMeta(in.readUTF());
                String collection = in.readUTF();
                // An empty collection reads back as null, mirroring store; a value stored as null
                // reads back as an empty string.
                m.layoutCollection = collection.isEmpty() ? null : collection;
                int types = in.readInt();
                for (int t = 0; t < types; t++) {
                    // valueOf throws IllegalArgumentException for a name that is not a FilterEnum
                    // constant.
                    FilterEnum type = FilterEnum.valueOf(in.readUTF());
                    String[] values = new String[in.readInt()];
                    for (int v = 0; v < values.length; v++) {
                        values[v] = in.readUTF();
                    }
                    m.metas.put(type, values);
                }
                ret[i] = m;
            }
            return ret;
        }
    }
}
