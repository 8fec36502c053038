/*
 * A z-ordered group of areas with an optional SubGroupId, stored as the constant's name. Instances
 * sort by groupZOrder and iterate their areas read-only. createCopy deep-copies each area through
 * Area.createCopy. Package-private setters and getAreas let other classes in the package fill and
 * read the group.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.collections.IteratorReadOnly;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@Root(name = "subgroup")
public class SubGroup implements Comparable<SubGroup>, Iterable<Area>, Hashable {

    @ElementList(entry = "area")
    private List<Area> areas;
    @Attribute
    private int groupZOrder;
    @Attribute
    private String id;

    SubGroup() {

    }

    public static SubGroup createCopy(SubGroup subGroup) {
        SubGroup result = new SubGroup();
        result.groupZOrder = subGroup.groupZOrder;
        result.id = subGroup.id;
        if (subGroup.areas != null) {
            result.areas = new ArrayList<Area>();
            for (Area area : subGroup.areas) {
                result.areas.add(Area.createCopy(area));
            }
        }


        return result;

    }

    public int getGroupZOrder() {
        return groupZOrder;
    }

    void setGroupZOrder(int groupZOrder) {
        this.groupZOrder = groupZOrder;
    }

    /**
     * Returns the live list, which may be null; unlike iterator, this does not create it.
     */
    List<Area> getAreas() {
        return areas;
    }

    void setAreas(List<Area> areas) {
        this.areas = areas;
    }

    /**
     * Null when id is null; throws when id is not a SubGroupId constant name.
     */
    public SubGroupId getId() {
        return id == null ? null : SubGroupId.valueOf(id);
    }

    /**
     * Null clears the id, so getId will then return null.
     */
    public void setId(SubGroupId subGroupId) {
        if (subGroupId == null) {
            id = null;
            return;
        }
        // Only the name is stored, so renaming a SubGroupId constant breaks reading ids saved
        // before.
        this.id = subGroupId.name();

    }

    @Override
    public Iterator<Area> iterator() {
        if (areas == null) {
            // Creates the list on first iteration so a group with no areas iterates as empty.
            areas = new ArrayList<Area>();
        }
        return new IteratorReadOnly<Area>(getAreas().iterator());
    }

    @Override
    public int compareTo(SubGroup o) {
        // Ascending by z order: groups with 3 and 1 give 2, so the higher z sorts later.
        return groupZOrder - o.groupZOrder;
    }

    public List<Area> getSortedAreas() {
        // A new list sorted by Area's natural order; the stored list keeps its order, and a null
        // list yields an empty result without being created.
        List<Area> areas = new ArrayList<Area>();
        if (this.areas == null) {
            return areas;
        }
        for (Area a : this) {
            areas.add(a);
        }
        Collections.sort(areas);
        return areas;
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        // Id, z order, then areas in list order; null areas and an empty list contribute the same.
        hashCalculator.update(id);
        hashCalculator.update(groupZOrder);
        if (areas != null) {
            for (Area a : areas) {
                hashCalculator.update(a);
            }
        }
    }
}
