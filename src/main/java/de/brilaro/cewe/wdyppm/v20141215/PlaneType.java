/*
 * Lists the known planes, each tagged with a kind (bleed, cut or safe) and a page position. Planes
 * are looked up by constant name, tested for one category with is, or picked from a collection
 * with filter, which keeps those carrying every requested category.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import static de.brilaro.cewe.wdyppm.v20141215.PlaneCategory.BLEED;
import static de.brilaro.cewe.wdyppm.v20141215.PlaneCategory.CUT;
import static de.brilaro.cewe.wdyppm.v20141215.PlaneCategory.FULL;
import static de.brilaro.cewe.wdyppm.v20141215.PlaneCategory.LEFT;
import static de.brilaro.cewe.wdyppm.v20141215.PlaneCategory.PARTIAL;
import static de.brilaro.cewe.wdyppm.v20141215.PlaneCategory.RIGHT;
import static de.brilaro.cewe.wdyppm.v20141215.PlaneCategory.SAFE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum PlaneType {

    LeftPageBleed(BLEED, LEFT),
    RightPageBleed(BLEED, RIGHT),

    LeftPageCut(CUT, LEFT),
    RightPageCut(CUT, RIGHT),

    LeftPageSafe(SAFE, LEFT),
    RightPageSafe(SAFE, RIGHT),

    CoverSpineBleed(BLEED, PARTIAL),
    CoverSpineCut(CUT, PARTIAL),
    CoverSpineSafe(SAFE, PARTIAL),

    SinglePageCut(CUT, FULL),
    SinglePageBleed(BLEED, FULL),
    SinglePageSafe(SAFE, FULL);

    /**
     * The static block fills this with each constant's name, since toString is not overridden;
     * lookups are case-sensitive.
     */
    private static final Map<String, PlaneType> stringToEnum = new HashMap<String, PlaneType>();

    static {
        for (PlaneType type : values()) {
            stringToEnum.put(type.toString(), type);
        }
    }

    /**
     * Returns null for null or unknown names instead of throwing the way valueOf does.
     */
    public static PlaneType fromString(String symbol) {
        return stringToEnum.get(symbol);
    }

    private final List<PlaneCategory> categories;

    private PlaneType(PlaneCategory... categories) {
        // The varargs are copied into an unmodifiable list, so a constant's categories cannot
        // change after construction.
        List<PlaneCategory> l = new ArrayList<PlaneCategory>(categories.length);
        for (PlaneCategory category : categories) {
            l.add(category);
        }
        this.categories = Collections.unmodifiableList(l);
    }

    public boolean is(PlaneCategory category) {
        return categories.contains(category);
    }

    /**
     * Returns the subset of planes which have every one of the given categories
     * (the intersection: category && category).
     * If no category array is given, all planes are returned.
     * @param plane the planes to filter
     * @param categories the categories each returned plane must have
     * @return the matching planes
     */
    public static List<PlaneType> filter( Collection<PlaneType> plane, PlaneCategory... categories){
        if (plane == null) {
            throw new IllegalArgumentException();
        }
        // Null occurs only when a null array is passed explicitly; calling with no categories
        // gives an empty array, where a match count of 0 equals the length 0, so every plane is
        // kept as well.
        if (categories == null) {
            return new ArrayList<PlaneType>(plane);
        }
        
        ArrayList<PlaneType> result = new ArrayList<PlaneType>();
        for (PlaneType p : plane) {
            int matchCount = 0;
            for (PlaneCategory category : categories) {
                if(p.categories.contains(category)){
                    matchCount++;
                }
            }
            // Each requested category counts once per occurrence, so filter(values(), CUT, LEFT)
            // keeps only LeftPageCut, and a plane missing any requested category is dropped.
            if(matchCount == categories.length){
                result.add(p);
            }
        }
       return result;     
    }
}
