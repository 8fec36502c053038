/*
 * Reaches the assistant's images-per-page defaults through the nested design, assistent and
 * imagesPerPage elements, each a read-only holder.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Design hints of a book: the defaults of the assistant.
 */
@Root(name = "design")
public class Design {
    @Element
    private Assistent assistent;

    /**
     * Callers chain getAssistent().getImagesPerPage() to reach the counts. Each step returns the
     * stored child as it is, with no null check.
     */
    public Assistent getAssistent() {
        return assistent;
    }

    /**
     * Defaults of the book assistant: how many images it puts on a page.
     */
    @Root(name = "assistent")
    public static class Assistent {
        @Element
        private ImagesPerPage imagesPerPage;

        public ImagesPerPage getImagesPerPage() {
            return imagesPerPage;
        }
    }

    /**
     * Images per page: the default and the most.
     */
    @Root(name = "imagesPerPage")
    public static class ImagesPerPage {
        /**
         * The attribute names are given explicitly because default is a Java keyword and cannot be
         * a field name.
         */
        @Attribute(name = "default")
        private int defaultImages;
        @Attribute(name = "max")
        private int maxImages;

        public int getDefaultImages() {
            return defaultImages;
        }

        public int getMaxImages() {
            return maxImages;
        }
    }
}
