/*
 * Describes a plane of a page layout through its type id, an optional group id and an inset
 * rectangle, stored as two XML attributes and a child element. Type and group are kept as strings
 * and converted on each read. Equality, hashCode and the Hashable digest use id, group and inset
 * in that order.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "plane")
public class Plane implements Hashable {
    @Attribute
    private String id;
    @Attribute
    private String groupId;
    @Element
    private Rect inset;

    Plane() {

    }

    /**
     * The inset is copied through Rect.createCopy rather than shared; the id and group strings are
     * copied as they are.
     */
    static Plane createCopy(Plane other) {
        Plane plane = new Plane();
        plane.id = other.id;
        plane.inset = Rect.createCopy(other.inset);
        plane.groupId = other.groupId;
        return plane;
    }

    /**
     * Only the inset is set from the rectangle's edges; id and group stay null until their setters
     * run.
     */
    public Plane(RectF rect) {
        inset = new Rect(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Returns null when the stored string names no PlaneType, because fromString is a map lookup.
     */
    public PlaneType getId() {
        return PlaneType.fromString(id);
    }

    public GroupId getGroupId() {
        return GroupId.fromString(groupId);
    }

    void setId(PlaneType id) {
        this.id = id.toString();
    }

    /**
     * A null group clears the stored string instead of calling toString on null.
     */
    void setGroupId(GroupId groupId) {
        if (groupId == null) {
            this.groupId = null;
        } else {
            this.groupId = groupId.toString();
        }
    }

    public Rect getInset() {
        return inset;
    }

    public void setInset(Rect inset) {
        this.inset = inset;
    }


    /**
     * Width and height come from the inset, so the inset must be set before they are called.
     */
    public float getWidth() {
        return inset.getWidth();
    }

    public float getHeight() {
        return inset.getHeight();
    }

    @Override
    public void hash(HashCalculator calculator) {
        calculator.update(id);
        calculator.update(groupId);
        calculator.update(inset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Plane that = (Plane) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
        return inset != null ? inset.equals(that.inset) : that.inset == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + (inset != null ? inset.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows the raw group and type strings, group first.
        return "Plane(" + groupId + "," + id + ")";

    }
}
