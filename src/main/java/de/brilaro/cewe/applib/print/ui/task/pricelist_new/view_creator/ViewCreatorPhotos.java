/*
 * Builds the views for each step of the photo price list and the title for each step. The format
 * step lists the photo product categories that have at least one article, each with its lowest
 * price. Picking a category stores it both in PriceListState and in a PhotosSpecificState attached
 * to that state, and createPaperView reads it back from there. For Photoprint only, the paper step
 * lists single articles, and picking one stores its article number for the details view and title.
 * The cover or size step returns null.
 */
package de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListFootnoteManager;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail.ViewPriceListDetails;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.collections.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewCreatorPhotos implements IViewCreator{
    private UIController mController;
    private ViewCreatorPricelist mGenericCreator;
    private StringProviderPhotos mStringProvider;
    private ArticleProvider mArticleProvider;

    /**
     * The string provider is built once here from the controller's Context, so the controller must
     * already have a Context when this object is created.
     */
    public ViewCreatorPhotos(UIController controller, AbsUIS_PriceList.IStringProviderPriceList delegate, ArticleProvider articleProvider, ViewCreatorPricelist genericCreator){
        mController = controller;
        mArticleProvider = articleProvider;
        mGenericCreator = genericCreator;
        mStringProvider = new StringProviderPhotos(controller.getContext(), delegate, articleProvider);

    }
    /**
     * Photoprint, PrintCreative and InstantPrint take their supported article numbers from the
     * print utilities, which depend on the Context. Any other category asks the article provider
     * for its preferred articles of QualityPremium together with that category. An empty result is
     * what getSupportedProducts uses to hide a category.
     */
    private List<Integer> getArticlesForProduct(ArticleCategory category){
        switch (category){
            case Photoprint:
                return UtilXtciPrintArticles.getSupportedPrintArticles(mController.getContext());
            case PrintCreative:
                return UtilCreativePrintArticles.getSupportedPrintArticles(mController.getContext());
            case InstantPrint:
                return UtilPrintTypes.getSupportedDfmPrintArticles(mController.getContext());
            default:
                return mArticleProvider.getPreferredArticles(ArticleCategory.QualityPremium, category);
        }

    }
    @Override
    public View createCoverOrSizeView(PriceListState state, View.OnClickListener listener){
        //no cover or sizes for photos
        return null;
    }

    /**
     * Keeps the price list category's article categories in their original order and drops any
     * whose article list is empty. For example, if InstantPrint yields no articles, only the
     * remaining categories are listed. The articles are looked up again for each category on every
     * call.
     */
    private List<ArticleCategory> getSupportedProducts(PriceListState state){
       return Collections.filter(Arrays.asList(state.getPriceListCategory().getArticleCategories()), c -> !getArticlesForProduct(c).isEmpty());
    }

    @Override
    public View createFormatOrTypeView(PriceListState state, View.OnClickListener listener){
        // The filtered list is computed once, so row positions in the adapter and the click
        // listener index the same categories.
        final List<ArticleCategory> articles = getSupportedProducts(state);
        // The photo state is created before any click, so the lambda below writes into the
        // instance that createPaperView will later read from the same PriceListState.
        final PhotosSpecificState photoState = getPhotosSpecificState(state);

        ListView lv = new ListView(mController.getContext());
        // The chosen category goes into the shared state for the details view and the title, and
        // into the photo state for the paper step. The listener is then told with a null View and
        // may itself be null.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            ArticleCategory category = articles.get(position);
            state.setArticleCategoryToShowInPriceList(category);
            photoState.setArticleCategory(category);
            if(listener != null)
                listener.onClick(null);

        });
        lv.setAdapter(new BaseAdapter() {
            @Override
            public int getCount(){
                return articles.size();
            }

            @Override
            public String getItem(int position){
                return mStringProvider.getStringForProductCEWE(articles.get(position));
            }

            @Override
            public long getItemId(int position){
                return articles.get(position).hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // convertView is ignored, so every call builds a new entry.
                ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
                entry.setTitle(getItem(position));

                // Only InstantPrint rows pass true as the last price argument; every other
                // category passes false.
                boolean instantPrint = articles.get(position) == ArticleCategory.InstantPrint;
                // The lowest price is recomputed on each getView, and each time the category's
                // article list is looked up again.
                String lowestPrice = UtilProductInfo.getLowestPrice(getArticlesForProduct(articles.get(position)), mArticleProvider, mController.getContext(), false, instantPrint);
                entry.setPrice(lowestPrice);
                return entry;
            }
        });

        return mGenericCreator.createFooterViewForList(lv);
    }

    @Override
    public View createPaperView(PriceListState state, View.OnClickListener listener){
        PhotosSpecificState photoState = getPhotosSpecificState(state);

        // Only Photoprint has a paper step list; for any other stored category this method returns
        // null.
        if(photoState.getArticleCategory().equals(ArticleCategory.Photoprint)){
            final List<Integer> articles = getArticlesForProduct(photoState.getArticleCategory());
            ListView lv = new ListView(mController.getContext());
            lv.setOnItemClickListener((parent, view, position, id) -> {
                int article = articles.get(position);
                // Stores the picked article number, which createPriceListView and getTitleForState
                // read later.
                state.setArticleNrToShowInPriceList(article);
                if(listener != null)
                    listener.onClick(null);
            });
            lv.setAdapter(new BaseAdapter() {
                @Override
                public int getCount(){
                    return articles.size();
                }

                @Override
                public String getItem(int position){
                    return mStringProvider.getStringForArticle(articles.get(position));
                }

                @Override
                public long getItemId(int position){
                    return articles.get(position).hashCode();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent){
                    ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
                    entry.setTitle(getItem(position));

                    // A one-element list makes getLowestPrice give the price of exactly this
                    // article rather than the lowest across the category.
                    List<Integer> singleArticle = new ArrayList<>();
                    singleArticle.add(articles.get(position));
                    String lowestPrice = UtilProductInfo.getLowestPrice(singleArticle, mArticleProvider, mController.getContext(), false);
                    entry.setPrice(lowestPrice);
                    return entry;
                }
            });

            return mGenericCreator.createFooterViewForList(lv);
        }
        return null;
    }

    @Override
    public View createPriceListView(PriceListState state, View.OnClickListener listener){
        // The details view takes the article number and category array from the state as they are
        // now, and a new footnote manager is built each time.
        ViewPriceListDetails priceList = new ViewPriceListDetails(mController,
                                                                  state.getArticleNrToShowInPriceList(),
                                                                  state.getArticleCategoryToShowInPriceList(),
                                                                  true,
                                                                  mStringProvider,
                                                                  new PriceListFootnoteManager(mController));
        priceList.initLazy();
        return priceList;
    }


    @Override
    public String getTitleForState(PriceListState state){
        // PAPER shows the name of the first stored category. PRICELIST shows the article name when
        // an article number is set, and otherwise the first category's name; an article number of
        // -1 means none was picked. Any other step gives null.
        switch (state.getCurrentState()){
            case PAPER:
                return mStringProvider.getStringForProductCEWE(state.getArticleCategoryToShowInPriceList()[0]);
            case PRICELIST:
                if(state.getArticleNrToShowInPriceList() != -1){
                    return mStringProvider.getStringForArticle(state.getArticleNrToShowInPriceList());
                } else {
                    return mStringProvider.getStringForProductCEWE(state.getArticleCategoryToShowInPriceList()[0]);
                }
        }
        return null;
    }


    /**
     * When the attached product state is missing or belongs to another type, it is replaced by a
     * new PhotosSpecificState and any earlier product state is discarded. Repeated calls on the
     * same PriceListState then return the same instance.
     */
    private PhotosSpecificState getPhotosSpecificState(PriceListState state){
        if(!(state.getProductSpecificState() instanceof PhotosSpecificState)){
            state.setProductSpecificState(new PhotosSpecificState());
        }
        return (PhotosSpecificState)state.getProductSpecificState();
    }

    /**
     * Holds the photo category picked in the format step. It stays null until a row there is
     * clicked.
     */
    private class PhotosSpecificState implements PriceListState.IProductSpecificState{
        public ArticleCategory getArticleCategory(){
            return articleCategory;
        }

        public void setArticleCategory(ArticleCategory articleCategory){
            this.articleCategory = articleCategory;
        }

        private ArticleCategory articleCategory;
    }
}
