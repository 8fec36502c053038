/*
 * Reads a calendar definition root into the version and page-count attributes plus a list of plane
 * children, each entry named plane.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar;

import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * The construction manual of a calendar: version, number of pages and the planes of a page.
 */
@Root(name = "definition")
public class ConstructionManualCalendar {
    @Attribute
    private int version;
    @Attribute
    private int pages;
    @ElementList(entry = "plane")
    private List<Plane> planes;

    public int getVersion() {
        return version;
    }

    public int getPages() {
        return pages;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by a caller alter this manual's
     * planes.
     */
    public List<Plane> getPlanes() {
        return planes;
    }
}
