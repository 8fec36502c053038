/*
 * Builds the photobook part of the stepwise price list as a book-type list, then a paper list,
 * then a cover list, each handed to the shared generic creator. Choices are stored in a
 * PhotobookSpecificState inside the PriceListState, and later steps read earlier ones: the paper
 * step needs the book type, and the cover step needs both type and paper. The type step narrows
 * the price list by category. The paper and cover steps instead resolve a concrete article number,
 * from the paper map or the cover resource provider, and set it on the price list state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewCoverResourceProviderPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewPaperResourceProviderPhotobook;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only collaborators; all selection state is kept in the PriceListState passed to each
 * method.
 */
public class ViewCreatorPhotobook implements IViewCreator
{
   private UIController mController;
   private ViewCreatorPricelist mGenericCreator;
   private ArticleProvider mArticleProvider;
   private StringProviderBook mStringProvider;


   public ViewCreatorPhotobook(UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider,
                               ArticleProvider articleProvider, ViewCreatorPricelist viewCreatorPricelist)
   {
      mController = controller;
      mArticleProvider = articleProvider;
      mGenericCreator = viewCreatorPricelist;
      mStringProvider = new StringProviderBook(stringProvider);
   }

   @Override
   public View createFormatOrTypeView(PriceListState priceListState, View.OnClickListener onClickListener)
   {
      // Only book types whose category the provider reports are listed, in enum order; the same
      // list backs both the adapter and the click handler, so positions match.
      final List<BookType> bookTypes = new ArrayList<>();

      for (BookType bookType : BookType.values())
      {
         if (mArticleProvider.hasCategory(bookType.getArticleCategory()))
         {
            bookTypes.add(bookType);
         }
      }

      ListView bookFormatList = new ListView(mController.getContext());

      bookFormatList.setOnItemClickListener((parent, view, position, id) -> {
         BookType bookType = bookTypes.get(position);

         // A tap records the type and narrows the price list to its category before notifying the
         // caller with a null view; a null listener is skipped.
         getPhotobookSpecificState(priceListState).setBookType(bookType);
         priceListState.setArticleCategoryToShowInPriceList(bookType.getArticleCategory());

         if (onClickListener != null)
         {
            onClickListener.onClick(null);
         }
      });

      bookFormatList.setAdapter(new BaseAdapter()
      {
         @Override
         public int getCount()
         {
            return bookTypes.size();
         }

         @Override
         public String getItem(int position)
         {
            return mStringProvider.getStringForBookType(bookTypes.get(position));
         }

         @Override
         public long getItemId(int position)
         {
            return bookTypes.get(position).hashCode();
         }

         @Override
         public View getView(int position, View view, ViewGroup parent)
         {
            ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
            entry.setTitle(getItem(position));
            // Type rows are priced from the enum's fixed article id rather than from its category.
            entry.setPrice(mStringProvider.getPriceString(bookTypes.get(position).getArticleId(), true));

            return entry;
         }
      });

      return mGenericCreator.createFooterViewForList(bookFormatList);
   }

   /**
    * Despite its name, this step lists papers for the chosen book type; a type must already be
    * stored, or getBookType() returns null and the call on it throws.
    */
   @Override
   public View createPaperView(PriceListState priceListState, View.OnClickListener onClickListener)
   {
      PhotobookSpecificState specificState = getPhotobookSpecificState(priceListState);

      ViewPaperResourceProviderPhotobook mPaperResourceProvider = new ViewPaperResourceProviderPhotobook();

      // The assistant carries the book type's category plus the general photobook category and
      // serves as the query for both the paper map and the item list.
      InfoAssistent assistent = new InfoAssistent(specificState.getBookType().getArticleCategory(),
                                                  ArticleCategory.Photobook);

      Map<ArticlePaper, Integer> papers;

      try
      {
         // The map pairs each available paper with an integer that the click handler later sets as
         // the article number to show.
         papers = mPaperResourceProvider.getMapPapers(mArticleProvider, assistent);
      }
      catch (EntityNotFoundException e)
      {
         Log.e(ViewPaper.class.getSimpleName(), "Could not find papers!", e);
         // A lookup failure is logged and replaced by an empty map, so the view is still built;
         // with an empty map a tap stores the paper but sets no article number.
         papers = new HashMap<>();
      }

      List<AbsUISAssistent.AssistentItem> items = ViewPaper.getPapers(papers, mController,
                                                                      mArticleProvider,
                                                                      assistent,
                                                                      mPaperResourceProvider);

      ListView paperList = new ListView(mController.getContext());

      // The copy is needed because papers is reassigned in the catch block, so it is not
      // effectively final and the lambda cannot capture it directly.
      final Map<ArticlePaper, Integer> finalPapers = papers;
      paperList.setOnItemClickListener((parent, view, position, id) -> {
         AbsUISAssistent.AssistentItem item = items.get(position);

         specificState.setPaper(ArticlePaper.fromWdyId(item.getId()));

         // Scans for the paper whose WdyId equals the tapped item's id; without a match the
         // article number keeps its earlier value, and with several matches the last one in the
         // map's iteration order wins.
         for (Map.Entry<ArticlePaper, Integer> entry : finalPapers.entrySet())
            if (entry.getKey().getWdyId().equals(item.getId()))
            {
               priceListState.setArticleNrToShowInPriceList(entry.getValue());
            }

         if (onClickListener != null)
         {
            onClickListener.onClick(null);
         }
      });

      paperList.setAdapter(new BaseAdapter()
      {
         @Override
         public int getCount()
         {
            return items.size();
         }

         @Override
         public String getItem(int position)
         {
            // The row title is the string resource the paper provider gives for the paper parsed
            // back from the item id.
            return mController.getContext().getString(mPaperResourceProvider.getStringForPaper(ArticlePaper.fromWdyId(items.get(
               position).getId())));
         }

         @Override
         public long getItemId(int position)
         {
            return items.get(position).getId().hashCode();
         }

         @Override
         public View getView(int position, View view, ViewGroup parent)
         {
            ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
            entry.setTitle(getItem(position));
            // Prices come from the assistant items themselves, formatted with the first asterisk
            // level, not from the string provider.
            entry.setPrice(Formatter.formatMoneyOf(mController.getContext(),
                                                   items.get(position).getMoney(),
                                                   Asterisks.LEVEL_ONE));

            return entry;
         }
      });

      return mGenericCreator.createFooterViewForList(paperList);
   }

   @Override
   public View createCoverOrSizeView(PriceListState priceListState, View.OnClickListener onClickListener)
   {
      PhotobookSpecificState photobookSpecificState = getPhotobookSpecificState(priceListState);

      // Covers depend on both the stored type and the stored paper, so both earlier steps must
      // have been completed.
      InfoAssistent assistent = new InfoAssistent(photobookSpecificState.getBookType().getArticleCategory(),
                                                  ArticleCategory.Photobook);
      assistent.setPaper(photobookSpecificState.getPaper());

      ViewCoverResourceProviderPhotobook coverResourceProvider = new ViewCoverResourceProviderPhotobook();

      List<AbsUISAssistent.AssistentItem> items = coverResourceProvider.getCovers(mController,
                                                                                  mArticleProvider,
                                                                                  assistent);

      ListView coverList = new ListView(mController.getContext());
      coverList.setOnItemClickListener((parent, view, position, id) -> {
         ArticleCover articleCover = ArticleCover.fromString(items.get(position).getId());
         // The shared assistant is changed on every tap, so findArticleId sees type, paper and the
         // tapped cover; a later tap just overwrites the cover.
         assistent.setCover(articleCover);

         photobookSpecificState.setCover(articleCover);
         priceListState.setArticleNrToShowInPriceList(coverResourceProvider.findArticleId(mArticleProvider,
                                                                                          assistent));

         if (onClickListener != null)
         {
            onClickListener.onClick(null);
         }
      });

      coverList.setAdapter(new BaseAdapter()
      {
         @Override
         public int getCount()
         {
            return items.size();
         }

         @Override
         public String getItem(int position)
         {
            return mController.getContext()
                              .getString(coverResourceProvider.getStringForCover(ArticleCover.fromString(items.get(
                                 position).getId())));
         }

         @Override
         public long getItemId(int position)
         {
            return items.get(position).getId().hashCode();
         }

         @Override
         public View getView(int position, View view, ViewGroup parent)
         {
            ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
            entry.setTitle(getItem(position));
            entry.setPrice(Formatter.formatMoneyOf(mController.getContext(),
                                                   items.get(position).getMoney(),
                                                   Asterisks.LEVEL_ONE));

            return entry;
         }
      });

      return mGenericCreator.createFooterViewForList(coverList);
   }

   /**
    * Heading for the current step, taken from the previous step's choice: PAPER shows the book
    * type, COVER_OR_SIZE the paper, and PRICELIST the cover; other states get null.
    */
   @Override
   public String getTitleForState(PriceListState priceListState)
   {
      ViewPaperResourceProviderPhotobook paperProvider = new ViewPaperResourceProviderPhotobook();
      ViewCoverResourceProviderPhotobook coverProvider = new ViewCoverResourceProviderPhotobook();

      switch (priceListState.getCurrentState())
      {
         case PAPER:
            return mStringProvider.getStringForBookType(getPhotobookSpecificState(priceListState).getBookType());
         case COVER_OR_SIZE:
            return mStringProvider.getStringResource(paperProvider.getStringForPaper(getPhotobookSpecificState(
               priceListState).getPaper()));
         case PRICELIST:
            return mStringProvider.getStringResource(coverProvider.getStringForCover((getPhotobookSpecificState(
               priceListState).getCover())));
         default:
            return null;
      }
   }

   /**
    * Book formats, each pairing a fixed article id, used only for the type-step price, with the
    * ArticleCategory used for filtering and for the assistant queries.
    */
   public enum BookType
   {
      MINI(8581, ArticleCategory.A6Across),
      PANORAMA_COMPACT(8075, ArticleCategory.A5Across),
      SQUARE(9231, ArticleCategory.A4Quadratic),
      LARGE(9206, ArticleCategory.A4),
      PANORAMA_LARGE(8579, ArticleCategory.A4Across),
      XL(9264, ArticleCategory.XlQuadratic);

      private int mArticleId;
      private ArticleCategory mArticleCategory;

      BookType(int articleId, ArticleCategory articleCategory)
      {
         mArticleId = articleId;
         mArticleCategory = articleCategory;
      }

      public int getArticleId()
      {
         return mArticleId;
      }

      public ArticleCategory getArticleCategory()
      {
         return mArticleCategory;
      }
   }

   /**
    * Remembers the photobook choices inside the PriceListState between view-building calls; each
    * field stays null until its step is tapped.
    */
   private class PhotobookSpecificState implements PriceListState.IProductSpecificState
   {
      private BookType mBookType;
      private ArticleCover mCover; //Remember which cover was last selected
      private ArticlePaper mPaper; //Remember which paper was last selected

      public ViewCreatorPhotobook.BookType getBookType()
      {
         return mBookType;
      }

      public void setBookType(ViewCreatorPhotobook.BookType bookType)
      {
         mBookType = bookType;
      }

      public ArticlePaper getPaper()
      {
         return mPaper;
      }

      public void setPaper(ArticlePaper paper)
      {
         mPaper = paper;
      }

      public ArticleCover getCover()
      {
         return mCover;
      }

      public void setCover(ArticleCover cover)
      {
         mCover = cover;
      }
   }

   /**
    * No dedicated price-list view is built; null is returned for every state.
    */
   @Override
   public View createPriceListView(PriceListState priceListState, View.OnClickListener onClickListener)
   {
      return null;
   }

   /**
    * Installs a fresh photobook state when the PriceListState holds none or another product's,
    * dropping previous selections; otherwise it returns the existing instance, so choices carry
    * across steps.
    */
   private PhotobookSpecificState getPhotobookSpecificState(PriceListState state)
   {
      if (!(state.getProductSpecificState() instanceof PhotobookSpecificState))
      {
         state.setProductSpecificState(new PhotobookSpecificState());
      }

      return (PhotobookSpecificState) state.getProductSpecificState();
   }
}
