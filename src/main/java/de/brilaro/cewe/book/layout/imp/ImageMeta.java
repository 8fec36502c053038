/*
 * Mutable implementation: it is filled through setArea and addAreaOfInterest, then read through
 * the interface. Insertion order is the ranking order, so callers must add the most interesting
 * area first.
 */
package de.brilaro.cewe.book.layout.imp;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable {@link de.brilaro.cewe.book.layout.ImageMeta}: the image area and a list of areas of
 * interest (most interesting first).
 */
public class ImageMeta implements de.brilaro.cewe.book.layout.ImageMeta {
    private Area area;
    /**
     * Index n of getAreaOfInterest(int) is the n-th added area.
     */
    private final List<AreaOfInterest> areasOfInterest = new ArrayList<>();

    public void setArea(Area area) {
        this.area = area;
    }

    public void addAreaOfInterest(AreaOfInterest aoi) {
        areasOfInterest.add(aoi);
    }

    @Override
    public Area getArea() {
        return area;
    }

    @Override
    public int getNumberOfInterestingAreas() {
        return areasOfInterest.size();
    }

    @Override
    public Area getAreaOfInterest() {
        if (areasOfInterest.isEmpty()) {
            return null;
        }
        // Starting from the extreme ints means the first area always replaces them. For example,
        // areas (10,10)-(50,40) and (30,20)-(80,60) give a union at 10,10 of size 70x50.
        int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;
        for (AreaOfInterest a : areasOfInterest) {
            x = Math.min(x, a.x());
            y = Math.min(y, a.y());
            x2 = Math.max(x2, a.x2());
            y2 = Math.max(y2, a.y2());
        }
        return new SimpleArea(x, y, x2 - x, y2 - y);
    }

    @Override
    public AreaOfInterest getAreaOfInterest(int n) {
        // Out-of-range indices, including negative ones, yield null rather than throwing.
        return n >= 0 && n < areasOfInterest.size() ? areasOfInterest.get(n) : null;
    }
}
