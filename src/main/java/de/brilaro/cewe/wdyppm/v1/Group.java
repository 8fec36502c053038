/*
 * Models a persisted group made of an id, a list of plane type names and a list of subgroups,
 * which is linked at runtime to its parent document and passes that link on to its subgroups and
 * areas. Most public methods lock the parent document first and then the group. When there is no
 * parent they lock a freshly made Object, which excludes no other thread, so only the group lock
 * applies. The set of plane types is cached, and every change to the plane list rebuilds it. Area
 * listings walk the subgroups, give each area the parent document and, when sorted, put
 * production-background areas in front. hash, equals and hashCode cover id, planes and subgroups.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.collections.IteratorReadOnly;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Predicate;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import std.Function;

@Root(name = "group")
public class Group implements Iterable<SubGroup>, Hashable {
    @Attribute
    private String id;

    /**
     * Plane types are kept as their names; addPlane removes an existing entry for the same type
     * first, so each type appears at most once.
     */
    @ElementList(entry = "planeid")
    private List<InnerElementString> planes;

    @ElementList(entry = "subgroup")
    private List<SubGroup> subgroups;

    /**
     * Not serialized; setParentDocument sets it and passes it on to every current subgroup, and
     * putSubGroup passes it to subgroups added later.
     */
    private transient ProjectDocument parent;
    /**
     * Built lazily and unmodifiable. It starts out null in new and copied groups and is rebuilt on
     * first access and after every plane change made through this class.
     */
    private transient Set<PlaneType> planesCache;

    Group() {
    }

    /**
     * Deep copy of plane entries and subgroups; parent and cache are left unset, so the copy needs
     * setParentDocument before its document lookups work.
     */
    static Group createCopy(Group from) {
        Group copy = new Group();
        copy.id = from.id;
        if (from.planes != null) {
            copy.planes = new ArrayList<>();
            for (InnerElementString i : from.planes) {
                copy.planes.add(new InnerElementString(i.getValue()));
            }
        }
        if (from.subgroups != null) {
            copy.subgroups = new ArrayList<>();
            for (SubGroup subGroup : from.subgroups) {
                copy.subgroups.add(SubGroup.createCopy(subGroup));
            }
        }
        return copy;
    }

    /**
     * Call this again after replacing the subgroup list through setSubGroups, since only the
     * subgroups present at this call receive the link.
     */
    synchronized void setParentDocument(ProjectDocument parentDocument) {
        parent = parentDocument;
        if (subgroups != null) {
            for (SubGroup sgs : subgroups) {
                sgs.setParent(parentDocument, this);
            }
        }
    }

    public synchronized ProjectDocument getParentDocument() {
        return parent;
    }

    public synchronized GroupId getId() {
        return GroupId.fromString(id);
    }

    synchronized void setId(GroupId id) {
        this.id = id.name();
    }

    /**
     * Each stored name goes through PlaneType.fromString, and the set collapses duplicates.
     */
    private synchronized void rebuildCache() {
        HashSet<PlaneType> set = new HashSet<>();
        if (planes != null) {
            for (InnerElementString str : planes) {
                set.add(PlaneType.fromString(str.getValue()));
            }
        }
        planesCache = Collections.unmodifiableSet(set);
    }

    public synchronized Collection<PlaneType> getPlanes() {
        if (planesCache == null) {
            rebuildCache();
        }
        return planesCache;
    }

    public synchronized List<SubGroupId> filterSubgroupIds(Predicate<SubGroupId> predicate) {
        return de.brilaro.core.collections.Collections.filter(getSubGroupIds(), predicate);
    }

    /**
     * Lock order is document, then group, the same as the other area and subgroup methods here;
     * nested calls take the same locks again, which Java allows.
     */
    public List<SubGroup> filterSubgroups(Predicate<SubGroupId> predicate) {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        synchronized (d) {
            synchronized (this) {
                List<SubGroupId> filtered = de.brilaro.core.collections.Collections.filter(getSubGroupIds(), predicate);
                ArrayList<SubGroup> res = new ArrayList<>(filtered.size());
                for (int i = 0; i < filtered.size(); i++) {
                    // Each id comes from the subgroup list read under these locks, so getSubGroup
                    // finds it and does not throw.
                    res.add(getSubGroup(filtered.get(i)));
                }
                return res;
            }
        }
    }

    /**
     * like filterSubgroups but returns the sorted areas of the matching subgroups
     *
     * @param predicate
     */
    public List<Area> filterAreasBySubGroupId(Predicate<SubGroupId> predicate) {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        synchronized (d) {
            synchronized (this) {
                // Subgroups are filtered first, then only their areas are sorted and returned, in
                // the same order as getSortedAreas.
                List<SubGroup> sg = filterSubgroups(predicate);
                return getSortedAreasInternal(sg);
            }
        }
    }

    /**
     * execute the given predicate on the plane types of this group. Since its possible that an empty plane
     * may exist, the returned types are not necessarily backed by a Plane. Its to your
     * responsibility to check for an active Plane instance.
     *
     * @param predicate a predicate call with the type of the plane
     */
    public synchronized List<PlaneType> filterPlaneTypes(Predicate<PlaneType> predicate) {
        return de.brilaro.core.collections.Collections.filter(getPlanes(), predicate);
    }

    /**
     * With no parent document there are no planes to look up, so the list stays empty.
     */
    public List<Plane> filterPlanes(Predicate<PlaneType> predicate) {
        ProjectDocument d = getParentDocument();
        Object lock;
        if (d == null) {
            lock = new Object();
        } else {
            lock = d;
        }
        synchronized (lock) {
            synchronized (this) {
                // The plane set has no defined iteration order, so the result order is not stable
                // between calls.
                List<PlaneType> filteredPlanes = filterPlaneTypes(predicate);
                ArrayList<Plane> res = new ArrayList<>();
                for(PlaneType t : filteredPlanes){
                    if (d != null) {
                        // One document lookup per matching type; per the doc of filterPlaneTypes,
                        // a type need not be backed by a Plane.
                        res.add(d.getPlane(getId(),t));
                    }
                }
                return res;
            }
        }
    }

    /**
     * Takes no lock and reads parent directly; returns null when the group is not attached to a
     * document.
     */
    public Plane getPlane(PlaneType type) {
        if (parent == null) {
            return null;
        }
        return getParentDocument().getPlane(getId(), type);
    }

    public synchronized boolean hasPlane(PlaneType type) {
        if (planes == null) {
            return false;
        }
        // planes is checked before the cache, so a group with no plane list answers false without
        // building a cache.
        if (planesCache == null) {
            rebuildCache();
        }
        return planesCache.contains(type);
    }

    /**
     * Removing the old entry first keeps each type unique; the entry is appended at the end and
     * the method always returns true.
     */
    synchronized boolean addPlane(PlaneType type) {
        if (planes == null) {
            planes = new ArrayList<>();
        } else {
            removePlane(type);
        }
        planes.add(new InnerElementString(type.toString()));
        rebuildCache();
        return true;
    }

    /**
     * Removes only the first entry whose value equals the type's name, then rebuilds the cache;
     * returns false when nothing matched.
     */
    synchronized boolean removePlane(PlaneType type) {
        if (planes == null) {
            return false;
        }
        Iterator<InnerElementString> iter = planes.iterator();
        while (iter.hasNext()) {
            InnerElementString next = iter.next();
            if (type.name().equals(next.getValue())) {
                iter.remove();
                rebuildCache();
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasSubGroup(SubGroupId id) {
        if (subgroups == null) {
            return false;
        }
        for (int i = 0; i < subgroups.size(); i++) {
            // Ids are compared by reference (==), so a match needs the very same SubGroupId
            // instance.
            if (subgroups.get(i).getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers should check hasSubGroup first, since an unknown id throws a RuntimeException.
     */
    public synchronized SubGroup getSubGroup(SubGroupId id) {
        for (int i = 0; i < subgroups.size(); i++) {
            if (subgroups.get(i).getId() == id) {
                return subgroups.get(i);
            }
        }
        throw new RuntimeException("no such subgroup " + id);
    }

    synchronized boolean removeSubGroup(SubGroupId id) {
        if (subgroups == null) {
            return false;
        }
        Iterator<SubGroup> iter = subgroups.iterator();
        while (iter.hasNext()) {
            SubGroup next = iter.next();
            if (next.getId() == id) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Iterator<SubGroup> iterator() {
        // The read-only wrapper makes remove unavailable through the iterator, and a null list
        // yields an empty iterator.
        return new IteratorReadOnly<>(getSubGroups() == null ? Collections.<SubGroup>emptyIterator() : getSubGroups().iterator());
    }

    /**
     * Setting the id first means any existing subgroup with this id is replaced. The new one goes
     * at the end and gets this group's parent document.
     */
    synchronized void putSubGroup(SubGroupId id, SubGroup subGroup) {
        subGroup.setId(id);
        removeSubGroup(id);
        if (subgroups == null) {
            subgroups = new ArrayList<>(2);
        }
        subgroups.add(subGroup);
        subGroup.setParent(parent, this);
    }

    /**
     * Returns the live internal list, not a copy, and it may be null.
     */
    synchronized List<SubGroup> getSubGroups() {
        return subgroups;
    }

    synchronized void setSubGroups(List<SubGroup> subGroups) {
        subgroups = subGroups;
    }

    /**
     * Provides a copy of all subgroups ids. This collection is consistent but not live. Its safe to modify the
     * structure of this object while iterating through the list, however subsequent calls to get or remove
     * may produce a runtime exception.
     */
    public List<SubGroupId> getSubGroupIds() {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        synchronized (d) {
            synchronized (this) {
                if (subgroups == null) {
                    return new ArrayList<>(0);
                }
                // A fresh list is built under the locks, so the caller may change the group while
                // iterating it.
                ArrayList<SubGroupId> ids = new ArrayList<>(subgroups.size());
                for (int i = 0; i < subgroups.size(); i++) {
                    ids.add(subgroups.get(i).getId());
                }
                return ids;
            }
        }
    }

    /**
     * Search through all areas in all subgroups and collects all areas which have one of the given markers
     * assigned. An area matching several markers is added once per matching marker
     * (duplicates are not filtered out).
     *
     * @param namespace the namespace, usually a plugin identifier
     * @param markers   valid enum declared names, name() is used, do not use ordinal values.
     */
    public <T extends Enum<?>> List<Area> collectAreasByMarker(Markers.Namespace namespace, T... markers) {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        synchronized (d) {
            synchronized (this) {
                // Enum markers are converted by name() and then matched as strings by the overload
                // below.
                String[] strings = new String[markers.length];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = markers[i].name();
                }
                return collectAreasByMarker(namespace, strings);
            }
        }
    }

    /**
     * Search through all areas in all subgroups and collects all areas which have one of the given markers
     * assigned. An area matching several markers is added once per matching marker
     * (duplicates are not filtered out).
     *
     * @param namespace the namespace, usually a plugin identifier
     * @param markers   valid strings
     */
    public List<Area> collectAreasByMarker(Markers.Namespace namespace, String... markers) {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        synchronized (d) {
            synchronized (this) {
                final ArrayList<Area> res = new ArrayList<>();
                // The callback always returns true, so every area in every subgroup is visited.
                eachArea((Function<Boolean, Area>) event -> {
                    for (String mark : markers) {
                        if (event.getMarkers().get(namespace).has(mark)) {
                            res.add(event);
                        }
                    }
                    return true;
                });
                return res;
            }
        }
    }

    /**
     * Locks only the document (or a fresh object), not the group. Each area gets the parent
     * document before the callback runs, and iteration stops as soon as the callback returns
     * false.
     */
    public void eachArea(Function<Boolean, Area> callback) {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        synchronized (d) {
            final List<SubGroup> sg = getSubGroups();
            if (sg == null) {
                return;
            }
            for (int i = 0; i < sg.size(); i++) {
                SubGroup g = sg.get(i);
                if (g.getAreas() == null) {
                    continue;
                }
                for (int j = 0; j < g.getAreas().size(); j++) {
                    Area a = g.getAreas().get(j);
                    a.setParentDocument(parent);
                    if (!callback.apply(a)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * returns a list of areas sorted by subgroups and areas, where all areas with type {@link AreaType#ProductionBackground}
     * are placed at the beginning of the list and are not sorted by z-index.
     */
    public List<Area> getSortedAreas() {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        synchronized (d) {
            synchronized (this) {
                return getSortedAreasInternal(getSubGroups());
            }
        }
    }

    private List<Area> getSortedAreasInternal(List<SubGroup> subGroups) {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        synchronized (d) {
            synchronized (this) {
                ArrayList<Area> newList = new ArrayList<Area>();
                if (subGroups == null) {
                    return newList;
                }
                // Sorting a copy leaves the stored subgroup order untouched; the order comes from
                // SubGroup's own comparison.
                ArrayList<SubGroup> sgroups = new ArrayList<SubGroup>(subGroups);
                //sort the newly created list to retain the original structure
                Collections.sort(sgroups);

                ArrayList<Area> backgroundAreas = new ArrayList<Area>();
                ArrayList<Area> groupAreas = new ArrayList<Area>();
                for (SubGroup subGroup : sgroups) {
                    if (subGroup.getAreas() == null) {
                        continue;
                    }
                    // One buffer is reused per subgroup, so non-background areas are sorted within
                    // their own subgroup only.
                    groupAreas.clear();
                    for (Area area : subGroup.getAreas()) {
                        if (area.getType() == AreaType.ProductionBackground) {
                            backgroundAreas.add(area);
                        } else {
                            groupAreas.add(area);
                        }
                    }
                    Collections.sort(groupAreas);
                    newList.addAll(groupAreas);
                }
                // Inserting each at index 0 reverses their collected order. Example: sorted
                // subgroups S1 [A, B1] and S2 [B2, C], where B1 and B2 are backgrounds, give [A,
                // C] after the loop and then [B2, B1, A, C].
                for (Area area : backgroundAreas) {
                    newList.add(0, area);
                }

                // Every returned area, backgrounds included, is linked to this group's parent
                // document.
                for (int i = 0; i < newList.size(); i++) {
                    newList.get(i).setParentDocument(parent);
                }
                return newList;
            }
        }
    }

    /**
     * Search the area globally inside the parent document.
     *
     */
    public boolean hasArea(String areaId) {
        ProjectDocument d = getParentDocument();
        if (d == null) {
            return false;
        }

        synchronized (d) {
            // True only if the document knows the area and its parent group is this very instance;
            // a group without a document reports false.
            return getParentDocument().hasArea(areaId) && getParentDocument().getArea(areaId).getParentGroup() == this;
        }
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        // Only the document lock is taken here, not the group's. Values go in the order id, plane
        // entries, subgroups, so reordering them changes the hash.
        synchronized (d) {
            hashCalculator.update(id);
            if (planes != null) {
                for (InnerElementString p : planes) {
                    hashCalculator.update(p);
                }
            }
            if (subgroups != null) {
                for (SubGroup sg : subgroups) {
                    hashCalculator.update(sg);
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Group group = (Group) o;
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        // Locks only this group's document; the other group's fields are read without its lock.
        synchronized (d) {
            if (id != null ? !id.equals(group.id) : group.id != null) return false;
            if (planes != null ? !planes.equals(group.planes) : group.planes != null) return false;
            return subgroups != null ? subgroups.equals(group.subgroups) : group.subgroups == null;
        }
    }

    @Override
    public int hashCode() {
        Object d = getParentDocument();
        if (d == null) {
            d = new Object();
        }
        synchronized (d) {
            // Uses the same three fields as equals, so equal groups give equal hash codes.
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (planes != null ? planes.hashCode() : 0);
            result = 31 * result + (subgroups != null ? subgroups.hashCode() : 0);
            return result;
        }
    }
}
