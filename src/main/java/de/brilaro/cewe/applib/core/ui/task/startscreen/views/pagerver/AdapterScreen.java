/*
 * Supplies the pages of a vertical start-screen pager. Page 0 is a top view, page 1 a bottom view,
 * and later positions come from createBotView(position). Each page is created lazily and cached by
 * position in mPages. instantiateItem adds a new page to the container and caches it. destroyItem
 * detaches the page, empties its view tree and drops it from the cache. destroy empties every
 * cached page and then releases mDestroyables. Subclasses supply the page count and can replace
 * the page factories.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.BotProductView;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.BotView;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ICeweScreen;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.TopView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import std.Destroyable;

/**
 * Der Adapter wird für (ur-)initialisierung der Top- und BotViews und zuordnung der Views zu Ihren Kontrollern verwendet
 */
public abstract class AdapterScreen<UICtrl extends UIController<?>> extends PagerAdapter implements Destroyable
{

   protected final ICeweScreen mCeweScreen;

   protected final UICtrl      mController;

   /**
    * Pages created so far, keyed by pager position; each view is also the key object handed back
    * to the pager.
    */
   private Map<Integer, View> mPages = new HashMap<>();

   protected final Destroyables mDestroyables = new Destroyables();

   public AdapterScreen(ICeweScreen ceweScreen)
   {
      mCeweScreen = ceweScreen;
      // Unchecked cast: the screen's controller is assumed to match UICtrl, and a mismatch only
      // shows up where mController is used as that type.
      mController = (UICtrl) ceweScreen.getUIController();
   }

   @Override
   public boolean isViewFromObject(View view, Object o)
   {
      // instantiateItem returns the page view itself as the key, so an identity check is enough.
      return view == o;
   }

   @Override
   public Object instantiateItem(ViewGroup container, int position)
   {
      View view;
      // A cached page is returned as it is and is not added to the container a second time.
      if (mPages.containsKey(position))
      {
         view = mPages.get(position);
      }
      else
      {
         if (position == 0)
         {
            view = createTopView();
         }
         else if (position == 1)
         {
            view = createBotView();
         }
         else
         {
            view = createBotView(position);
         }

         container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         mPages.put(position, view);
      }
      return view;
   }

   /**
    * Walks child views depth first, last child first, and detaches all children of every group on
    * the way; a plain View is left untouched.
    */
   void destroyRecursive(View v)
   {
      if (v instanceof ViewGroup)
      {
         ViewGroup vg = (ViewGroup) v;
         for (int i = vg.getChildCount() - 1; i >= 0; i--)
         {
            View child = vg.getChildAt(i);
            destroyRecursive(child);
         }

         vg.removeAllViews();
      }
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object object)
   {
      container.removeView((View) object);
      // The cached view is the object that was just removed, so its tree is emptied after it has
      // left the container.
      destroyRecursive(mPages.get(position));
      mPages.remove(position);
   }

   protected final String getString(int id)
   {
      return mCeweScreen.getContext().getString(id);
   }

   protected final String getString(int id, Object... args)
   {
      return mCeweScreen.getContext().getString(id, args);
   }


   protected View createTopView()
   {
      return new TopView(mCeweScreen, false);
   }



   protected View createBotView()
   {
      // Defaults to the positional variant with 1, so a subclass that overrides only
      // createBotView(int) covers page 1 as well.
      return createBotView(1);
   }


   protected View createBotView(int position)
   {
      return new BotView(mCeweScreen);
   }

   /**
    * Scrollt eine BotProductView auf der gewählten Seite zu ihrem Anker
    */
   public void onPageChanged(int position)
   {
      // Only BotProductView pages react; other page types and uncached positions, for which get
      // returns null, are ignored.
      if (mPages.get(position) instanceof BotProductView)
      {
         ((BotProductView) mPages.get(position)).scrollToAnchor();
      }
   }

   public boolean needsFullRefresh()
   {
      return false;
   }

   protected Context getContext()
   {
      return mCeweScreen.getContext();
   }

   protected final String getProjectName()
   {
      // Uses the date format from the device's locale settings, so the date text inserted into
      // sc_created_at depends on the user's locale.
      DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
      Date today = new Date();
      String dateStr = dateFormat.format(today);
      return getContext().getString(R.string.sc_created_at, dateStr);
   }

   @Override
   public void destroy()
   {
      // Empties every cached page, then releases the registered destroyables, then forgets the
      // pages.
      for (View v : mPages.values())
      {
         destroyRecursive(v);
      }
      mDestroyables.destroy();
      mPages.clear();
   }

   public void onTabSelected()
   {
   }
}
