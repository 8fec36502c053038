/*
 * Pager adapter that shows one scrolling project list per tab, each filtered to the tab's project
 * types from the shared data set. Every page's AdapterProjects shares one mobile-warning flag, so
 * clearing it on one page clears it for all. Created pages are tracked only through weak
 * references. This lets clearAllSelections reach live pages without keeping destroyed ones
 * reachable.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.brilaro.android.core.ui.mvw.modstate.DefaultStateSetter;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.workspace.ProjectScrollViewFactory.AbsProjectScrollView;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AdapterPageWorkspace extends PagerAdapter {
	private final List<ViewModelTab> mTabs;
	private final ProjectsDataSet mProjectsDataSet;
	private final MobileWarningInfoProvider mMobileWarnerInfoProvider;
	private final Collection<WeakReference<AbsProjectScrollView>> mProjectScrollViews;
	private final AbsAnalyticsCewe mAnalyticsCewe;
	private final ProjectScrollViewFactory mScrollViewFactory;

	public AdapterPageWorkspace(ProjectScrollViewFactory scrollViewFactory, ProjectsDataSet projectsDataSet,
			AbsAnalyticsCewe analyticsCewe, List<ViewModelTab> tabs) {
		mProjectsDataSet = projectsDataSet;
		mTabs = tabs;
		mAnalyticsCewe = analyticsCewe;
		mScrollViewFactory = scrollViewFactory;
		// The flag starts true and lives as long as the adapter; it is not saved elsewhere.
		mMobileWarnerInfoProvider = new MobileWarningInfoProvider() {
			boolean needsToBeShown = true;

			@Override
			public boolean warnerNeedsToBeShown() {
				return needsToBeShown;
			}

			@Override
			public void setWarnerNeedsToBeShown(boolean showWarner) {
				needsToBeShown = showWarner;
			}
		};

		mProjectScrollViews = new LinkedList<>();
	}

	public void scrollToPosition(int position, int posY) {
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by the object instantiateItem returns, compared by identity.
		return view == object;
	}

	@Override
	public MVW_BasicScrollList instantiateItem(ViewGroup container, int position) {
		// position must be within 0 to getCount()-1, or the list lookup throws.
		ViewModelTab tab = mTabs.get(position);

		AbsProjectScrollView mvs = mScrollViewFactory.create();
		mvs.setAdapter(new AdapterProjects(mProjectsDataSet, mAnalyticsCewe, mMobileWarnerInfoProvider, null, tab
				.getTypes()));

		container.addView(mvs.getThis(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Restoring a view only deselects it. clearAllStates, destroy and onTouchEvent do nothing,
		// and clearing is always allowed.
		mvs.getModview().setDefaultStateHandler(new DefaultStateSetter() {

			@Override
			public void restoreState(View view) {
				view.setSelected(false);
			}

			/**
			 * default implementation which does absolutely nothing
			 */
			@Override
			public void clearAllStates() {
			}

			/**
			 * @noop
			 */
			@Override
			public void destroy() {
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return false;
			}

			@Override
			public boolean isAllowedToClearAllStates() {
				return true;
			}

		});

		// drop references to views that have been collected
		for (Iterator<WeakReference<AbsProjectScrollView>> iter = mProjectScrollViews.iterator(); iter.hasNext();) {
			WeakReference<AbsProjectScrollView> v = iter.next();
			if (v.get() == null) {
				iter.remove();
			}
		}
		mProjectScrollViews.add(new WeakReference<AbsProjectScrollView>(mvs));
		return mvs;
	}

	public void clearAllSelections() {
		// drop references to collected views, clear the selection of the others
		for (Iterator<WeakReference<AbsProjectScrollView>> iter = mProjectScrollViews.iterator(); iter.hasNext();) {
			WeakReference<AbsProjectScrollView> wwv = iter.next();
			AbsProjectScrollView w = wwv.get();
			if (w == null) {
				iter.remove();
			} else {
				w.clearSelection();
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view. Its weak reference is removed later, once collected, by
		// instantiateItem or clearAllSelections.
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabs.get(position).getName();
	}

	public interface MobileWarningInfoProvider {
		boolean warnerNeedsToBeShown();

		void setWarnerNeedsToBeShown(boolean showWarner);
	}

	/**
	 * {@link ProjectType}s grouped to 1 tab
	 */
	public static final class ViewModelTab {
		private final String mName;
		private final ProjectType[] mTypes;
		/**
		 * Stored for callers; getCount and page titles do not depend on it.
		 */
		private int mEntries;

		ViewModelTab(String name, ProjectType... types) {
			mName = name;
			mTypes = types;
		}

		/**
		 * Takes the types from the category at construction, so later changes to the category are
		 * not seen.
		 */
		ViewModelTab(String name, ProjectCategory projectCategory) {
			mName = name;
			mTypes = projectCategory.getTypes();
		}

		ProjectType[] getTypes() {
			return mTypes;
		}

		String getName() {
			return mName;
		}

		public void setEntries(int entries) {
			mEntries = entries;
		}

		public int getEntries() {
			return mEntries;
		}
	}

	public void enableActionButtons() {
	}

	public void disableActionButtons() {
	}
}
