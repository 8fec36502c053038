package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.RectF;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Basic area implementation for all.
 */

@Root(name = "area")
public class Area implements Comparable<Area>, UnmarshalledObject, MarshalledObject, Hashable {

    /**
     * Do not change the content.
     */
    public static String FLAG_FIXED_CONTENT = "fixedContent";
    /**
     * Do not change the left top corner.
     */
    public static String FLAG_FIXED_TOP_LEFT = "fixedTopLeft";
    /**
     * Do not change width and height.
     */
    public static String FLAG_FIXED_WIDTH_HEIGHT = "fixedWidthHeight";
    /**
     * Do not rotate.
     */
    public static String FLAG_FIXED_ROTATION = "fixedRotation";
    /**
     * Do not change the z order.
     */
    public static String FLAG_FIXED_Z = "fixedZ";

    /**
     * Set only through package-level code, so there is no public setter.
     */
    public static String FLAG_HAS_WARNINGS = "warnings";
    /**
     * Must not be removed.
     */
    public static String FLAG_FIXED_REMOVAL = "fixedRemoval";
    /**
     * Marks the area as a keep out zone.
     */
    public static String FLAG_IS_KEEP_OUT_ZONE = "keepOutZone";

    /**
     * The content is fixed but may be swapped.
     */
    public static String FLAG_FIXED_CONTENT_SWAPPABLE = "fixedContentSwappable";

    @Attribute
    private String id;

    @Attribute
    private String type;

    @Attribute
    private int rotation;


    @Attribute
    private float left;
    @Attribute
    private float top;
    @Attribute
    private float width;
    @Attribute
    private float height;

    @Attribute
    private String flags;

    @Attribute
    private int z;

    @Element
    private Data data;

    /**
     * Transient, so it is not serialized. After unmarshalling it stays null until
     * setParentDocument is called, and the parent-lookup methods need it.
     */
    private transient ProjectDocument parentDocument;

    Area() {
        // not created by hand
    }

    /**
     * Copies the fields and data, then rebuilds the tag cache from flags. The tags of src are
     * written back into its flags by beforeMarshal first, so the copy has the current tags.
     */
    static Area createCopy(Area src) {
        Area dst = new Area();
        src.beforeMarshal();
        dst.flags = src.flags;
        dst.height = src.height;
        dst.id = src.id;
        dst.left = src.left;
        dst.rotation = src.rotation;
        dst.top = src.top;
        dst.type = src.type;
        dst.width = src.width;
        dst.z = src.z;
        if (src.data != null) {
            dst.data = Data.createCopy(src.data);
        }
        dst.unmarshalComplete();
        return dst;
    }


    /**
     * Convenience method for calling {@link de.brilaro.cewe.wdyppm.v20141215.ProjectDocument#getSubGroupOfArea}.
     *
     * @return
     */
    public SubGroup getParentSubGroup() {
        return getParentDocument().getSubGroupOfArea(getId());
    }

    /**
     * Convenience method for calling {@link de.brilaro.cewe.wdyppm.v20141215.ProjectDocument#getGroupOfArea}.
     *
     * @return
     */
    public Group getParentGroup() {
        return getParentDocument().getGroupOfArea(getId());
    }

    Data getData() {
        return data;
    }

    public ProjectDocument getParentDocument() {
        return parentDocument;
    }

    void setParentDocument(ProjectDocument parent) {
        this.parentDocument = parent;
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public AreaType getType() {
        return AreaType.fromString(type);
    }

    /**
     * Sets the area type, note: changing the type will clear all existing data.
     */
    public void setType(AreaType areaType) {
        // The type is only validated when it differs. If the current type is null and areaType is
        // null, the call falls through and name() throws NullPointerException.
        if (getType() != areaType) {
            if (areaType == null) {
                throw new IllegalArgumentException("an area must have a type");
            }

            // Any type change discards existing content.
            data = new Data();
        }
        this.type = areaType.name();
    }


    public int getZ() {
        return z;
    }

    void setZ(int z) {
        this.z = z;
    }

    /**
     * Modifies this Z-Index globally to be the biggest in this SubGroup.
     */
    public void bringToFront() {
        // Example: if the largest z in the subgroup is 7, this area gets z 8.
        int largestZ = getParentDocument().getLargestZ(getParentSubGroup()) + 1;
        getParentDocument().setZ(id, largestZ);
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Convenience method for setting all at once.
     */
    public void set(RectF rect) {
        setLeft(rect.left);
        setTop(rect.top);
        setWidth(rect.width());
        setHeight(rect.height());
    }

    /**
     * Offsets for any value of: {@link #getLeft()}, {@link #getTop()}.
     *
     * @param nx the offset in x
     * @param ny the offset in y
     */
    public void move(float nx, float ny) {
        left += nx;
        top += ny;
    }

    String getFlags() {
        return flags;
    }

    void setFlags(String flags) {
        this.flags = flags;
    }

    /**
     * Convenience method for reading all at once.
     */
    public void get(RectF rect) {

        rect.left = getLeft();
        rect.top = getTop();
        // Width and height are turned into edges. For example, left 10 and width 5 gives right 15.
        rect.right = rect.left + getWidth();
        rect.bottom = rect.top + getHeight();
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int degree) {
        rotation = degree;
    }

    public boolean hasAbstraction(Class<?> clazz) {
        AreaType type = getType();
        if (type == null) {
            return false;
        }
        // Abstractions are matched by exact class. A superinterface counts only if it is listed on
        // the AreaType.
        return getType().hasAbstraction(clazz, true);
    }

    /**
     * Returns the complete content.
     *
     * @param dataClass
     * @param <E>       the content type
     * @return the content
     */
    @SuppressWarnings("unchecked")
    public <E> E getAbstraction(Class<E> dataClass) {
        if (!hasAbstraction(dataClass)) {
            throw new IllegalArgumentException("abstraction not supported " + dataClass);
        }

        if (data == null) {
            throw new InternalError("area " + toString() + " has no data");
        }
        // The returned object is the shared data instance, not a copy, so changes made through it
        // modify this area.
        data.updateParent(this);
        return (E) data;
    }

    private String toStringHierarchy() {
        String s = "";
        if (getParentGroup() == null) {
            s += "<no group>";
        } else {
            s += getParentGroup().getId().toString();
        }
        s += ".";
        if (getParentSubGroup() == null) {
            s += "<no subGroup>";
        } else {
            s += getParentSubGroup().getId().toString();
        }
        s += ".";
        s += id;

        return s;
    }

    @Override
    public String toString() {
        RectF tmp = new RectF();
        get(tmp);
        return toStringHierarchy() + " (" + tmp + ")";
    }

    public boolean isFixedTopLeft() {
        return hasTag(FLAG_FIXED_TOP_LEFT);
    }

    public void setFixedTopLeft(boolean fixedTopLeft) {
        setTag(FLAG_FIXED_TOP_LEFT, fixedTopLeft);
    }

    public boolean isFixedWidthHeight() {
        return hasTag(FLAG_FIXED_WIDTH_HEIGHT);

    }

    public void setFixedWidthHeight(boolean fixedWidthHeight) {
        setTag(FLAG_FIXED_WIDTH_HEIGHT, fixedWidthHeight);
    }

    public boolean isFixedZ() {
        return hasTag(FLAG_FIXED_Z);

    }

    public void setFixedZ(boolean fixedZ) {
        setTag(FLAG_FIXED_Z, fixedZ);
    }

    public boolean isFixedRotation() {
        return hasTag(FLAG_FIXED_ROTATION);
    }

    public void setFixedRotation(boolean fixedRotation) {
        setTag(FLAG_FIXED_ROTATION, fixedRotation);
    }

    public boolean isFixedContent() {
        return hasTag(FLAG_FIXED_CONTENT);
    }

    public void setFixedContent(boolean fixedContent) {
        setTag(FLAG_FIXED_CONTENT, fixedContent);
    }

    public void setFixedContentSwappable(boolean fixedContentSwappable) {
        setTag(FLAG_FIXED_CONTENT_SWAPPABLE, fixedContentSwappable);
    }

    public boolean isFixedContentSwappable() {
        return hasTag(FLAG_FIXED_CONTENT_SWAPPABLE);
    }

    public boolean isFixedRemoval() {
        return hasTag(FLAG_FIXED_REMOVAL);
    }

    public void setFixedRemoval(boolean fixedRemoval) {
        setTag(FLAG_FIXED_REMOVAL, fixedRemoval);
    }

    public boolean isKeepOutZone() {
        return hasTag(FLAG_IS_KEEP_OUT_ZONE);
    }

    public void setKeepOutZone(boolean isKeepOutZone) {
        setTag(FLAG_IS_KEEP_OUT_ZONE, isKeepOutZone);
    }

    public boolean hasWarnings() {
        return hasTag(FLAG_HAS_WARNINGS);
    }

    void setHasWarnings(boolean hasWarnings) {
        setTag(FLAG_HAS_WARNINGS, hasWarnings);
    }

    @Override
    public int compareTo(Area area) {
        // Plain subtraction can overflow for z values far apart, for example Integer.MAX_VALUE
        // minus a negative number.
        return z - area.z;
    }

    //
    //
    // Basic arbitrary tag methods - for the above tags and any other
    //
    //

    private transient Set<String> cacheFlags;

    /**
     * Returns true if this tag is set.
     *
     * @param tag
     * @return
     */
    public boolean hasTag(String tag) {
        // Tags live in the cache. The flags string is only refreshed by beforeMarshal or hash.
        ensureTagCache();
        return cacheFlags.contains(tag);
    }

    /**
     * Sets the tag true, a shortcut for setTag(name, true)
     */
    public void addTag(String name) {
        setTag(name, true);
    }

    /**
     * Removes the given tag.
     */
    public void removeTag(String name) {
        ensureTagCache();
        cacheFlags.remove(name);
    }

    /**
     * Sets or removes the given tag.
     */
    public void setTag(String name, boolean val) {
        ensureTagCache();
        if (val) {
            cacheFlags.add(name);
        } else {
            cacheFlags.remove(name);
        }
    }

    /**
     * Returns the set of tags.
     *
     * @return the set of tags.
     */
    public Set<String> getTags() {
        ensureTagCache();
        // Returns the live set, so changes made to it change this area's tags.
        return cacheFlags;
    }


    public <E extends Enum<E>> void addEnumTag(E tag) {
        setEnumTag(tag, true);
    }

    public <E extends Enum<E>> void setEnumTag(E tag, boolean val) {
        if (tag == null) {
            throw new IllegalArgumentException();
        }
        setTag(tag.name(), val);
    }

    public <E extends Enum<E>> boolean hasEnumTag(E tag) {
        return hasTag(tag.name());
    }

    public <E extends Enum<E>> void removeEnumTag(E tag) {
        setEnumTag(tag, false);
    }

    /**
     * Tries to convert any set tag to the given enum type, although, if there is no corresponding enum value, ignored.
     *
     * @param enumClass
     * @param <E>
     * @return a new, modifiable list of tags.
     */
    public <E extends Enum<E>> List<E> getEnumTags(Class<E> enumClass) {
        // error tolerant
        ensureTagCache();
        List<E> result = new ArrayList<>();
        for (String s : cacheFlags) {
            try {
                // Tag names that are not constants of enumClass are skipped, so unknown tags never
                // fail.
                E tag = Enum.valueOf(enumClass, s);
                result.add(tag);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        return result;
    }

    private void ensureTagCache() {
        if (cacheFlags == null) {
            unmarshalComplete();
        }
    }

    @Override
    public void unmarshalComplete() {
        // A TreeSet keeps the tags sorted and free of duplicates, so the joined flags string is
        // stable for equal tag sets.
        cacheFlags = new TreeSet<>();
        if (flags != null) {
            for (String s : UtilText.split(flags, '|')) {
                cacheFlags.add(s);
            }
        }

    }

    @Override
    public void beforeMarshal() {
        ensureTagCache();
        // Joins the tags with '|'. For example, tags {fixedZ, warnings} become "fixedZ|warnings".
        flags = UtilText.join(cacheFlags, '|');
    }


    @Override
    public void hash(HashCalculator hv) {
        // Called first so that flags reflects the current tags before it is hashed.
        beforeMarshal();
        hv.update(flags);
        hv.update(height);
        hv.update(id);
        hv.update(left);
        hv.update(rotation);
        hv.update(top);
        hv.update(type);
        hv.update(width);
        hv.update(z);
        hv.update(data);
    }

    /**
     * Covers size and content only, without position, id, z or flags, so areas that differ only by
     * placement hash equally.
     */
    public void hashIntrinsic(HashCalculator hashCalculator) {
        hashCalculator.update(width);
        hashCalculator.update(height);
        hashCalculator.update(data);
    }
}
