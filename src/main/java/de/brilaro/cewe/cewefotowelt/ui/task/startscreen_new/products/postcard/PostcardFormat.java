/*
 * Enumerates the postcard formats shown on the start screen, each binding an article id, a tile
 * image, title, subtitle and info-text string resources, and a template id. Strings are resolved
 * on demand against a Context, and the price and validity are looked up through an ArticleProvider
 * by article id. getValidValues orders all constants with one shared ProductSorter, using a summer
 * and a winter order array, then keeps only the formats whose article the view context's provider
 * resolves. The returned list can be shorter than values(), or empty.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

public enum PostcardFormat {

    /**
     * The trailing string is the template id that the tile later hands to the template provider
     * when it builds a new project.
     */
    CLASSIC(8838, R.drawable.prod_post_karte_klassik_01, R.string.st_tile_title_postcard,
            R.string.st_tile_subtitle_postcard_size, R.string.startscreen_postcard_infoText, "Frei_Klassik"),

    XL(7026, R.drawable.prod_post_karte_xl_01, R.string.st_tile_title_postcard_xl,
            R.string.st_tile_subtitle_postcard_xl_size, R.string.startscreen_postcard_infoText, "Frei_XL");

    private int mArticleId;
    private String mTemplateId;
    private int mImageId;
    private int mTitleRes;
    private int mSubtitleRes;
    private int mInfoTextRes;

    /**
     * The parameter order is article, image, title, subtitle, info text, template id, and the
     * constants above must follow it: all but the last are plain ints, so a swap still compiles.
     */
    PostcardFormat(int articleId, int imageId, int titleRes, int subtitleRes, int infoTextRes, String templateID) {
        mArticleId = articleId;
        mImageId = imageId;
        mTitleRes = titleRes;
        mSubtitleRes = subtitleRes;
        mTemplateId = templateID;
        mInfoTextRes = infoTextRes;

    }

    public int getImageRes() {
        return mImageId;
    }

    public String getTitle(Context context) {
        return context.getResources().getString(mTitleRes);
    }

    public String getSubtitle(Context context) {
        return context.getResources().getString(mSubtitleRes);
    }

    public String getInfoText(Context context) {
        return context.getResources().getString(mInfoTextRes);
    }


    @NotInMain
    public String getPrice(Context context, ArticleProvider articleProvider) {
        return UtilProductInfo
                .getPrice(mArticleId, true, context, articleProvider, true);
    }

    @NotInMain
    public boolean isValid(ViewContext context) {
        // A format is valid only when its article id resolves. Both a null result and
        // EntityNotFoundException give false, so an unknown article hides the format instead of
        // failing the list.
        try {
            return context.getArticleProvider().getArticleById(mArticleId) != null;
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * One sorter is shared by every call of getValidValues.
     */
    private static ProductSorter<PostcardFormat> sProductSorter = new ProductSorter<>();

    @NotInMain
    public static List<PostcardFormat> getValidValues(ViewContext viewContext) {
        List<PostcardFormat> result = new ArrayList<>();
        // Sorting happens before filtering, so the survivors keep the seasonal order. For example,
        // if XL's article is missing, the result holds only CLASSIC.
        for (PostcardFormat productFormat : sProductSorter
                .getSortedProducts(viewContext, R.array.startscreen_postcard_order_summer,
                        R.array.startscreen_postcard_order_winter, PostcardFormat.values())) {
            if (productFormat.isValid(viewContext)) {
                result.add(productFormat);
            }
        }
        return result;
    }

    public int getArticleId() {
        return mArticleId;
    }

    /**
     * The tile's createProjectFromSelection uses this key to fetch the template from the template
     * provider.
     */
    public String getTemplateId() {
        return mTemplateId;
    }
}
