/*
 * Binds the cover element of a photobook and keeps one CoverPages spine entry per supported
 * single-page count. setPageStepAndSpineWidth regenerates that list for an Article's page range.
 * It reuses existing entries and builds missing ones through interpolateEntry, which sizes the
 * spine via computeSpineWidth. PPMManual later indexes the resulting list.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Spine;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "cover")
public class Cover {


    @Element
    private Barcode barcode;


    @Attribute
    private int baseWidth;

    @Attribute
    private int bleedMarginHorizontal;

    @Attribute
    private int bleedMarginVertical;

    @Attribute
    private int cutHeight;

    @Attribute
    private boolean logoOnSpine;



    @Attribute
    private boolean onlyTextOnSpine;

    @Attribute
    private int safetyMarginHorizontal;

    @Attribute
    private int safetyMarginVertical;



    @ElementList(entry = "pages")
    private List<CoverPages> pages;


    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBleedMarginHorizontal() {
        return bleedMarginHorizontal;
    }

    public int getBleedMarginVertical() {
        return bleedMarginVertical;
    }

    public int getCutHeight() {
        return cutHeight;
    }

    public boolean isLogoOnSpine() {
        return logoOnSpine;
    }



    public int getSafetyMarginHorizontal() {
        return safetyMarginHorizontal;
    }

    public int getSafetyMarginVertical() {
        return safetyMarginVertical;
    }


    public Barcode getBarcode() {
        return barcode;
    }



    public List<CoverPages> getPages() {
        return pages;
    }



    /**
     * Counts the full blocks of page packages above the article's minimum, using integer division
     * at both steps. It adds that many block widths to the spine base, then the spine's additional
     * width once per side. Example: min 26, step 2, 2 packages per block and 34 pages give (8/2)/2
     * = 2 blocks; base 100, block width 2 and additional 3 then give 104 + 6 = 110.
     */
    static int computeSpineWidth(Article article, int singlePages) {



        Spine spine = article.getSpine();
        int blocks = 0;
        // A non-positive step or packages-per-block value would divide by zero, so the spine then
        // gets no blocks.
        if (article.getPageStep() > 0 && spine.getPackagesPerBlock() > 0) {
            blocks = ((singlePages - article.getMinPages()) / article.getPageStep()) / spine.getPackagesPerBlock();
        }

        int spineWidth = Math.round(spine.getBaseWidth() + blocks * spine.getBlockWidth());
        spineWidth += spine.getAdditionalWidth() * 2;

        return spineWidth;

    }

    /**
     * The recommended content width is interpolated linearly by where the new spine width falls
     * between the widths of before and after. Example: before has width 100 and value 500, after
     * has width 120 and value 600, and the new width is 110. That gives a = 10, b = 20 and 500 +
     * (int)(100 * 0.5) = 550.
     */
    protected CoverPages interpolateEntry(Article article, int singlePages, CoverPages before, CoverPages after) {
        int newWidth = computeSpineWidth(article, singlePages);

        int newRecommendedWidth = 0;
        if(after == null) {
            newRecommendedWidth = before.getRecommendedContentWidthPT();
        } else {
            int a = newWidth - before.getWidth();
            int b = after.getWidth() - before.getWidth();
            // If the new width equals before's width, or both neighbours share a width, before's
            // value is used, which also avoids dividing by zero.
            if (a != 0 && b != 0) {
                newRecommendedWidth = before.getRecommendedContentWidthPT() + (int) ((after.getRecommendedContentWidthPT() - before.getRecommendedContentWidthPT()) * (a / (float) (after.getWidth() - before.getWidth())));
            } else  {
                newRecommendedWidth = before.getRecommendedContentWidthPT() ;
            }
        }



        CoverPages coverPages = new CoverPages(newRecommendedWidth, singlePages, newWidth);
        coverPages.setAdditionalWidth(article.getSpine().getAdditionalWidth());

        return coverPages;
    }

    /**
     * The article's page range replaces pages with one entry per step. Existing entries are kept,
     * with their width recomputed, and the gaps are interpolated. A step of 0 or less gives only
     * the min entry, and below the first entry that entry's value is copied.
     */
    public void setPageStepAndSpineWidth(Article article) {
        int stepsSinglePages = article.getPageStep();
        int minSinglePages = article.getMinPages();
        int maxSinglePages = article.getMaxPages();

        List<CoverPages> src = pages;
        pages = new ArrayList<>();

        CoverPages before = null;
        // Example: range 24 to 28 in steps of 2, with parsed entries at 20 and 26. This gives an
        // interpolated 24, the reused 26 with its width recomputed, and a 28 that copies 26's
        // value because no entry lies above it.
        for(int x = minSinglePages; x <= maxSinglePages; x+= stepsSinglePages) {

            CoverPages after = null;
            // The scan assumes src is ascending by single-page count and stops at the first entry
            // above x. before is not reset between iterations.
            for(CoverPages coverPages : src) {
                if(coverPages.getSinglePages()>x) {
                    after = coverPages;
                    break;
                } else {
                    before = coverPages;
                }
            }
            if(before == null) {
                pages.add(interpolateEntry(article,x, after, null));
            } else if(before.getSinglePages()==x) {
                before.setWidth(computeSpineWidth(article,x));
                before.setAdditionalWidth(article.getSpine().getAdditionalWidth());
                pages.add(before);
            } else {
                pages.add(interpolateEntry(article,x, before, after));
            }
            if(stepsSinglePages <= 0) {
                break;
            }
        }


    }

    public boolean isOnlyTextOnSpine() {
        return onlyTextOnSpine;
    }

}
