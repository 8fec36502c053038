/*
 * Reads a <pages> element into its page list and splits that list into three groups by position:
 * undefined, next undefined, and a specific position. unmarshal requires at least one page and
 * fills all four arrays together. Before that, every array is empty rather than null. Each group
 * keeps the relative order the pages had in the XML.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredElementException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

@Root(name = "Pages")
public class Pages implements CustomUnmarshalling {

    /**
     * The root element: &lt;__pages&gt;
     */
    @Root(name = "__pages")
    public static class XML {
        @ElementList(entry = "page")
        List<Page> pages;
    }

    /**
     * All pages in the order they were defined.
     */
    Page[] mPages = new Page[0];

    /**
     * Pages whose position is the next undefined page.
     */
    Page[] mFirstPages = new Page[0];

    /**
     * Pages whose position is undefined.
     */
    Page[] mUndefinedPages = new Page[0];

    /**
     * All other pages, defined for a specific position.
     */
    Page[] mParticularPages = new Page[0];

    public Page[] getPages() {
        return mPages;
    }

    public void setPages(Page[] pages) {
        mPages = pages;
    }

    public Page[] getFirstPages() {
        return mFirstPages;
    }

    public void setFirstPages(Page[] firstPages) {
        mFirstPages = firstPages;
    }

    public Page[] getUndefinedPages() {
        return mUndefinedPages;
    }

    public void setUndefinedPages(Page[] undefinedPages) {
        mUndefinedPages = undefinedPages;
    }

    public Page[] getParticularPages() {
        return mParticularPages;
    }

    public void setParticularPages(Page[] particularPages) {
        mParticularPages = particularPages;
    }

    @Override
    public void unmarshal(Element thiz) throws CustomUnmarshalling.UnmarshallingException {
        try {
            XMLUnmarshaller unmasher = new XMLUnmarshaller();
            XML xml = unmasher.unmarshal(thiz, XML.class);

            // evaluate page elements
            if (xml.pages == null || xml.pages.isEmpty()) {
                throw new MissingRequiredElementException("no <page> found");
            } else {
                ArrayList<Page> firstPages = new ArrayList<>();
                ArrayList<Page> undefinedPages = new ArrayList<>();
                ArrayList<Page> particularPages = new ArrayList<>();

                // The undefined check comes first, so a position answering true to both
                // isUndefinedPage and isNextUndefinedPage goes to the undefined group, and
                // everything else is particular. getPosition is dereferenced directly, so each
                // Page must come back from the unmarshaller with a position set.
                for (Page p : xml.pages) {
                    if (p.getPosition().isUndefinedPage()) {
                        undefinedPages.add(p);
                    } else if (p.getPosition().isNextUndefinedPage()) {
                        firstPages.add(p);
                    } else {
                        particularPages.add(p);
                    }
                }
                // Arrays are assigned only after the loop finishes, so an exception during
                // classification leaves all four fields as they were. For example, pages P1 at a
                // specific position, P2 undefined and P3 next-undefined give mPages [P1, P2, P3],
                // mUndefinedPages [P2], mFirstPages [P3] and mParticularPages [P1].
                mPages = xml.pages.toArray(new Page[xml.pages.size()]);
                mFirstPages = firstPages.toArray(new Page[firstPages.size()]);
                mUndefinedPages = undefinedPages.toArray(new Page[undefinedPages.size()]);
                mParticularPages = particularPages.toArray(new Page[particularPages.size()]);
            }
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
    }
}
