/*
 * Card format choices offered on the start screen. Each Config constant ties an article id to its
 * image, blank image, title, subtitle, info-text and postage-text resources. A CardFormat wraps
 * one Config together with the view context, which it uses to resolve strings, the info text and
 * the price. getValidValues orders all configs with the seasonal sorter, using the summer and
 * winter order arrays, and keeps only those whose article the provider has. getByConfig looks up
 * one format in that list.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

/**
 * Contains amongst others the card format choices that must be represented to the user.
 * To resolve the map for styles and formats different model classes are used
 */
public class CardFormat
{
    private final ViewContext mViewContext;
    /**
     * The only field equals compares, so the Config alone determines which format an instance
     * represents.
     */
    private final Config mConfig;

    private String mPrice;

    /**
     * A single sorter shared by every call to getValidValues.
     */
    private static ProductSorter<Config> sProductSorter = new ProductSorter<>();

    /**
     * Constructor arguments are, in order: article id, image, blank image, title, subtitle, info
     * text and postage text. The two stationary configs share one info text, and the four folded
     * configs share another.
     */
    public enum Config
    {
        CLASSIC_STATIONARY(7235, R.drawable.prod_gk_karte_klassik_01, R.drawable.prod_gk_karte_klassik_blank_01, R.string.st_tile_title_card_pc_classic, R.string.st_tile_subtitle_card_ec_classic, R.string.st_tile_title_card_pc_infotext, R.string.empty),
        QUADRATIC_STATIONARY(7496, R.drawable.prod_gk_karte_quad_01, R.drawable.prod_gk_karte_quad_blank_01, R.string.st_tile_title_card_pc_square, R.string.st_tile_subtitle_card_ec_square, R.string.st_tile_title_card_pc_infotext, R.string.st_tile_title_card_ec_infotext_porto_addon),
        CLASSIC(9101, R.drawable.prod_gk_klappkarte_klassik_01, R.drawable.prod_gk_klappkarte_klassik_blank_01, R.string.st_tile_title_card_ec_classic, R.string.st_tile_subtitle_card_ec_classic, R.string.st_tile_title_card_ec_infotext, R.string.empty),
        XL_SHORT(9393, R.drawable.prod_gk_klappkarte_xl_fk_01, R.drawable.prod_gk_klappkarte_xl_fk_blank_01, R.string.st_tile_title_card_ec_xl_short_fold, R.string.st_tile_subtitle_card_ec_xl_short_fold, R.string.st_tile_title_card_ec_infotext, R.string.empty),
        XL_LONG(9394, R.drawable.prod_gk_klappkarte_xl_fl_01, R.drawable.prod_gk_klappkarte_xl_fl_blank_01, R.string.st_tile_title_card_ec_xl_long_fold, R.string.st_tile_subtitle_card_ec_xl_long_fold, R.string.st_tile_title_card_ec_infotext, R.string.empty),
        QUADRATIC(8584, R.drawable.prod_gk_klappkarte_14x14_01, R.drawable.prod_gk_klappkarte_14x14_blank_01, R.string.st_tile_title_card_ec_square, R.string.st_tile_subtitle_card_ec_square, R.string.st_tile_title_card_ec_infotext, R.string.st_tile_title_card_ec_infotext_porto_addon);

        int mArticleId;
        int mImageId;
        int mBlankImageId;
        int mTitleRes;
        int mSubtitleRes;
        int mInfoTextRes;
        int mPortoTextRes;

        Config(int articleId, int imageId, int blankimageid, int titleRes, int subtitleRes, int infoTextRes, int portoTextRes)
        {
            mArticleId = articleId;
            mImageId = imageId;
            mBlankImageId = blankimageid;
            mTitleRes = titleRes;
            mSubtitleRes = subtitleRes;
            mInfoTextRes = infoTextRes;
            mPortoTextRes = portoTextRes;
        }
    }

    CardFormat(ViewContext viewContext, Config config)
    {
        mViewContext = viewContext;
        mConfig = config;
    }

    public Config getConfig()
    {
        return mConfig;
    }

    public int getArticleId()
    {
        return mConfig.mArticleId;
    }

    public int getImageRes()
    {
        return mConfig.mImageId;
    }

    public int getBlankImageRes()
    {
        return mConfig.mBlankImageId;
    }

    public String getTitle()
    {
        return mViewContext.getContext().getString(mConfig.mTitleRes);
    }

    public String getSubtitle()
    {
        return mViewContext.getContext().getString(mConfig.mSubtitleRes);
    }

    public String getInfoText()
    {
        // The postage text is appended only when the client locale's three-letter ISO country
        // code, lowercased, equals "deu". For example, QUADRATIC then yields its info text
        // followed by the postage add-on; in any other country the info text stands alone.
        String out = mViewContext.getContext().getString(mConfig.mInfoTextRes);
        UIController ui = (UIController) UIController.getInstance(mViewContext.getContext());
        // The locale is read through the XTCI service on every call and is not cached.
        String totalCountry =  ui.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction().getXTCIClientData().getLocale().getISO3Country().toLowerCase();
        if(totalCountry.equals("deu"))
        {
            out += mViewContext.getContext().getString(mConfig.mPortoTextRes);
        }

        return out;
    }

    @NotInMain
    public String getPrice()
    {
        // Computed once and cached; a null result is fetched again on the next call.
        if(mPrice == null)
        {
            mPrice = UtilProductInfo.getPrice(mConfig.mArticleId, true, mViewContext.getContext(), mViewContext.getArticleProvider(), true);
        }
        return mPrice;
    }

    @NotInMain
    public boolean isValid()
    {
        // A format counts as valid only if the current article provider has its article id.
        return mViewContext.getArticleProvider().hasArticle(mConfig.mArticleId);
    }

    @NotInMain
    public static List<CardFormat> getValidValues(ViewContext viewContext)
    {
        List<CardFormat> out = new ArrayList<>();

        // The sorter picks the summer or winter order. Filtering below keeps that order, so if
        // 9393 is missing from the provider, XL_SHORT is dropped and the other formats keep their
        // sorted positions.
        List<Config> configs = sProductSorter.getSortedProducts(viewContext, R.array.startscreen_card_order_summer,
                R.array.startscreen_card_order_winter,
                Config.values());

        for(Config config : configs)
        {
            CardFormat cf = new CardFormat(viewContext, config);
            if(cf.isValid())
            {
                out.add(cf);
            }
        }

        return out;
    }

    @Override public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }

        CardFormat that = (CardFormat) o;

        // Two instances with the same Config are equal even if they hold different view contexts.
        return Objects.equals(mConfig, that.mConfig);
    }

    public static CardFormat getByConfig(ViewContext viewContext, Config wantedConfig)
    {
        // Rebuilds and re-validates the full list on every call and returns a new instance. The
        // result is null when the wanted config is not valid for the current provider.
        List<CardFormat> formats = getValidValues(viewContext);
        for(CardFormat format : formats)
        {
            if(format.getConfig() == wantedConfig)
            {
                return format;
            }
        }
        return null;
    }
}
