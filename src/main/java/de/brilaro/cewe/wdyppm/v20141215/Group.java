/*
 * Holds one group of a project document as stored in XML: an id string, a list of plane type
 * strings and a list of subgroups. A transient link to the parent document is needed to turn plane
 * types and area ids into real objects. A lazily built, unmodifiable set of plane types mirrors
 * the plane strings, and addPlane and removePlane rebuild it. putSubGroup keeps at most one
 * subgroup per id. getSortedAreas orders the areas of all subgroups for drawing and hands each
 * area the parent document.
 */
package de.brilaro.cewe.wdyppm.v20141215;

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

@Root(name = "group")
public class Group implements Iterable<SubGroup>, Hashable {
	@Attribute
	private String id;

	@ElementList(entry = "planeid")
	private List<InnerElementString> planes;

	@ElementList(entry = "subgroup")
	private List<SubGroup> subgroups;

	/**
	 * Not serialized; it stays null until setParentDocument is called, for example on a copy made
	 * by createCopy.
	 */
	private transient ProjectDocument parent;

	/**
	 * Derived from planes; null means it has not been built yet.
	 */
	private transient Set<PlaneType> planesCache;

	Group() {
	}

	/**
	 * Builds a deep copy, with new plane strings and a SubGroup.createCopy of each subgroup. The
	 * parent and the plane cache are not carried over, so the copy starts detached.
	 */
	static Group createCopy(Group group) {
		Group clone = new Group();
		clone.id = group.id;
		if (group.planes != null) {
			clone.planes = new ArrayList<InnerElementString>();
			for (InnerElementString s : group.planes) {
				clone.planes.add(new InnerElementString(s.getValue()));
			}
		}
		if (group.subgroups != null) {
			clone.subgroups = new ArrayList<SubGroup>();
			for (SubGroup sg : group.subgroups) {
				clone.subgroups.add(SubGroup.createCopy(sg));
			}
		}
		return clone;
	}

	void setParentDocument(ProjectDocument document) {
		parent = document;
	}

	public ProjectDocument getParentDocument() {
		return parent;
	}

	/**
	 * Gives null when the stored string matches no GroupId constant.
	 */
	public de.brilaro.cewe.wdyppm.v20141215.GroupId getId() {
		return GroupId.fromString(id);
	}
	void setId(GroupId id){
		this.id = id.name();
	}

	/**
	 * A plane list that was never created gives an empty cache.
	 */
	private void rebuildCache() {
		// A HashSet drops duplicate plane strings, so two entries for one type count once.
		Set<PlaneType> set = new HashSet<PlaneType>();

		if (planes != null) {
			for (InnerElementString s : planes) {
				PlaneType p = PlaneType.fromString(s.getValue());
				set.add(p);
			}
		}

		planesCache = Collections.unmodifiableSet(set);
	}

	/**
	 * get an unmodifiable collection of Planes present in this group
	 */
	public Collection<PlaneType> getPlanes() {
		if (planesCache == null) {
			rebuildCache();
		}

		return planesCache;
	}

	public List<SubGroupId> filterSubgroupIds(Predicate<SubGroupId> predicate) {
		return de.brilaro.core.collections.Collections.filter(getSubGroupIds(), predicate);
	}

	/**
	 * The result keeps the order of the subgroup list; each id that passes the filter is looked up
	 * again through getSubGroup.
	 */
	public List<SubGroup> filterSubgroups(Predicate<SubGroupId> predicate) {
		List<SubGroupId> ids = de.brilaro.core.collections.Collections.filter(getSubGroupIds(), predicate);
		ArrayList<SubGroup> fooIdsList = new ArrayList<SubGroup>(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			fooIdsList.add(getSubGroup(ids.get(i)));
		}
		return fooIdsList;
	}

	public List<Area> filterAreasBySubGroupId(Predicate<SubGroupId> predicate) {
		return getSortedAreasInternal(filterSubgroups(predicate));
	}

	public List<PlaneType> filterPlaneTypes(Predicate<PlaneType> predicate) {
		return de.brilaro.core.collections.Collections.filter(getPlanes(), predicate);
	}

	/**
	 * The types come from a hash set, so the order of the returned planes is not defined.
	 */
	public List<Plane> filterPlanes(Predicate<PlaneType> predicate) {
		List<PlaneType> types = filterPlaneTypes(predicate);
		ArrayList<Plane> res = new ArrayList<Plane>();
		for (PlaneType t : types) {
			// A detached copy has no parent document and so no planes to look up.
			if (getParentDocument() != null) {
				res.add(getParentDocument().getPlane(getId(), t));
			}
		}
		return res;
	}

	/**
	 * Returns the plane of the given type for this group, as provided by the parent document.
	 */
	public Plane getPlane(PlaneType p) {
		// Needs a parent document; on a detached group the call fails with a NullPointerException.
		return getParentDocument().getPlane(getId(), p);
	}

	public boolean hasPlane(PlaneType p) {
		// A group with no plane list answers false without building the cache.
		if (planes == null) {
			return false;
		}

		if (planesCache == null) {
			rebuildCache();
		}
		return planesCache.contains(p);
	}

	/**
	 * Any existing entry for the type is removed before the new one is appended, so each type is
	 * listed at most once. The method returns true in every case.
	 */
	boolean addPlane(PlaneType p) {
		if (planes == null) {
			planes = new ArrayList<InnerElementString>();
		} else {
			// remove any duplicate
			removePlane(p);
		}

		planes.add(new InnerElementString(p.toString()));

		rebuildCache();
		return true;
	}

	/**
	 * Removes only the first matching string. An unbuilt cache is left unbuilt, and getPlanes
	 * builds it later.
	 */
	boolean removePlane(PlaneType p) {
		if (planes == null) {
			return false;
		}

		Iterator<InnerElementString> it = planes.iterator();
		while (it.hasNext()) {
			InnerElementString s = it.next();
			if (p.name().equals(s.getValue())) {
				it.remove();
				if (planesCache != null) {
					rebuildCache();
				}
				return true;
			}
		}

		return false;
	}

	public boolean hasSubGroup(SubGroupId id) {
		if (subgroups == null) {
			return false;
		}

		for (int i = 0; i < subgroups.size(); i++) {
			// Ids are compared by reference.
			if (subgroups.get(i).getId() == id) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Throws when no subgroup has the id, so callers check hasSubGroup first.
	 */
	public SubGroup getSubGroup(SubGroupId id) {
		for (int i = 0; i < subgroups.size(); i++) {
			if (subgroups.get(i).getId() == id) {
				return subgroups.get(i);
			}
		}

		throw new RuntimeException("no such subgroup " + id);
	}

	boolean removeSubGroup(SubGroupId id) {
		if (subgroups == null) {
			return false;
		}

		Iterator<SubGroup> it = subgroups.iterator();
		while (it.hasNext()) {
			SubGroup s = it.next();
			if (s.getId() == id) {
				it.remove();
				return true;
			}
		}

		return false;
	}

	@Override
	public Iterator<SubGroup> iterator() {
		// A group with no subgroups (getSubGroups gives null) iterates over nothing.
		return new IteratorReadOnly<SubGroup>(getSubGroups() == null ? Collections.<SubGroup>emptyIterator() : getSubGroups().iterator());
	}

	

	/**
	 * Stamps the id on the subgroup before replacing any subgroup with the same id. A replaced
	 * entry therefore moves to the end of the list.
	 */
	void putSubGroup(SubGroupId id, SubGroup subgroup) {
		subgroup.setId(id);
		removeSubGroup(id); // remove any duplicate

		if (subgroups == null) {
			subgroups = new ArrayList<SubGroup>(2);
		}

		subgroups.add(subgroup);
	}

	/**
	 * Returns the internal list itself, which may be null, so changes to it change this group.
	 */
	List<SubGroup> getSubGroups() {
		return subgroups;
	}

	void setSubGroups(List<SubGroup> subgroups) {
		this.subgroups = subgroups;
	}

	/**
	 * returns a copy of the internal list of subgroup ids.
	 */
	public List<SubGroupId> getSubGroupIds() {
		// Gives an empty list instead of null, so callers can iterate without a null check.
		if (subgroups == null) {
			return new ArrayList<SubGroupId>(0);
		}
		ArrayList<SubGroupId> l = new ArrayList<SubGroupId>(subgroups.size());
		for (int i = 0; i < subgroups.size(); i++) {
			l.add(subgroups.get(i).getId());
		}
		return l;
	}

	/**
	 * extract all areas out of this group (i.e. from sub groups) which are sorted in drawing order. This is done by
	 * the following rules:
	 * <ul>
	 * <li>sub groups are iterated in their natural sort order</li>
	 * <li>all production background areas are put in front of the result</li>
	 * <li>all other areas follow, sorted within each sub group.</li>
	 * </ul>
	 */
	public List<Area> getSortedAreas() {
		return getSortedAreasInternal(getSubGroups());
	}

	/**
	 * For example, with subgroups S1 < S2 that hold background areas B1 and B2 plus other areas a
	 * and b, the result is [B2, B1, sorted S1 areas, sorted S2 areas].
	 */
	private List<Area> getSortedAreasInternal(List<SubGroup> subgroups) {
		ArrayList<Area> areas = new ArrayList<Area>();

		if (subgroups == null) {
			return areas;
		}

		// Sorting a copy leaves the caller's list and the stored order untouched.
		ArrayList<SubGroup> sorted = new ArrayList<SubGroup>(subgroups);
		Collections.sort(sorted);

		ArrayList<Area> tSort = new ArrayList<Area>();
		ArrayList<Area> bgAreas = new ArrayList<Area>();
		for (SubGroup sg : sorted) {
			if (sg.getAreas() == null) {
				continue;
			}
			// Cleared for each subgroup, so the other areas are sorted only within their own
			// subgroup.
			tSort.clear();
			for (Area a : sg.getAreas()) {
				if (a.getType() == AreaType.ProductionBackground) {
					bgAreas.add(a);
				} else {
					tSort.add(a);
				}
			}
			Collections.sort(tSort);
			areas.addAll(tSort);
		}

		// Each background area is inserted at index 0, which puts them in reverse of the order in
		// which they were collected.
		for (Area bg : bgAreas) {
			areas.add(0, bg);
		}
		// Runs after ordering, so every area returned carries this group's parent document, null
		// if it has none.
		for (int i = 0; i < areas.size(); i++) {
			areas.get(i).setParentDocument(this.parent);
		}
		return areas;
	}

	public boolean hasArea(String id) {
		// True only if the parent document knows the id and that area's parent group is this very
		// instance. A copy with equal contents does not count.
		return (getParentDocument().hasArea(id) && getParentDocument().getArea(id).getParentGroup() == this);
	}

	@Override
	public void hash(HashCalculator calculator) {
		calculator.update(id);
		if (planes != null) {
			for (InnerElementString s : planes) {
				calculator.update(s);
			}
		}
		if (subgroups != null) {
			for (SubGroup s : subgroups) {
				calculator.update(s);
			}
		}
	}
}
