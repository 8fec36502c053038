/*
 * Holds the layouts part of a version 1 design style as read by the reflection XML serializer: a
 * variants element listing variant entries, and a pages element of page sets. Each page set
 * carries a Filters and its pages, and each page carries its own Filters and a layout attribute,
 * so a page can be narrowed further than its set. The getters return the read values as they are.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The layouts of a (version 1) design style: the layout variants it offers and the layouts fixed
 * for page sets.
 */
@Root(name = "layouts")
public class Layouts implements Serializable {
    @Element
    private Variants variants;
    @Element
    private Pages pages;

    public Variants getVariants() {
        return variants;
    }

    public Pages getPages() {
        return pages;
    }

    /**
     * Wrapper for the variants element; its variant child elements are read into
     * InnerElementString entries.
     */
    @Root(name = "variants")
    public static class Variants implements Serializable {
        @ElementList(entry = "variant")
        private List<InnerElementString> variants;

        public List<InnerElementString> getVariants() {
            return variants;
        }
    }

    @Root(name = "pages")
    public static class Pages implements Serializable {
        @ElementList(entry = "pageset")
        private List<PageSet> pageSets;

        public List<PageSet> getPageSets() {
            return pageSets;
        }

        /**
         * Pages with fixed layouts, used where the set's filter holds.
         */
        @Root(name = "pageset")
        public static class PageSet implements Serializable {
            @Element
            private Filters filter;
            @ElementList(entry = "page")
            private List<Page> pages;

            public Filters getFilter() {
                return filter;
            }

            public List<Page> getPages() {
                return pages;
            }

            /**
             * A single page of a set: its layout attribute names the layout used where this page's
             * own filter holds, in addition to the set's filter.
             */
            @Root(name = "page")
            public static class Page implements Serializable {
                @Element
                private Filters filter;
                @Attribute
                private String layout;

                public Filters getFilter() {
                    return filter;
                }

                public String getLayout() {
                    return layout;
                }
            }
        }
    }
}
