/*
 * A "subgroup" XML element holding a z-order, an id stored as an enum name string and a list of
 * areas. setParent wires every area back to this subgroup, its group and the owning document; a
 * deserialized or copied subgroup needs that call before the back-references are relied on.
 * eachArea and hash lock the parent document first and then this subgroup, so iteration through
 * them coordinates with other code that locks the document. Subgroups sort by groupZOrder, and
 * areas come back either through a read-only iterator, a marker filter or a sorted copy.
 */
package de.brilaro.cewe.wdyppm.v1;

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

import std.Function;

@Root(name = "subgroup")
public class SubGroup implements Comparable<SubGroup>, Iterable<Area>, Hashable {


   @Attribute
   private int groupZOrder;

   @Attribute
   private String id;

   @ElementList(entry = "area")
   private List<Area> areas;

   /**
    * Back-reference to the owning document, set only through setParent; while it is null the
    * locking methods lock this subgroup alone.
    */
   private transient ProjectDocument parent;

   /**
    * With a null area list only the document reference is stored; returns this so the call can be
    * chained after creation.
    */
   SubGroup setParent(ProjectDocument parent, Group group) {
      this.parent = parent;

      if (areas != null) {
         for (Area a : areas) {
            a.setParentSubGroup(this);
            a.setParentGroup(group);
            a.setParentDocument(parent);
         }
      }
      return this;
   }

   SubGroup() {
   }

   /**
    * Areas are duplicated one by one with Area.createCopy, a null list stays null, and the parent
    * reference is not copied, so the copy must go through setParent.
    */
   public static SubGroup createCopy(SubGroup other) {
      SubGroup s = new SubGroup();
      s.groupZOrder = other.groupZOrder;
      s.id = other.id;

      if (other.areas != null) {
         s.areas = new ArrayList<>();
         for (Area a : other.areas) {
            s.areas.add(Area.createCopy(a));
         }
      }
      return s;
   }

   public int getGroupZOrder() {
      return groupZOrder;
   }

   void setGroupZOrder(int groupZOrder) {
      this.groupZOrder = groupZOrder;
   }

   List<Area> getAreas() {
      return areas;
   }

   void setAreas(List<Area> areas) {
      this.areas = areas;
   }

   public SubGroupId getId() {
      // Maps the stored name back through SubGroupId.valueOf; setId below stores name(), so the
      // two round-trip.
      return id == null ? null : SubGroupId.valueOf(id);
   }

   public void setId(SubGroupId id) {
      if (id == null) {
         this.id = null;
      } else {
         this.id = id.name();
      }
   }

   @Override
   public Iterator<Area> iterator() {
      // A null list is replaced by a new empty one, so iterating also initializes the field; the
      // wrapper keeps callers from removing areas.
      if (areas == null) {
         areas = new ArrayList<>();
      }
      return new IteratorReadOnly<>(getAreas().iterator());
   }

   @Override
   public int compareTo(SubGroup other) {
      // Ascending by z-order: 2 against 5 gives -3, so the lower z-order sorts first.
      return groupZOrder - other.groupZOrder;
   }

   public <T extends Enum<?>> List<Area> collectAreasByMarker(Markers.Namespace namespace, T... e) {
      // Converts each enum constant to its name and delegates to the String overload.
      String[] ss = new String[e.length];
      for (int i = 0; i < ss.length; i++) {
         ss[i] = e[i].name();
      }

      return collectAreasByMarker(namespace, ss);
   }


   public List<Area> collectAreasByMarker(final Markers.Namespace namespace, final String... markers) {
      final ArrayList<Area> result = new ArrayList<>();
      eachArea(new Function<Boolean, Area>() {
         @Override
         public Boolean apply(Area area) {
            // An area carrying two of the given markers is added once for each, so the result can
            // hold the same area twice.
            for (String s : markers) {
               if (area.getMarkers().get(namespace).has(s)) {
                  result.add(area);
               }
            }
            // we continue all the time
            return true;
         }
      });

      return result;
   }

   /**
    * Manipulate the index from a synchronized view, so no external synchronize is necessary.
    * Caution: Do not pass the iterator or any object around or into a collection! You must iterate directly
    * the objects, otherwise you risk an inconsistent state!
    */
   public void eachArea(Function<Boolean, Area> flow) {
      // Lock order is document then subgroup, the same as in hash; without a parent both
      // statements lock this, which Java monitors allow because they are reentrant.
      synchronized (parent == null ? this : parent) {
         synchronized (this) {

            if (getAreas() == null) {
               return;
            }

            // Each area gets the current document set before the callback sees it; a false return
            // from the callback ends the loop early.
            for (int i = 0; i < getAreas().size(); i++) {
               Area area = getAreas().get(i);
               area.setParentDocument(parent);
               if (!flow.apply(area)) {
                  return;
               }
            }
         }
      }
   }

   /**
    * Returns a sorted copy of the areas.
    */
   public List<Area> getSortedAreas() {
      // The copy holds the same Area objects, ordered by Area's natural order; a null area list
      // gives an empty list without creating the field.
      ArrayList<Area> result = new ArrayList<>();
      if (areas == null) {
         return result;
      }

      for (Area area : getAreas()) {
         result.add(area);
      }
      Collections.sort(result);
      return result;
   }

   @Override
   public void hash(HashCalculator update) {
      synchronized (parent == null ? this : parent) {
         synchronized (this) {
            // Hashes id, z-order and then every area in list order; the parent reference does not
            // take part.
            update.update(id);
            update.update(groupZOrder);


            if (areas != null) {
               for (Area a : areas) {
                  update.update(a);
               }
            }
         }
      }
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SubGroup subGroup = (SubGroup) o;

      // Equality and hashCode use z-order, the area list and the id string; the parent reference
      // is ignored by both.
      if (groupZOrder != subGroup.groupZOrder) return false;
      if (areas != null ? !areas.equals(subGroup.areas) : subGroup.areas != null) return false;
      return !(id != null ? !id.equals(subGroup.id) : subGroup.id != null);

   }

   @Override
   public int hashCode() {
      int result = groupZOrder;
      result = 31 * result + (areas != null ? areas.hashCode() : 0);
      result = 31 * result + (id != null ? id.hashCode() : 0);
      return result;
   }
}
