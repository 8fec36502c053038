/*
 * Builds a size picker for wall decorations from the material, paper and aspect held in a
 * WallDecoSelection, offering one entry per size category backed by its cheapest matching article.
 * setup fills the sorted mChoices array first, and the list adapter then reads that array to draw
 * a size preview on the left and a text-and-price row on the right. Picking a row writes the
 * category and article id back into the selection before forwarding the category to the listener
 * given to setOnChoice; clearing the pick writes nulls instead. At construction, a size already
 * stored in the selection is preselected if it is still offered, and otherwise reset to null.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewItemAndList;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.math.Vec2i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import std.Procedure;

public class ViewChooseSize extends FrameLayout {

    /**
     * Optional listener that may stay null; it is called only after the selection has been
     * updated, so it always sees the new state.
     */
    protected Procedure<ArticleCategory> mOnChoice;
    protected ViewItemAndList<SizeChoice> mList;
    /**
     * Filled by setup in ascending SizeChoice order; the adapter indexes straight into it, so
     * positions in the list equal indices here.
     */
    protected SizeChoice[] mChoices;

    public SizeChoice[] getChoices() {
        return mChoices;
    }

    public ViewChooseSize(Context context, ArticleProvider articleProvider, WallDecoSelection wallDeco) {
        super(context);
        mList = new ViewItemAndList<>(context);
        addView(mList);
        setBackgroundColor(0xFFFFFFFF);

        // Must run before the adapter and the preselection loop below, because both read mChoices;
        // a lookup failure inside setup surfaces here as a RuntimeException.
        setup(context, articleProvider, wallDeco);

        mList.setAdapter(new ViewItemAndList.Adapter<SizeChoice>() {

            @Override
            public View getLeftViewForNothing(View oldView) {
                // Placeholder preview when nothing is picked, drawn with fixed 0.9 by 0.3
                // proportions and the dialog title as its label.
                ViewSizeVisualization res = new ViewSizeVisualization(context);
                res.setProductSize(0.9f, 0.3f, context.getResources().getString(R.string.pl_product_photoscreen_dialog_size_title));
                res.setBackgroundColor(getContext().getResources().getColor(R.color.size_visualization_bg));
                return res;
            }

            @Override
            public View getLeftViewFor(View oldView, final int position) {
                final SizeChoice sc = mChoices[position];

                // Recycles the previous preview by casting it, so oldView must be null or a view
                // this method returned earlier.
                ViewSizeVisualization res = (ViewSizeVisualization) oldView;
                if (res==null){
                    res = new ViewSizeVisualization(context);
                    res.setBackgroundColor(getContext().getResources().getColor(R.color.size_visualization_bg));
                }
                // The label is the last whitespace-separated token that starts with a digit; for a
                // text such as "Format 30x40 cm" it is "30x40", and it stays null when no token
                // starts with a digit.
                final String[] tokens = sc.text.split("\\p{Space}");
                String sizeLabel = null;
                for (String token : tokens) {
                    if (Character.isDigit(token.charAt(0))) {
                        sizeLabel = token;
                    }
                }
                // The article width and height are each divided by 1000 before being handed to the
                // preview.
                res.setProductSize(sc.sampleArticle.getSize().getWidth() / 1000f, sc.sampleArticle.getSize().getHeight() / 1000f, sizeLabel);

                return res;
            }

            @Override
            public View getRightViewFor(View oldView, final int position) {
                final Context tmpContext = context;
                // The first lambda builds a fresh padded ViewItemAndPrice row; the second fills a
                // row with the choice's text and price.
                return Common.createListItemWithSeparator(tmpContext, oldView, () -> {
                    final ViewItemAndPrice itemAndPrice = new ViewItemAndPrice(tmpContext);
                    itemAndPrice.setPadding(UIProperties.GetMargin() + UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetMargin() + UIProperties.GetPadding(), UIProperties.GetPadding());
                    itemAndPrice.setBackgroundResource(R.drawable.list_item_background);
                    return itemAndPrice;
                }, obj -> {
                    // Reads mChoices by the captured position when the row is filled, not when the
                    // lambda is created.
                    final SizeChoice myChoice = mChoices[position];
                    obj.setContent(myChoice.text, myChoice.priceText);
                });
            }

            @Override
            public SizeChoice getItem(int index) {
                return mChoices[index];
            }

            @Override
            public int getCount() {
                return mChoices.length;
            }

            @Override
            @Nullable
            public View getRightHeader() {
                return null;
            }

            @Override
            @Nullable
            public View getRightFooter() {
                // The footer is the price disclaimer for the current material; no header is shown.
                return PriceDisclaimer.createPricedisclaimerFootnoteView(context, wallDeco.getMaterial());
            }
        });

        mList.setOnChoice(new ViewItemAndList.OnChoice<SizeChoice>() {
            @Override
            public void onChoice(@Nullable SizeChoice userData) {
                // A null choice means the pick was cleared, so size, article id and the listener
                // all receive null.
                if (userData != null) {
                    wallDeco.setSize(userData.category);
                    wallDeco.setArticleId(userData.sampleArticle.getId());
                    if (mOnChoice != null) {
                        mOnChoice.apply(userData.category);
                    }
                } else {
                    wallDeco.setSize(null);
                    wallDeco.setArticleId(null);
                    if (mOnChoice != null) {
                        mOnChoice.apply(null);
                    }
                }
            }
        });

        // Preselects the first choice whose category equals the stored size; when the stored size
        // is null no equals call matches, and the reset below just stores null again.
        boolean found = false;
        for (SizeChoice c : mChoices) {
            if (c.category.equals(wallDeco.getSize())) {
                mList.setSelectedItem(c);
                found = true;
                break;
            }
        }

        if (!found) {
            wallDeco.setSize(null);
        }
    }

    /**
     * Collects articles for the material that pass the paper filter, keeps per size category the
     * one with the lowest first base price, and turns each survivor into a SizeChoice with its
     * localized dimension text and price text.
     */
    protected void setup(Context ctx, ArticleProvider articleProvider, WallDecoSelection wallDeco) {
        try {
            // The initial capacity of 64 is only a sizing hint; the list grows beyond it if
            // needed.
            ArrayList<SizeChoice> sc = new ArrayList<>(64);
            // here we have all available size categories => combine them with prices
            Map<ArticleCategory, Article> availableProducts = new TreeMap();
            // First: filter articles by availability of Paper
            for (int articleId : ViewChooseAspect.filterArticlesByAvailablePaper(
                    articleProvider,
                    articleProvider.getArticles(wallDeco.getMaterial()),
                    wallDeco.getPaper())) {
                // Each article's categories are scanned in provider order.
                List<ArticleCategory> cats = articleProvider.getArticleCategories(articleId);

                List<ArticleCategory> sizeCategories = new ArrayList();
                // filter size categories
                for (ArticleCategory cat : cats) {
                    // Takes at most one category per article because of the break: with no aspect
                    // chosen, the first category categorizeSizeCategory maps to anything; with an
                    // aspect, the first one it maps to that aspect.
                    if (wallDeco.getAspect() == null && ViewChooseAspect.categorizeSizeCategory(cat) != null) {
                        sizeCategories.add(cat);
                        break;
                    } else if (wallDeco.getAspect() != null && wallDeco.getAspect().equals(ViewChooseAspect.categorizeSizeCategory(cat))) {
                        sizeCategories.add(cat);
                        break;
                    }
                }

                // Keeps the cheaper article per size category by comparing first base prices; on a
                // tie the later article wins because of the less-or-equal check, so prices 2999
                // then 2999 leave the second one.
                for (ArticleCategory sizeCat : sizeCategories) {
                    Article alternative = availableProducts.get(sizeCat);
                    // This lookup can throw EntityNotFoundException, which aborts the whole setup
                    // via the handler below.
                    Article articleById = articleProvider.getArticleById(articleId);
                    if (alternative == null) {
                        availableProducts.put(sizeCat, articleById);
                    } else {
                        // if this is the cheapest, replace latter
                        if (articleById.getBasePrices().getPrices().get(0).getPrice()
                                <= alternative.getBasePrices().getPrices().get(0).getPrice()) {
                            availableProducts.put(sizeCat, articleById);
                        }

                    }

                }
            }
            // The TreeMap iterates in the categories' natural order, but that order does not
            // matter because the list is re-sorted below.
            for (Map.Entry<ArticleCategory, Article> entry : availableProducts.entrySet()) {
                sc.add(new SizeChoice(entry.getKey(),
                        getStringForPhotoscreenDimension(ctx, articleProvider, entry.getValue().getId()),
                        UtilProductInfo.getPrice(entry.getValue().getId(), false, ctx, articleProvider, true),
                        entry.getValue()));
            }

            // Sorts by SizeChoice.compareTo, so the cheapest size comes first in the list.
            Collections.sort(sc);
            mChoices = sc.toArray(new SizeChoice[sc.size()]);
        } catch (EntityNotFoundException e) {
            // Rethrows the checked lookup failure unchecked, so it propagates out of the
            // constructor.
            throw new RuntimeException(e);
        }
    }

    public void setOnChoice(Procedure<ArticleCategory> onChoice) {
        mOnChoice = onChoice;
    }

    /**
     * Returns null when the list has no selected item.
     */
    public ArticleCategory getSelection() {
        SizeChoice item = mList.getSelectedItem();
        if (item==null){
            return null;
        }
        return item.category;
    }

    /**
     * One row of the picker, pairing a size category with its representative article and display
     * strings.
     */
    public static class SizeChoice implements Comparable<SizeChoice> {
        public ArticleCategory category;
        public String text;
        public CharSequence priceText;
        public Article sampleArticle;
        public int money;

        public SizeChoice(ArticleCategory category, String text, CharSequence priceText, Article sampleArticle) {
            this.category = category;
            this.text = text;
            this.priceText = priceText;
            this.sampleArticle = sampleArticle;
            // The price is cached once from the first base price, so the article needs at least
            // one price entry.
            this.money = sampleArticle.getBasePrices().getPrices().get(0).getPrice();
        }

        @Override
        public int compareTo(SizeChoice another) {
            Integer thisMoney = new Integer(this.money);
            Integer anotherMoney = new Integer(another.money);

            int res = thisMoney.compareTo(anotherMoney);
            if (res != 0) {
                return res;
            }

            Float thisHeight = this.sampleArticle.getSize().getHeight();
            Float anotherHeight = another.sampleArticle.getSize().getHeight();

            res = thisHeight.compareTo(anotherHeight);
            if (res != 0) {
                return res;
            }

            Float thisWidth = this.sampleArticle.getSize().getWidth();
            Float anotherWidth = another.sampleArticle.getSize().getWidth();

            res = thisWidth.compareTo(anotherWidth);
            return res;
        }
    }

    /**
     * Maps an article's first size category to a localized dimension string, falling back to the
     * literal "No size".
     */
    private static String getStringForPhotoscreenDimension(Context ctx, ArticleProvider articleProvider, int artId) {
        try {
            ArticleCategory size = null;

            // Only the first category that ArticleCategory.isSizeCategory accepts is used.
            for (ArticleCategory ac : articleProvider.getArticleCategories(artId)) {
                if (ArticleCategory.isSizeCategory(ac)) {
                    size = ac;
                    break;
                }
            }

            if (size == null) {
                // This exception is not an EntityNotFoundException, so the catch below does not
                // take it and it propagates to the caller.
                throw new RuntimeException("no size category for " + artId);
            }

            // map the product size to its localized dimension label
            Vec2i vec = ArticleCategory.getProductSizeInCM(size);
            // Worked example: a 30 by 40 cm size gives h = 400 and w = 300 / 100 = 3, so w == 3
            // and h / 100 == 4 selects the 30x40 label; a 30 by 45 cm size gives h / 100 == 4.5
            // and matches the later 30x45 branch.
            float h = vec.y * 10;
            float w = (vec.x * 10) / (float) 100;
            if (w == 2 && h / 100 == 2) {
                return ctx.getString(R.string.pl_product_photoscreens_20x20_dimensions);
            } else if (w == 2 && h / 100 == 3) {
                return ctx.getString(R.string.pl_product_photoscreens_20x30_dimensions);
            } else if (w == 2 && h / 100 == 4) {
                return ctx.getString(R.string.pl_product_photoscreens_20x40_dimensions);
            } else if (w == 2 && h / 100 == 6) {
                return ctx.getString(R.string.pl_product_photoscreens_20x60_dimensions);
            } else if (w == 2 && h / 100 == 8) {
                return ctx.getString(R.string.pl_product_photoscreens_20x80_dimensions);
            } else if (w == 2 && h / 100 == 10) {
                return ctx.getString(R.string.pl_product_premium_poster_20x100_dimensions);
            } else if (w == 3 && h / 100 == 3) {
                return ctx.getString(R.string.pl_product_photoscreens_30x30_dimensions);
            } else if (w == 3 && h / 100 == 4) {
                return ctx.getString(R.string.pl_product_photoscreens_30x40_dimensions);
            } else if (w == 3 && h / 100 == 6) {
                return ctx.getString(R.string.pl_product_photoscreens_30x60_dimensions);
            } else if (w == 3 && h / 100 == 9) {
                return ctx.getString(R.string.pl_product_photoscreens_30x90_dimensions);
            } else if (w == 4 && h / 100 == 4) {
                return ctx.getString(R.string.pl_product_photoscreens_40x40_dimensions);
            } else if (w == 4 && h / 100 == 5) {
                return ctx.getString(R.string.pl_product_photoscreens_40x50_dimensions);
            } else if (w == 4 && h / 100 == 6) {
                return ctx.getString(R.string.pl_product_photoscreens_40x60_dimensions);
            } else if (w == 4 && h / 100 == 8) {
                return ctx.getString(R.string.pl_product_photoscreens_40x80_dimensions);
            } else if (w == 5 && h / 100 == 5) {
                return ctx.getString(R.string.pl_product_photoscreens_50x50_dimensions);
            } else if (w == 5 && h / 100 == 6) {
                return ctx.getString(R.string.pl_product_photoscreens_50x60_dimensions);
            } else if (w == 5 && h / 100 == 7) {
                return ctx.getString(R.string.pl_product_photoscreens_50x70_dimensions);
            } else if (w == 6 && h / 100 == 6) {
                return ctx.getString(R.string.pl_product_photoscreens_60x60_dimensions);
            } else if (w == 6 && h / 100 == 8) {
                return ctx.getString(R.string.pl_product_photoscreens_60x80_dimensions);
            } else if (w == 6 && h / 100 == 9) {
                return ctx.getString(R.string.pl_product_photoscreens_60x90_dimensions);
            } else if (w == 3 && h / 100 == 4.5f) {
                return ctx.getString(R.string.pl_product_premium_poster_30x45_dimensions);
            } else if (w == 5 && h / 100 == 7.5f) {
                return ctx.getString(R.string.pl_product_premium_poster_50x75_dimensions);
            } else {
                // Any width and height pair not listed above falls through to this unlocalized
                // text.
                return "No size";
            }
        } catch (EntityNotFoundException e) {
            // A failed category lookup is only logged at info level and also yields "No size",
            // unlike the missing-category case above.
            Log.i(ViewChooseSize.class.getSimpleName(), "No size found for artId:" + artId);
            return "No size";
        }
    }

}
