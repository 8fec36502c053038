/*
 * Builds the calendar part of a stepwise price list as three ListViews, each handed to the shared
 * generic creator. The type list records a CalendarType. The size list, built by createPaperView,
 * reads that type to offer only sizes that exist for it. The paper list, built by
 * createCoverOrSizeView, reads both type and size to offer matching papers. Each tap stores the
 * choice in a CalendarSpecificState kept inside the PriceListState and updates the categories
 * given to the price list, so the views must be created in that order, and advent calendars get no
 * view after the type step.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only collaborators; every selection lives in the PriceListState passed to each method, so
 * one instance can serve any flow.
 */
public class ViewCreatorCalendar implements IViewCreator
{
   private UIController mController;
   private ViewCreatorPricelist mGenericCreator;
   private ArticleProvider mArticleProvider;
   /**
    * Wraps the caller's string provider so that row titles and price strings can both be looked up
    * by ArticleCategory.
    */
   private StringProviderCalendar mStringProvider;


   public ViewCreatorCalendar(UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider,
                              ArticleProvider articleProvider, ViewCreatorPricelist viewCreatorPricelist)
   {
      mController = controller;
      mArticleProvider = articleProvider;
      mGenericCreator = viewCreatorPricelist;
      mStringProvider = new StringProviderCalendar(stringProvider);
   }

   @Override
   public View createFormatOrTypeView(PriceListState priceListState, View.OnClickListener onClickListener)
   {
      // Only types whose category the article provider reports are offered, in enum declaration
      // order; the click listener and the adapter capture this same list, so a tapped position
      // indexes the entry drawn there.
      final List<CalendarType> calendarTypes = new ArrayList<>();

      for (CalendarType calendarType : CalendarType.values())
      {
         if (mArticleProvider.hasCategory(calendarType.getArticleCategory()))
         {
            calendarTypes.add(calendarType);
         }
      }

      ListView calendarTypeList = new ListView(mController.getContext());

      // A tap stores the type and sets the price list's category to that type's category before
      // notifying the caller; the listener receives null instead of the tapped view, and a null
      // listener just skips the notification.
      calendarTypeList.setOnItemClickListener((parent, view, position, id) -> {
         CalendarType calendarType = calendarTypes.get(position);

         getCalendarSpecificState(priceListState).setCalendarType(calendarType);
         priceListState.setArticleCategoryToShowInPriceList(calendarType.getArticleCategory());

         if (onClickListener != null)
         {
            onClickListener.onClick(null);
         }
      });

      calendarTypeList.setAdapter(new BaseAdapter()
      {
         @Override
         public int getCount()
         {
            return calendarTypes.size();
         }

         @Override
         public String getItem(int position)
         {
            return mStringProvider.getStringForArticleCategory(calendarTypes.get(position).getArticleCategory());
         }

         @Override
         public long getItemId(int position)
         {
            return calendarTypes.get(position).hashCode();
         }

         @Override
         public View getView(int position, View view, ViewGroup parent)
         {
            // A new entry is built for every row and the recycled view argument is ignored; the
            // price is looked up by the type's category alone.
            ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
            entry.setTitle(getItem(position));
            entry.setPrice(mStringProvider.getPriceString(calendarTypes.get(position).getArticleCategory()));

            return entry;
         }
      });

      return mGenericCreator.createFooterViewForList(calendarTypeList);
   }

   /**
    * Despite its name, this step offers calendar sizes; it needs a type chosen in
    * createFormatOrTypeView, because a null type makes getCalendarType().getArticleCategory()
    * throw a NullPointerException.
    */
   @Override
   public View createPaperView(PriceListState priceListState, View.OnClickListener onClickListener)
   {
      // advent calendars skip this selection step
      if (getCalendarSpecificState(priceListState).getCalendarType().getArticleCategory() == ArticleCategory.AdventCalendar)
      {
         return null;
      }
      else
      {
         final List<CalendarSize> calendarSizes = new ArrayList<>();

         for (CalendarSize calendarSize : CalendarSize.values())
         {
            // A size is kept only if some article carries both its category and the chosen type's
            // category; for example, if wall calendars exist only in A4 and A3, choosing
            // WallCalendar lists just SizeA4 and SizeA3.
            if (mArticleProvider.hasArticleWithCategories(calendarSize.getArticleCategory(),
                                                          getCalendarSpecificState(priceListState)
                                                             .getCalendarType()
                                                             .getArticleCategory()))
            {
               calendarSizes.add(calendarSize);
            }
         }

         ListView calendarSizeList = new ListView(mController.getContext());

         calendarSizeList.setOnItemClickListener((parent, view, position, id) -> {
            CalendarSize calendarSize = calendarSizes.get(position);

            CalendarSpecificState state = getCalendarSpecificState(priceListState);
            state.setCalendarSize(calendarSize);

            // The price list now gets the type and size categories together instead of the type
            // category alone.
            priceListState.setArticleCategoryToShowInPriceList(state.getCalendarType().getArticleCategory(),
                                                               calendarSize.getArticleCategory());

            if (onClickListener != null)
            {
               onClickListener.onClick(null);
            }
         });

         calendarSizeList.setAdapter(new BaseAdapter()
         {
            @Override
            public int getCount()
            {
               return calendarSizes.size();
            }

            @Override
            public String getItem(int position)
            {
               return mStringProvider.getStringForArticleCategory(calendarSizes.get(position).getArticleCategory());
            }

            @Override
            public long getItemId(int position)
            {
               return calendarSizes.get(position).hashCode();
            }

            @Override
            public View getView(int position, View view, ViewGroup parent)
            {
               ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
               entry.setTitle(getItem(position));
               // Each row is priced with the chosen type plus that row's size, so the same size
               // can show different prices under different types.
               entry.setPrice(mStringProvider.getPriceString(getCalendarSpecificState(priceListState)
                                                                .getCalendarType()
                                                                .getArticleCategory(),
                                                             calendarSizes.get(position).getArticleCategory()));

               return entry;
            }
         });

         return mGenericCreator.createFooterViewForList(calendarSizeList);
      }
   }

   /**
    * Despite its name, this step offers papers; it reads both the chosen type and the chosen size,
    * so it must follow the size step, or getCalendarSize() is null and dereferencing it throws.
    */
   @Override
   public View createCoverOrSizeView(PriceListState priceListState, View.OnClickListener onClickListener)
   {
      // advent calendars skip this selection step
      if (getCalendarSpecificState(priceListState).getCalendarType().getArticleCategory() == ArticleCategory.AdventCalendar)
      {
         return null;
      }

      ListView calendarPaperList = new ListView(mController.getContext());

      final List<CalendarPaper> calendarPapers = new ArrayList<>();
      for (CalendarPaper calendarPaper : CalendarPaper.values())
      {
         // A paper is offered only if some article carries the paper, size and type categories
         // together.
         if (mArticleProvider.hasArticleWithCategories(calendarPaper.getArticleCategory(),
                                                       getCalendarSpecificState(priceListState)
                                                          .getCalendarSize()
                                                          .getArticleCategory(),
                                                       getCalendarSpecificState(priceListState).getCalendarType()
                                                                                               .getArticleCategory()))
         {
            calendarPapers.add(calendarPaper);
         }
      }

      calendarPaperList.setOnItemClickListener((parent, view, position, id) -> {
         CalendarPaper calendarPaper = calendarPapers.get(position);

         CalendarSpecificState calendarSpecificState = getCalendarSpecificState(priceListState);
         calendarSpecificState.setCalendarPaper(calendarPaper);

         // All three categories are passed, so the final price list is keyed on type, size and
         // paper.
         priceListState.setArticleCategoryToShowInPriceList(calendarSpecificState.getCalendarType()
                                                                                 .getArticleCategory(),
                                                            calendarSpecificState.getCalendarSize()
                                                                                 .getArticleCategory(),
                                                            calendarPaper.getArticleCategory());

         if (onClickListener != null)
         {
            onClickListener.onClick(null);
         }
      });

      calendarPaperList.setAdapter(new BaseAdapter()
      {
         @Override
         public int getCount()
         {
            return calendarPapers.size();
         }

         @Override
         public String getItem(int position)
         {
            return mStringProvider.getStringForArticleCategory(calendarPapers.get(position).getArticleCategory());
         }

         @Override
         public long getItemId(int position)
         {
            return calendarPapers.get(position).hashCode();
         }

         @Override
         public View getView(int position, View view, ViewGroup parent)
         {
            ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
            entry.setTitle(getItem(position));
            // Prices use the same three categories as the filter that built the list, so every
            // listed paper is priced for the chosen type and size.
            entry.setPrice(mStringProvider.getPriceString(getCalendarSpecificState(priceListState).getCalendarType()
                                                                                                 .getArticleCategory(),
                                                          getCalendarSpecificState(priceListState).getCalendarSize()
                                                                                                  .getArticleCategory(),
                                                          calendarPapers.get(position).getArticleCategory()));

            return entry;
         }
      });

      return mGenericCreator.createFooterViewForList(calendarPaperList);
   }

   /**
    * Builds the heading for the current step from the previous step's choice: PAPER shows the
    * type, COVER_OR_SIZE the size, and PRICELIST the paper, or the type for advent calendars,
    * which never store a size or paper; other states get null.
    */
   @Override
   public String getTitleForState(PriceListState priceListState)
   {
      switch (priceListState.getCurrentState())
      {
         case PAPER:
            return mStringProvider.getStringForArticleCategory(getCalendarSpecificState(priceListState).getCalendarType()
                                                                                                       .getArticleCategory());
         case COVER_OR_SIZE:
            return mStringProvider.getStringForArticleCategory(getCalendarSpecificState(priceListState).getCalendarSize()
                                                                                                       .getArticleCategory());
         case PRICELIST:
            // Compares the enum constant, while the view methods compare its ArticleCategory; both
            // detect the same case because AdventCalendar is the only constant mapped to that
            // category.
            if (getCalendarSpecificState(priceListState).getCalendarType() == CalendarType.AdventCalendar)
            {
               return mStringProvider.getStringForArticleCategory(getCalendarSpecificState(priceListState).getCalendarType()
                                                                                                          .getArticleCategory());
            }
            else
            {
               return mStringProvider.getStringForArticleCategory(getCalendarSpecificState(priceListState).getCalendarPaper()
                                                                                                          .getArticleCategory());
            }
         default:
            return null;
      }
   }

   /**
    * Calendar kinds offered in the first step, each tied to the ArticleCategory used to filter
    * articles and to look up names and prices.
    */
   public enum CalendarType
   {
      WallCalendar(ArticleCategory.WallCalendar),
      AdventCalendar(ArticleCategory.AdventCalendar),
      TableCalendar(ArticleCategory.TableCalendar);

      private ArticleCategory mArticleCategory;

      CalendarType(ArticleCategory articleCategory)
      {
         mArticleCategory = articleCategory;
      }

      public ArticleCategory getArticleCategory()
      {
         return mArticleCategory;
      }
   }

   /**
    * Size choices, listed in declaration order; each maps to one ArticleCategory that is combined
    * with the type's category when filtering and pricing.
    */
   public enum CalendarSize
   {
      Size14x14(ArticleCategory.Size14x14),
      Size21x21(ArticleCategory.Size21x21),
      Size30x30(ArticleCategory.Size30x30),
      Size45x45(ArticleCategory.Size45x45),
      SizeA4(ArticleCategory.SizeA4),
      SizeA3(ArticleCategory.SizeA3);

      private ArticleCategory mArticleCategory;

      CalendarSize(ArticleCategory articleCategory)
      {
         mArticleCategory = articleCategory;
      }

      public ArticleCategory getArticleCategory()
      {
         return mArticleCategory;
      }
   }

   /**
    * Paper choices; only the mapped category is used for filtering, names and prices, never the
    * constant's name.
    */
   public enum CalendarPaper
   {
      DIGITAL(ArticleCategory.NormalPrint),
      GLOSSY(ArticleCategory.GlossyPrint),
      PHOTOPAPER(ArticleCategory.FotoPaperPrint);

      private ArticleCategory mArticleCategory;

      CalendarPaper(ArticleCategory articleCategory)
      {
         mArticleCategory = articleCategory;
      }

      public ArticleCategory getArticleCategory()
      {
         return mArticleCategory;
      }
   }

   /**
    * Remembers the calendar choices inside the PriceListState so they survive between the separate
    * view-building calls; each field stays null until its step is tapped.
    */
   private class CalendarSpecificState implements PriceListState.IProductSpecificState
   {
      private CalendarType mCalendarType; //Remember which type was last selected
      private ArticlePaper mPaper;
      private CalendarSize mCalendarSize;
      private CalendarPaper mCalendarPaper;

      public ViewCreatorCalendar.CalendarType getCalendarType()
      {
         return mCalendarType;
      }

      public void setCalendarType(ViewCreatorCalendar.CalendarType calendarType)
      {
         mCalendarType = calendarType;
      }

      public ArticlePaper getPaper()
      {
         return mPaper;
      }

      public void setPaper(ArticlePaper paper)
      {
         mPaper = paper;
      }

      public ViewCreatorCalendar.CalendarSize getCalendarSize()
      {
         return mCalendarSize;
      }

      public void setCalendarSize(ViewCreatorCalendar.CalendarSize calendarSize)
      {
         mCalendarSize = calendarSize;
      }

      public ViewCreatorCalendar.CalendarPaper getCalendarPaper()
      {
         return mCalendarPaper;
      }

      public void setCalendarPaper(CalendarPaper calendarPaper)
      {
         mCalendarPaper = calendarPaper;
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
    * Lazily installs a calendar state: if the PriceListState holds nothing or another product's
    * state, a fresh empty one replaces it and earlier selections are dropped; otherwise the same
    * instance is returned, so choices accumulate across steps.
    */
   private CalendarSpecificState getCalendarSpecificState(PriceListState state)
   {
      if (!(state.getProductSpecificState() instanceof CalendarSpecificState))
      {
         state.setProductSpecificState(new CalendarSpecificState());
      }

      return (CalendarSpecificState) state.getProductSpecificState();
   }
}
