/*
 * Describes a plane by an inset rectangle plus string id and group id attributes serialized to
 * XML. The getters turn these strings into PlaneType and GroupId, and the setters store their
 * string forms. hash covers all three fields.
 */
package de.brilaro.cewe.wdyppm.v20141215;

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
     * The inset is copied through Rect.createCopy, while the id strings are shared.
     */
    static Plane createCopy(Plane other) {
        Plane result = new Plane();
        result.id = other.id;
        result.inset = Rect.createCopy(other.inset);
        result.groupId = other.groupId;
        return result;
    }

    /**
     * Leaves id and groupId null until the package-private setters run.
     */
    public Plane(RectF rectf) {
        this.inset = new Rect(rectf.left, rectf.top, rectf.right, rectf.bottom);
    }

    /**
     * Uses PlaneType's name lookup, so a missing id or one that matches no constant returns null.
     */
    public PlaneType getId() {
        return PlaneType.fromString(id);
    }

    public GroupId getGroupId() {
        return GroupId.fromString(groupId);
    }

    void setId(PlaneType type) {
        this.id = type.toString();
    }

    void setGroupId(GroupId gid) {
        if (gid == null) {
            this.groupId = null;
        } else {
            this.groupId = gid.toString();
        }
    }

    public Rect getInset() {
        return inset;
    }

    public void setInset(Rect inset) {
        this.inset = inset;
    }

    public float getWidth() {
        return inset.getWidth();
    }

    public float getHeight() {
        return inset.getHeight();
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        hashCalculator.update(id);
        hashCalculator.update(groupId);
        hashCalculator.update(inset);
    }
}
