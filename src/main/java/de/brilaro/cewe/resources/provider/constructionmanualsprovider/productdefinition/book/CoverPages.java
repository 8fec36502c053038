/*
 * Describes the cover dimensions for one page count. singlePages is the count the entry belongs
 * to, width and additionalWidth describe the spine, and recommendedContentWidthPT gives the
 * content width.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The cover of a book with a number of single pages: spine width, the additional width of the
 * spine's folds (tenths of a millimeter) and the recommended width of the spine's content (pt).
 */
@Root(name = "pages")
public class CoverPages {
    @Attribute
    private int singlePages;
    @Attribute
    private int width;
    @Attribute
    private float additionalWidth;
    @Attribute
    private int recommendedContentWidthPT;

    /**
     * Leaves every field at zero.
     */
    public CoverPages() {
    }

    /**
     * Sets three fields, while additionalWidth stays 0 until setAdditionalWidth is called. The
     * parameter order differs from the field order, so positional calls need care.
     */
    public CoverPages(int recommendedContentWidthPT, int singlePages, int width) {
        this.recommendedContentWidthPT = recommendedContentWidthPT;
        this.singlePages = singlePages;
        this.width = width;
    }

    public int getSinglePages() {
        return singlePages;
    }

    public int getWidth() {
        return width;
    }

    /**
     * width and additionalWidth are the only mutable fields, which lets a caller adjust the spine
     * after reading.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public float getAdditionalWidth() {
        return additionalWidth;
    }

    public void setAdditionalWidth(float additionalWidth) {
        this.additionalWidth = additionalWidth;
    }

    public int getRecommendedContentWidthPT() {
        return recommendedContentWidthPT;
    }
}
