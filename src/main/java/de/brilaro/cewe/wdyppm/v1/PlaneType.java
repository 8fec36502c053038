/*
 * Lists the plane kinds of a page layout, each tagged with a fixed set of PlaneCategory values. A
 * type can be looked up by its constant name. A collection of types can be narrowed to those
 * carrying every requested category.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum PlaneType {
    LeftPageBleed(PlaneCategory.BLEED, PlaneCategory.LEFT),
    RightPageBleed(PlaneCategory.BLEED, PlaneCategory.RIGHT),
    LeftPageCut(PlaneCategory.CUT, PlaneCategory.LEFT),
    RightPageCut(PlaneCategory.CUT, PlaneCategory.RIGHT),
    LeftPageSafe(PlaneCategory.SAFE, PlaneCategory.LEFT),
    RightPageSafe(PlaneCategory.SAFE, PlaneCategory.RIGHT),
    CoverSpineBleed(PlaneCategory.BLEED, PlaneCategory.PARTIAL),
    CoverSpineCut(PlaneCategory.CUT, PlaneCategory.PARTIAL),
    CoverSpineSafe(PlaneCategory.SAFE, PlaneCategory.PARTIAL),
    SinglePageCut(PlaneCategory.CUT, PlaneCategory.FULL),
    SinglePageBleed(PlaneCategory.BLEED, PlaneCategory.FULL),
    SinglePageSafe(PlaneCategory.SAFE, PlaneCategory.FULL),
    Spawn(PlaneCategory.PARTIAL);

    /**
     * Maps each constant's name to the constant; fromString returns null for a name that is not
     * there, including null.
     */
    private static final Map<String, PlaneType> stringToEnum = new HashMap<String, PlaneType>();
    private final List<PlaneCategory> categories;

    /**
     * The given categories are copied into an unmodifiable list, so they cannot change after
     * construction.
     */
    PlaneType(PlaneCategory ... categorys) {
        ArrayList<PlaneCategory> arrayList = new ArrayList<PlaneCategory>(categorys.length);
        for (PlaneCategory category : categorys) {
            arrayList.add(category);
        }
        this.categories = Collections.unmodifiableList(arrayList);
    }

    static {
        // Runs after the constants and the map exist, since static initializers run in declaration
        // order; the keys come from the default toString, which is the constant name.
        for (PlaneType type : values()) {
            stringToEnum.put(type.toString(), type);
        }
    }

    public static PlaneType fromString(String id) {
        return stringToEnum.get(id);
    }

    public boolean is(PlaneCategory planeCategory) {
        return categories.contains(planeCategory);
    }

    /**
     * filters a collection of planes. Just the planes are returned, which match all plane categories.
     * if planeCategories are null, all are returned
     * if planeCategories are non null and a plane does not have one plane category, it is not included in the
     * result
     */
    public static List<PlaneType> filter(Collection<PlaneType> planeTypes, PlaneCategory ... planeCategories){
        if(planeTypes == null){
            throw new IllegalArgumentException();
        }
        if(planeCategories == null){
            return new ArrayList<PlaneType>(planeTypes);
        }
        ArrayList<PlaneType> result = new ArrayList<PlaneType>();
        for(PlaneType planeType:planeTypes){
            // Counts the requested categories this type carries and keeps the type only when it
            // carries all of them, so an empty category list keeps every type. Example:
            // [LeftPageCut, CoverSpineCut, SinglePageSafe] filtered by CUT and LEFT keeps only
            // LeftPageCut.
            int categoriesCount = 0;
            for(PlaneCategory category: planeCategories){
                if(planeType.categories.contains(category)){
                    categoriesCount++;
                }
            }
            if(categoriesCount == planeCategories.length){
                result.add(planeType);
            }
        }
        return result;
    }
}
