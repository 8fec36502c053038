/*
 * Binds the pages element: the cut size, bleed and safety margins of the inner pages, plus their
 * single-page range and step, all as ints. getBoundsDoublePage reads the size and margins.
 * stepsSinglePages is the only field with a setter. ConstructionManualPhotobook.setPageStep
 * overwrites it with the article's page step, replacing the parsed value.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "pages")
public class Pages {


    @Attribute
    private int bleedMarginHorizontal;

    @Attribute
    private int bleedMarginVertical;

    @Attribute
    private int cutHeight;

    @Attribute
    private int cutWidth;

    /**
     * Only exposed through its getter; Cover.setPageStepAndSpineWidth takes the range from the
     * article's min and max instead.
     */
    @Attribute
    private int maxSinglePages;

    @Attribute
    private int minSinglePages;

    @Attribute
    private int safetyMarginHorizontal;

    @Attribute
    private int safetyMarginVertical;

    @Attribute
    private int stepsSinglePages;



    public int getBleedMarginHorizontal() {
        return bleedMarginHorizontal;
    }

    public int getBleedMarginVertical() {
        return bleedMarginVertical;
    }

    public int getCutHeight() {
        return cutHeight;
    }

    public int getCutWidth() {
        return cutWidth;
    }

    public int getMaxSinglePages() {
        return maxSinglePages;
    }

    public int getMinSinglePages() {
        return minSinglePages;
    }

    public int getSafetyMarginHorizontal() {
        return safetyMarginHorizontal;
    }

    public int getSafetyMarginVertical() {
        return safetyMarginVertical;
    }

    public int getStepsSinglePages() {
        return stepsSinglePages;
    }

    public void setStepsSinglePages(int stepsSinglePages) {
        this.stepsSinglePages = stepsSinglePages;
    }
}
