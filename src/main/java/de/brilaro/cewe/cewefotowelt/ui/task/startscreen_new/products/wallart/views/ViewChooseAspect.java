/*
 * Shows a choice list of quadratic, rectangular and panorama wall-decoration aspects, each with a
 * price. The constructor runs setup first, which reads the articles of the selected material from
 * the ArticleProvider, filters them by paper, keeps the cheapest article per aspect and stores the
 * sorted result in mChoices. The adapter set afterwards reads that array. Picking or clearing an
 * item writes the aspect into the shared WallDecoSelection and then forwards it to the optional
 * mOnChoice callback. At the end of construction an aspect already stored in the selection is
 * selected again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewItemAndList;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.math.Vec2i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Procedure;

/**
 * The initial choice screen for which aspect we want.
 */
public class ViewChooseAspect extends FrameLayout {
    /**
     * Two-pane list: the left side shows a size preview of the selected aspect, the right side the
     * rows with name and price.
     */
    protected ViewItemAndList<AspectChoice> mList;
    /**
     * Stays null until setOnChoice is called; until then a choice only updates the shared
     * selection.
     */
    protected Procedure<ArticleCategory> mOnChoice;
    protected WallDecoSelection mUserChoices;
    /**
     * Filled by setup in ascending order of the cheapest article's first base price; the adapter
     * indexes straight into it.
     */
    protected AspectChoice[] mChoices;

    public AspectChoice[] getChoices() {
        return mChoices;
    }


    public ViewChooseAspect(final Context ctx, final ArticleProvider provider, final WallDecoSelection userChoices) {
        super(ctx);
        mList = new ViewItemAndList<>(ctx);
        addView(mList);
        mUserChoices = userChoices;
        setBackgroundColor(Color.WHITE);
        // setup has to run before the adapter is set and before the reselection loop, because both
        // read mChoices.
        setup(ctx, provider, userChoices);
        mList.setAdapter(new ViewItemAndList.Adapter<AspectChoice>() {
            @Nullable
            @Override
            public View getRightFooter() {

                // The footnote depends on the material held in the shared selection, which is read
                // each time the footer is requested.
                return PriceDisclaimer.createPricedisclaimerFootnoteView(ctx, mUserChoices.getMaterial());
            }

            @Override
            public View getLeftViewForNothing(View convertView) {
                // we do not have an selection, display product size visualization default
                ViewSizeVisualization v = new ViewSizeVisualization(ctx);
                // With nothing selected a generic 0.9 by 0.6 preview is shown, the same
                // proportions as the rectangular case below.
                v.setProductSize(0.9f, 0.6f, ctx.getResources().getString(R.string.pl_product_photoscreen_dialog_format_title));
                v.setBackgroundColor(ctx.getResources().getColor(R.color.size_visualization_bg));
                return v;
            }

            @Override
            public View getLeftViewFor(View convertView, int index) {

                AspectChoice aspect = getItem(index);

                // A recycled view keeps the background set when it was first created here, so only
                // the size is updated.
                ViewSizeVisualization visualization = (ViewSizeVisualization) convertView;
                if (visualization == null) {
                    visualization = new ViewSizeVisualization(ctx);
                    visualization.setBackgroundColor(ctx.getResources().getColor(R.color.size_visualization_bg));
                }

                // Relative preview sizes are 0.6 by 0.6 for quadratic, 0.9 by 0.6 for rectangular
                // and 0.8 by 0.2 for panorama; any other category leaves a recycled view at its
                // earlier size.
                switch (aspect.category) {
                    case PhotoscreenQuadratic:
                        visualization.setProductSize(0.6f, 0.6f, ctx.getResources().getString(aspect.textResource));
                        break;

                    case PhotoscreenRectangular:
                        visualization.setProductSize(0.9f, 0.6f, ctx.getResources().getString(aspect.textResource));
                        break;

                    case PhotoscreenPanorama:
                        visualization.setProductSize(0.8f, 0.2f, ctx.getResources().getString(aspect.textResource));
                        break;
                }

                return visualization;
            }

            @Override
            public View getRightViewFor(final View convertView, final int index) {
                // The first lambda builds the row content only for a new row; the second rebinds
                // label and price for the current index on every call.
                return Common.createListItemWithSeparator(ctx, convertView,  () -> {
                    ViewItemAndPrice rightView = new ViewItemAndPrice(ctx);
                    // Margin plus padding is added on both the left and the right, so the text is
                    // inset equally on each side.
                    rightView.setPadding(UIProperties.GetMargin() + UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetMargin() + UIProperties.GetPadding(), UIProperties.GetPadding()); // symmetric!
                    rightView.setBackgroundResource(R.drawable.list_item_background);
                    return rightView;
                }, (c) -> {
                    AspectChoice aspect = getItem(index);
                    c.setContent(aspect.textResource, aspect.priceText);
                });

            }

            @Override
            public AspectChoice getItem(int index) {
                return mChoices[index];
            }

            @Override
            public int getCount() {
                return mChoices.length;
            }

            @Nullable
            @Override
            public View getRightHeader() {
                return null;
            }


        });
        mList.setOnChoice(new ViewItemAndList.OnChoice<AspectChoice>() {
            @Override
            public void onChoice(AspectChoice choice) {
                if (choice != null) {
                    // A null choice, meaning deselection, clears the aspect, so the shared
                    // selection and the callback both receive null.
                    userChoices.setAspect(choice.category);
                } else {
                    userChoices.setAspect(null);
                }
                if (mOnChoice != null) {
                    if (choice != null) {
                        mOnChoice.apply(choice.category);
                    } else {
                        mOnChoice.apply(null);
                    }
                }
            }
        });

        // The first choice whose category matches is selected; if the stored aspect is no longer
        // offered, nothing is selected.
        if (userChoices.getAspect() != null) {
            for (AspectChoice ch : mChoices) {
                if (ch.category == userChoices.getAspect()) {
                    mList.setSelectedItem(ch);
                    return;
                }

            }
        }
    }

    protected void setup(Context ctx, ArticleProvider provider, WallDecoSelection userChoices) {

        // Holds one article per aspect; the loop below replaces an entry only with a cheaper
        // article.
        Map<ArticleCategory, Article> aspectedProducts = new TreeMap<>();
        // only take the articles which have the selected material

        try {
            List<Integer> ids = provider.getArticles(userChoices.getMaterial());
            // now remove all items which do not have the required papers
            List<Integer> filteredIds = filterArticlesByAvailablePaper(provider, ids, userChoices.getPaper());
            for (int id : filteredIds) {

                ArticleCategory aspectCategory = null;
                // If more than one of an article's categories fixes its size, the last one that
                // does decides the aspect.
                for (ArticleCategory category : provider.getArticleCategories(id)) {
                    ArticleCategory categorized = categorizeSizeCategory(category);
                    if (categorized != null) {
                        aspectCategory = categorized;
                    }
                }

                // An article without a size-determining category maps to no aspect and is skipped.
                if (aspectCategory == null) {
                    continue;
                }
                Article article = provider.getArticleById(id);

                // Only the first base price entry is compared, and a tie keeps the stored article:
                // with 2999 stored, a new 2999 is ignored and a new 1999 replaces it.
                Article cheapest = aspectedProducts.get(aspectCategory);
                // only grab the cheapest product when there is a choice
                if ((cheapest != null) && (cheapest.getBasePrices().getPrices().get(0).getPrice() <= article.getBasePrices().getPrices().get(0).getPrice())) {
                    // keep the already stored cheaper one
                } else {
                    aspectedProducts.put(aspectCategory, article);
                }
            }
        } catch (EntityNotFoundException e) {
            // A missing article aborts construction with an unchecked exception.
            throw new RuntimeException(e);
        }

        // collect only the aspects which are available
        List<AspectChoice> choices = new ArrayList<>(64);


        // Aspects are added in the fixed order rectangular, quadratic, panorama; the sort below is
        // stable, so aspects with equal prices keep this order. The price text is null if
        // getLowestPrice fails.
        if (aspectedProducts.get(ArticleCategory.PhotoscreenRectangular) != null) {
            choices.add(new AspectChoice(ArticleCategory.PhotoscreenRectangular, R.string.pl_product_photoscreens_rect, getLowestPrice(ctx, provider, aspectedProducts.get(ArticleCategory.PhotoscreenRectangular)), aspectedProducts.get(ArticleCategory.PhotoscreenRectangular)));
        }

        if (aspectedProducts.get(ArticleCategory.PhotoscreenQuadratic) != null) {
            choices.add(new AspectChoice(ArticleCategory.PhotoscreenQuadratic, R.string.pl_product_photoscreens_quadratic, getLowestPrice(ctx, provider, aspectedProducts.get(ArticleCategory.PhotoscreenQuadratic)), aspectedProducts.get(ArticleCategory.PhotoscreenQuadratic)));
        }

        if (aspectedProducts.get(ArticleCategory.PhotoscreenPanorama) != null) {
            choices.add(new AspectChoice(ArticleCategory.PhotoscreenPanorama, R.string.pl_product_photoscreens_panorama, getLowestPrice(ctx, provider, aspectedProducts.get(ArticleCategory.PhotoscreenPanorama)), aspectedProducts.get(ArticleCategory.PhotoscreenPanorama)));
        }

        Collections.sort(choices, new Comparator<AspectChoice>() {
            @Override
            public int compare(AspectChoice o1, AspectChoice o2) {
                // Sorts ascending by the first base price of each aspect's cheapest article.
                return new Integer(o1.cheapestArticle.getBasePrices().getPrices().get(0).getPrice()).compareTo(o2.cheapestArticle.getBasePrices().getPrices().get(0).getPrice());
            }
        });

        // Empty when no article matches, in which case the list shows no rows.
        mChoices = choices.toArray(new AspectChoice[choices.size()]);
    }


    public void setOnChoice(Procedure<ArticleCategory> onChoice) {
        mOnChoice = onChoice;
    }


    /**
     * Returns null when nothing is selected.
     */
    public ArticleCategory getSelection() {
        final AspectChoice selectedItem = mList.getSelectedItem();
        if (selectedItem == null) {
            return null;
        } else {
            return selectedItem.category;
        }
    }

    /**
     * Equal sides are quadratic; otherwise width over height at or below one third, or at or above
     * three, is panorama, e.g. 20x60 gives 0.33 and 60x20 gives 3, both counting as panorama.
     * A zero height gives an infinite ratio (panorama) or a NaN ratio (rectangular).
     */
    public static ArticleCategory categorizeDimensions(Vec2i sizeInCM) {
        // quadratic
        // panorama
        // rectangular
        int x = sizeInCM.x;
        int y = sizeInCM.y;

        // Equal sides are checked before dividing, so a 0 by 0 size is quadratic and never reaches
        // the division.
        if (x == y) {
            return ArticleCategory.PhotoscreenQuadratic;
        }

        // Multiplying by 1f makes the division floating point; in integer division 20 / 60 would
        // give 0.
        float ratio = x * 1f / y;
        // Both bounds are inclusive, so exactly 3 to 1 or 1 to 3 counts as panorama.
        if (ratio <= (1 / 3f) || ratio >= 3f) {
            return ArticleCategory.PhotoscreenPanorama;
        } else {
            return ArticleCategory.PhotoscreenRectangular;
        }
    }

    /**
     * Returns null for categories that do not fix a size, which callers use to skip them.
     */
    public static ArticleCategory categorizeSizeCategory(ArticleCategory category) {
        if (!ArticleCategory.categoryDeterminesSize(category)) {
            return null;
        }
        return categorizeDimensions(ArticleCategory.getProductSizeInCM(category));
    }


    public static String getLowestPrice(Context ctx, ArticleProvider provider, Article article) {

        try {
            // The price comes from the provider by article id, not from the price list held in the
            // Article.
            Money price = provider.getArticleBasePrice(article.getId());

            return Formatter.formatMoneyOf(ctx, price, Asterisks.LEVEL_ONE);
        } catch (EntityNotFoundException | NullPointerException e) {
            LoggerFactory
                    .getLogger(ViewChooseAspect.class)
                    .warn("failed to retrieve price for {}", article.getId());
        }
        return null;

    }

    /**
     * Scans every category of every article of the theme and keeps the lowest base price among the
     * articles whose category maps to the given aspect; unlike setup, no paper filter is applied.
     */
    public static String getLowestPriceForCategory(Context ctx, ArticleProvider provider, ArticleCategory theme, ArticleCategory aspect) {

        try {
            Money lowestPrice = null;

            for (Integer id : provider.getArticles(theme)) {
                for (ArticleCategory iaspect : provider.getArticleCategories(id)) {

                    if (aspect == categorizeSizeCategory(iaspect)) {

                        Money price = provider.getArticleBasePrice(id);
                        if (price != null) {
                            if (lowestPrice == null) {
                                lowestPrice = price;
                            } else if (price.getValue() < lowestPrice.getValue()) {
                                lowestPrice = price;
                            }
                        }

                    }
                }
            }

            // Null is returned when no article matched the aspect or none of them had a price.
            if (lowestPrice != null) {
                return Formatter.formatMoneyOf(ctx, lowestPrice, Asterisks.LEVEL_ONE);
            }
        } catch (EntityNotFoundException | NullPointerException e) {
            LoggerFactory
                    .getLogger(ViewChooseAspect.class)
                    .warn("failed to retrieve price for {}", aspect);
        }
        return null;

    }

    /**
     * A helper class for the choices of the aspect configurations.
     */
    public static class AspectChoice {
        /**
         * The aspect this row stands for; it is handed to the selection and the callback on
         * choice.
         */
        ArticleCategory category;
        /**
         * String resource id of the row label.
         */
        int textResource;
        /**
         * Formatted lowest price shown in the row; may be null.
         */
        CharSequence priceText;
        /**
         * Used only for sorting the choices by price.
         */
        Article cheapestArticle;

        public AspectChoice(ArticleCategory cat, int res, CharSequence price, Article cheapestArticle) {
            category = cat;
            textResource = res;
            priceText = price;
            this.cheapestArticle = cheapestArticle;
        }
    }

    public static List<Integer> filterArticlesByAvailablePaper(ArticleProvider provider, List<Integer> ids, ArticlePaper paper) {
        // A null paper means no filtering, and the given list itself is returned.
        if (paper == null) {
            return ids;
        }
        // Keeps the input order and drops ids whose paper differs.
        List<Integer> res = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            try {
                if (paper.equals(provider.getPaper(id))) {
                    res.add(id);
                }
            } catch (EntityNotFoundException e) {
                // An unknown id aborts the filtering with an unchecked exception instead of being
                // skipped.
                throw new RuntimeException(e);
            }
        }
        return res;
    }
}
