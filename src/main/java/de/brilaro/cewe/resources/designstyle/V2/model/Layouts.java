/*
 * Holds the layout collections and page types read from a layouts element and turns the
 * collections into a layout filter. unmarshal fills both arrays, and isRequired decides whether an
 * absent list is an error or becomes an empty array. getLayoutFilter collects the distinct design
 * element ids through getLayoutCollectionsDesignElementIds and hands them to
 * LayoutProvider.loadLayoutFilters. Both arrays start empty, so the getters return empty arrays
 * rather than null before any unmarshal, unless a setter has stored null.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredElementException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

@Root(name = "Layouts")
public class Layouts  {

    /**
     * The root element: &lt;__layouts &gt;
     */
    @Root(name = "__layouts")
    public static class XML {
        /**
         * Optional fill attribute; read but not evaluated.
         */
        @Attribute
        String fill;
        @ElementList(entry = "layoutCollection")
        List<LayoutCollection> layoutCollections;
        @ElementList(entry = "pageType")
        List<PageType> pageTypes;
    }

    LayoutCollection[] mLayoutCollections = new LayoutCollection[0];
    PageType[] mPageType = new PageType[0];


    /**
     * Keeps the first occurrence of each id in array order, comparing with equals, so collections
     * with ids a, b, a yield [a, b].
     */
    public String[] getLayoutCollectionsDesignElementIds() {
        ArrayList<String> ids = new ArrayList<>(8);
        for (LayoutCollection collection : mLayoutCollections) {
            if (!ids.contains(collection.getDesignElementId())) {
                ids.add(collection.getDesignElementId());
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    public LayoutProvider.LayoutFilterRef getLayoutFilter(LayoutProvider lp){
       return lp.loadLayoutFilters(getLayoutCollectionsDesignElementIds());
    }



    public LayoutCollection[] getLayoutCollections() {
        return mLayoutCollections;
    }

    public void setLayoutCollections(LayoutCollection[] layoutCollections) {
        mLayoutCollections = layoutCollections;
    }

    public PageType[] getPageType() {
        return mPageType;
    }

    public void setPageType(PageType[] pageType) {
        mPageType = pageType;
    }

    /**
     * Collections are checked before page types. When isRequired is true and only the page types
     * are missing, mLayoutCollections has already been replaced before the error is thrown. The
     * MissingRequiredElementException is caught below and leaves as UnmarshallingException.
     */
    public void unmarshal(XMLUnmarshaller unmarshaller, Element thiz, boolean isRequired)
            throws CustomUnmarshalling.UnmarshallingException {
        try {
            XMLUnmarshaller unmashaller = new XMLUnmarshaller();
            XML xml = unmashaller.unmarshal(thiz, XML.class);

            // evaluate layout element
            if (xml.layoutCollections != null && !xml.layoutCollections.isEmpty()) {
                // A null list and an empty list are treated alike, both falling through to the
                // isRequired branches.
                mLayoutCollections =
                        xml.layoutCollections.toArray(new LayoutCollection[xml.layoutCollections.size()]);
            } else if (isRequired) {
                throw new MissingRequiredElementException("no <layoutCollection>");
            } else {
                mLayoutCollections = new LayoutCollection[0];
            }

            if (xml.pageTypes != null && !xml.pageTypes.isEmpty()) {
                mPageType = xml.pageTypes.toArray(new PageType[xml.pageTypes.size()]);
            } else if (isRequired) {
                throw new MissingRequiredElementException("no <pageType>");
            } else {
                mPageType = new PageType[0];
            }
        } catch (Exception e) {
            throw new CustomUnmarshalling.UnmarshallingException(e);
        }
    }

}
