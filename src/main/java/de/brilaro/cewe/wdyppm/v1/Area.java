/*
 * Models one area of a project document: position, size, rotation, stacking value z, a type name,
 * an optional Data element and markers, all read from and written to XML by the reflection
 * serializer. Markers arrive as raw XML in markers. unmarshalComplete or the first getMarkers call
 * parses them into cacheMarkers, and beforeMarshal, which hash also calls, writes them back. The
 * transient parent links to document, group and subgroup support the stacking operations, which
 * forward to the ProjectDocument by area id. Methods that take several locks take them in the
 * order document, group, subgroup, area.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

/**
 * An area of a document, serialized as an {@code <area>} element with its geometry as attributes,
 * an optional data element and its markers in an {@code <m>} element.
 */

@Root(name = "area")
public class Area implements Comparable<Area>, UnmarshalledObject, MarshalledObject, Hashable {
    /**
     * Stored as an attribute; a missing or null value becomes VISIBLE through setVisibility.
     */
    public static enum Visibility {
        VISIBLE, INVISIBLE
    }
    @Attribute
    private              String         id;
    /**
     * Kept as the enum's name string. getType converts it with AreaType.fromString, and setType
     * writes type.name().
     */
    @Attribute
    private              String         type;  // name of an AreaType
    /**
     * compareTo sorts by this value, and bringToFront raises it above the subgroup's largest.
     */
    @Attribute
    private              int            z;     // z value
    @Attribute
    private              float          left;
    @Attribute
    private              float          top;
    @Attribute
    private              float          width;
    @Attribute
    private              float          height;
    @Attribute
    private              int            rotation;
    /**
     * May be null, which getAbstraction reports as an InternalError; setType replaces it with a
     * fresh Data whenever the type changes.
     */
    @Element
    private              Data           data;
    /**
     * Refreshed from cacheMarkers only in beforeMarshal, so between edits and marshalling it can
     * hold older markers than cacheMarkers.
     */
    @Element(name = "m")
    private              InnerElementString markers; //the native xml content for the markers
    @Attribute
    private              Visibility visibility = Visibility.VISIBLE;
    /**
     * Parsed form of markers; it stays null until unmarshalComplete runs, and the transient
     * modifier keeps it out of serialization.
     */
    private transient    ImplMarkers  cacheMarkers;
    /**
     * Built lazily around the current Markers and cleared on each re-parse so it never wraps an
     * outdated object.
     */
    private transient    MarkerHelper cacheMarkersHelper;
    /**
     * The three parent links are not serialized, so after unmarshalling they stay null until the
     * package-private setters fill them in.
     */
    private transient SubGroup        parentSubGroup;
    private transient Group           parentGroup;
    private transient ProjectDocument parentDocument;

    @SuppressWarnings("unused")
    Area() {
        // package private empty Dummy constructor
    }

    /**
     * Copies the geometry, id, type, z and visibility. It makes deep copies of cacheMarkers and
     * Data, but shares the group and subgroup references. parentDocument, the raw markers and the
     * helper are not copied and start out null.
     */
    static Area createCopy(Area original) {
        synchronized (original) {
            Area copy = new Area();

            if (original.cacheMarkers != null) {
                copy.cacheMarkers = new ImplMarkers(original.cacheMarkers);
            }

            copy.height = original.height;
            copy.id = original.id;
            copy.left = original.left;
            copy.rotation = original.rotation;
            copy.top = original.top;
            copy.type = original.type;
            copy.width = original.width;
            copy.parentSubGroup = original.parentSubGroup;
            copy.parentGroup = original.parentGroup;
            copy.visibility = original.visibility;
            copy.z = original.z;
            // deep copy of the data, which may be absent
            if (original.data != null) {
                copy.data = Data.createCopy(original.data);
            }

            return copy;
        }
    }

    void setParentSubGroup(SubGroup aParentSubGroup) {
        parentSubGroup = aParentSubGroup;
    }

    void setParentGroup(Group aParentGroup) {
        parentGroup = aParentGroup;
    }

    public SubGroup getParentSubGroup() {
        return parentSubGroup;
    }

    public Group getParentGroup() {
        return parentGroup;
    }

    Data getData() {
        return data;
    }

    public ProjectDocument getParentDocument() {
        return parentDocument;
    }

    synchronized void setParentDocument(ProjectDocument parent) {
        parentDocument = parent;

    }

    public synchronized String getId() {
        return id;
    }

    synchronized void setId(String id) {
        this.id = id;
    }

    public AreaType getType() {
        return AreaType.fromString(type);
    }

    /**
     * Passing the current type keeps the existing data; any other type discards the old data and
     * starts from an empty Data.
     */
    public synchronized void setType(AreaType type) {
        if (getType() != type) {
            if (type == null) {
                throw new IllegalArgumentException("an area must have a type");
            }
            data = new Data();
        }
        this.type = type.name();
    }

    public synchronized int getZ() {
        return z;
    }

    synchronized void setZ(int z) {
        this.z = z;
    }

    /**
     * Locks in the order document, group, subgroup, area. Other paths that lock the same objects
     * must use this order or they risk deadlock. Throws NullPointerException when there is no
     * parent document, group or subgroup.
     */
    public void bringToFront() {
        ProjectDocument doc = getParentDocument();
        Group grp = getParentGroup();
        SubGroup sg = getParentSubGroup();
        synchronized (doc) {
            synchronized (grp) {
                synchronized (sg) {
                    synchronized (this) {
                        // One above the highest z in the parent subgroup: with a largest z of 7,
                        // this area gets 8. The value is applied through the document by id.
                        int z = ProjectDocument.getLargestZ(sg) + 1;
                        doc.setZ(id, z);
                    }
                }
            }
        }
    }

    public synchronized float getLeft() {
        return left;
    }

    public synchronized void setLeft(float left) {
        this.left = left;
    }

    public synchronized float getTop() {
        return top;
    }

    public synchronized void setTop(float top) {
        this.top = top;
    }

    public synchronized float getWidth() {
        return width;
    }

    public synchronized void setWidth(float width) {
        this.width = width;
    }

    public synchronized float getHeight() {
        return height;
    }

    public synchronized void setHeight(float height) {
        this.height = height;
    }

    /**
     * Converts the rectangle's right and bottom edges into width and height; the setters re-enter
     * the monitor this method already holds.
     */
    public synchronized void set(RectF rectF) {
        setLeft(rectF.left);
        setTop(rectF.top);
        setWidth(rectF.width());
        setHeight(rectF.height());
    }

    /**
     * Shifts only the origin; left 10 with dx -3 becomes 7, and the size is unchanged.
     */
    public synchronized void move(float dx, float dy) {
        left = left + dx;
        top = top + dy;
    }

    /**
     * Inverse of set: left 10 and width 5 give right 15.
     */
    public synchronized void get(RectF out) {
        out.left = getLeft();
        out.top = getTop();
        out.right = out.left + getWidth();
        out.bottom = out.top + getHeight();
    }

    public synchronized int getRotation() {
        return rotation;
    }

    public synchronized void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public synchronized boolean hasAbstraction(Class<?> cross) {
        AreaType type = getType();
        if (type == null) {
            return false; // unknown area types support no abstraction
        }

        return type.hasAbstraction(cross, true);
    }

    /**
     * Returns the Data object itself, cast to E without a check; the only guard is hasAbstraction,
     * which asks the area type.
     */
    public synchronized <E> E getAbstraction(Class<E> cross) {
        if (!hasAbstraction(cross)) {
            throw new IllegalArgumentException("abstraction not supported " + cross);
        }

        if (data == null) {
            // InternalError is an Error, so callers that catch Exception do not catch it.
            throw new InternalError("area " + toString() + " has no data");
        } else {
            // (re)-wire the DataSupport to the parent
            data.updateParent(this);
            return (E) data;
        }
    }

    /**
     * Builds "groupId.subGroupId.id", with placeholders for a missing group or subgroup. A
     * throwaway Object stands in as lock where a parent is missing, so the lock order stays the
     * same without a null monitor. A missing document throws a NullPointerException.
     */
    private String toStringHierarchy() {
        String str;
        ProjectDocument doc = getParentDocument();
        synchronized (doc) {
            Group grp = getParentGroup();
            Object grpLock = grp == null ? new Object() : grp;
            synchronized (grpLock) {
                SubGroup sub = getParentSubGroup();
                Object subLock = sub == null ? new Object() : sub;
                synchronized (subLock) {
                    synchronized (this) {
                        str = "" + (grp == null ? "<no group>" : grp.getId().toString()) + "." +
                                (sub == null ? "<no subGroup>" : sub.getId().toString()) + "." +
                                id;
                    }
                }
            }
        }
        return str;

    }

    @Override
    public String toString() {
        RectF r;
        // The rectangle is read under this lock, and the lock is released before toStringHierarchy
        // locks the document first.
        synchronized (this) {
            r = new RectF();
            get(r);
        }
        return toStringHierarchy() + " (" + r + ")";
    }

    /**
     * Subtraction orders ascending, so with z values 3 and 5 the result is -2 and the back-most
     * area sorts first.
     */
    @Override
    public int compareTo(Area another) {
        // ascending z order, higher z values are in front
        return this.z - another.z;
    }

    /**
     * Returns the internal Markers object. This method
     * performs a lazy unmarshalling and is thread safe.
     */
    public synchronized Markers getMarkers() {
        // On the first call the raw markers are parsed; afterwards the same live object is
        // returned, and its edits reach the XML only through beforeMarshal.
        if (cacheMarkers == null) {
            unmarshalComplete();
        }
        return cacheMarkers;
    }

    synchronized ImplMarkers getInternalMarkers() {
        return cacheMarkers;
    }

    synchronized void setInternalMarkers(ImplMarkers markers) {
        cacheMarkers = markers;
    }

    public synchronized MarkerHelper getMarkerHelper() {
            if (cacheMarkersHelper == null) {
                cacheMarkersHelper = new MarkerHelper(getMarkers());
            }
            return cacheMarkersHelper;
    }

    @Override
    public synchronized void unmarshalComplete() {
        cacheMarkersHelper = null;
        cacheMarkers = new ImplMarkers(InnerElementString.getString(markers));
        setVisibility(visibility);
    }

    @Override
    public synchronized void beforeMarshal() {
        // If the markers were never parsed, the raw XML read in is kept as it is.
        if (cacheMarkers != null) {
            markers = new InnerElementString(cacheMarkers.serialize());
        }
    }

    @Override
    public synchronized void hash(HashCalculator calculator) {
        // Writes current markers into the raw field first, so the hash reflects unsaved marker
        // edits; this modifies the area as a side effect.
        beforeMarshal();

        calculator.update(markers);
        calculator.update(height);
        calculator.update(id);
        calculator.update(left);
        calculator.update(rotation);
        calculator.update(top);
        calculator.update(type);
        calculator.update(width);
        calculator.update(z);
        calculator.update(data);
        calculator.update(visibility.ordinal());
    }

    /**
     * Covers only size and data, so areas that differ just in position, rotation, z, id or markers
     * produce the same intrinsic hash.
     */
    public synchronized void hashIntrinsic(HashCalculator calculator) {
        calculator.update(width);
        calculator.update(height);
        calculator.update(data);
    }

    /**
     * Sends this area to the front through its parent document.
     */
    public void sendToFront() throws ProjectDocument.ValidationException {
        ProjectDocument doc = getParentDocument();
        // Takes the document lock before this area's lock, keeping the same order as bringToFront;
        // the other stacking methods below forward without locking here.
        synchronized (doc) {
            synchronized (this) {
                doc.areaSendToFront(getId());
            }
        }
    }

    public void sendToBack() throws ProjectDocument.ValidationException {
        getParentDocument().areaSendToBack(getId());
    }

    public void bringForward() throws ProjectDocument.ValidationException {
        getParentDocument().areaBringForward(getId());
    }

    public void sendBackward() throws ProjectDocument.ValidationException {
        getParentDocument().areaSendBackward(getId());
    }

    public void inFrontOf(Area area) throws ProjectDocument.ValidationException {
        getParentDocument().areaInFrontOf(getId(), area.getId());
    }

    public void areaBehindOf(Area area) throws ProjectDocument.ValidationException {
        getParentDocument().areaBehindOf(getId(), area.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Locks only the other area and reads this area's fields without its own lock. Markers are
        // compared through cacheMarkers, so unparsed markers count as null.
        synchronized (o) {
            Area area = (Area) o;

            if (z != area.z) return false;
            if (Float.compare(area.left, left) != 0) return false;
            if (Float.compare(area.top, top) != 0) return false;
            if (Float.compare(area.width, width) != 0) return false;
            if (Float.compare(area.height, height) != 0) return false;
            if (rotation != area.rotation) return false;
            if (id != null ? !id.equals(area.id) : area.id != null) return false;
            if (type != null ? !type.equals(area.type) : area.type != null) return false;
            if (data != null ? !data.equals(area.data) : area.data != null) return false;
            if (visibility != area.visibility) return false;
            return !(cacheMarkers != null ? !cacheMarkers.equals(area.cacheMarkers) : area.cacheMarkers != null);
        }
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + z;
        // -0.0f passes the != +0.0f test as equal and so contributes 0. equals uses Float.compare,
        // which tells -0.0 from +0.0, so equal areas still share a code.
        result = 31 * result + (left != +0.0f ? Float.floatToIntBits(left) : 0);
        result = 31 * result + (top != +0.0f ? Float.floatToIntBits(top) : 0);
        result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
        result = 31 * result + rotation;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (cacheMarkers != null ? cacheMarkers.hashCode() : 0);
        return 31 * result + visibility.ordinal();
    }

    public boolean isVisible() {
        return visibility == Visibility.VISIBLE;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    /**
     * Not synchronized, unlike most setters; null becomes VISIBLE.
     */
    public void setVisibility(Visibility visibility) {
        this.visibility = visibility == null ? Visibility.VISIBLE : visibility;
    }
}
