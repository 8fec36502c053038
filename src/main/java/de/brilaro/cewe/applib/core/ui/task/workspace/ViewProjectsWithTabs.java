/*
 * Groups the user's projects into category tabs: a tab strip above a ViewPager. createModel builds
 * an "all" tab over the visible project types and then one tab per category. Each tab gets its
 * entry count from the data set's groupBy, and tabs with zero entries are dropped. The adapter
 * feeds the pager, the strip is bound to the pager, and changing pages clears all selections in
 * the adapter. Custom measure and layout give the strip a fixed height and hand the rest to the
 * pager.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ProductData;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewProjectsWithTabs extends LinearLayout {

	protected PagerSlidingTabStrip mNavbar;
	protected ViewPager mMainPager;
	private final AdapterPageWorkspace mAdapterWorkspace;
	private final ProjectsDataSet mProjectsDataSet;
	/**
	 * only these will be shown
	 */
	private      ProjectType[]     mVisibleProjectTypes;
	/**
	 * Strip height in pixels, computed once in the constructor: 49dp on tablets, 35dp otherwise.
	 */
	private int                    SUBBAR_HEIGHT;

	public ViewProjectsWithTabs(Context context, ProjectScrollViewFactory viewFactory, ProjectsDataSet projectsDataSet, AbsAnalyticsCewe analytics, ProjectType[] visibleProjectTypes) {
		super(context);
		mProjectsDataSet = projectsDataSet;
		mVisibleProjectTypes = visibleProjectTypes;
		SUBBAR_HEIGHT = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 49.0f : 35.0f);

		mMainPager = new ViewPager(getContext());
		// createModel reads mVisibleProjectTypes and mProjectsDataSet, so both must be assigned
		// before this call.
		List<AdapterPageWorkspace.ViewModelTab> viewModel = createModel();
		mAdapterWorkspace = new AdapterPageWorkspace(viewFactory, mProjectsDataSet, analytics, viewModel);
		mMainPager.setAdapter(mAdapterWorkspace);
		// Keeps up to five pages on each side of the current one alive, which covers most of the
		// nine possible tabs.
		mMainPager.setOffscreenPageLimit(5);
		mMainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// nothing
			}

			@Override
			public void onPageSelected(int position) {
				// Clears selections so a selection made on one tab does not carry over after a
				// switch.
				mAdapterWorkspace.clearAllSelections();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// nothing
			}
		});

		mNavbar = new PagerSlidingTabStrip(getContext());
		int indicatorHeight = UIProperties.dipToPix(3);
		mNavbar.setUnderlineHeight(indicatorHeight);
		mNavbar.setUnderlineColor(Color.parseColor("#808080"));
		mNavbar.setIndicatorHeight(indicatorHeight);
		mNavbar.setDividerEnabled(false);
		mNavbar.setAllCaps(false);
		mNavbar.setTabPaddingLeftRight(UIProperties.dipToPix(12));
		mNavbar.setTypeface(null, Typeface.NORMAL);
		// Converts sp to pixels: 20sp on tablets, 15sp otherwise. For example, 15sp at density 2
		// and font scale 1 gives 30.
		int titlesize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
				UIProperties.IsScreenTablet() ? 20 : 15,
				getContext().getResources().getDisplayMetrics());
		mNavbar.setTextSize(titlesize);
		mNavbar.setViewPager(mMainPager);
		mNavbar.setIndicatorColor(getContext().getResources().getColor(R.color.pager_indicator_color));

		setOrientation(VERTICAL);
		addView(mNavbar);
		addView(mMainPager);
	}

	private List<AdapterPageWorkspace.ViewModelTab> createModel() {
		List<AdapterPageWorkspace.ViewModelTab> viewModelTabList = new ArrayList<>();
		// The "all" tab covers the whole visible type array, while each later tab is built from a
		// single category.
		viewModelTabList.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.editor_layout_imagecountall), mVisibleProjectTypes));

		viewModelTabList.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.pl_product_photobook), ProjectCategory.PHOTOBOOK));
		viewModelTabList.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.pl_product_photobook_pure), ProjectCategory.PUREBOOK));
		viewModelTabList.add(new AdapterPageWorkspace.ViewModelTab(ProductData.getPhotoprintProductName(getContext()), ProjectCategory.PHOTO));
		viewModelTabList.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.st_tile_title_photoscreens), ProjectCategory.PHOTOSCREEN));
		viewModelTabList.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.nav_cards), ProjectCategory.CARD));
		viewModelTabList.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.postcard), ProjectCategory.POSTCARD));
		viewModelTabList.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.calendars), ProjectCategory.CALENDAR));
		viewModelTabList.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.st_subtop_mobilecase), ProjectCategory.MOBILECASE));

		// Maps each category to its number of projects; categories with no projects may be
		// missing, which the null check below handles.
		Map<ProjectCategory, Integer> map = mProjectsDataSet.groupBy();

		Iterator<AdapterPageWorkspace.ViewModelTab> iter = viewModelTabList.iterator();
		while (iter.hasNext()) {
			AdapterPageWorkspace.ViewModelTab t = iter.next(); // must be called before you can call iter.remove()
			ProjectType[] projectTypes = t.getTypes();
			int count = 0;
			// A tab's count is the sum of the counts of its types' categories. For example, an
			// "all" tab whose types map to photobooks (3) and cards (2) gets 5.
			for (ProjectType projectType : projectTypes) {
				Integer integer = map.get(ProjectCategory.fromType(projectType));
				if (integer != null) {
					count += integer.intValue();
				}
			}
			t.setEntries(count);

			// Empty tabs are removed, including the "all" tab when the data set is empty, so the
			// list handed to the adapter can be empty.
			if (count == 0) {
				iter.remove();
			}
		}
		return viewModelTabList;
	}


	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super first records this view's own measured size; the children are then measured again
		// below with exact specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int widthMeasureSpec_exact = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
		final int heightMeasureSpec_navi = MeasureSpec.makeMeasureSpec(SUBBAR_HEIGHT, MeasureSpec.EXACTLY);
		mNavbar.measure(widthMeasureSpec_exact, heightMeasureSpec_navi);
		// The pager gets the remaining height. For example, a 1000px height and a 70px strip leave
		// 930px for the pager.
		final int heightMeasureSpec_views = MeasureSpec.makeMeasureSpec(
				+heightSize - mNavbar.getMeasuredHeight(),
				MeasureSpec.EXACTLY);
		// The pager receives the original width spec, while the strip receives an exact one.
		mMainPager.measure(widthMeasureSpec, heightMeasureSpec_views);
	}

	/**
	 * The strip sits at the top and the pager fills the rest down to the measured height. childTop
	 * starts at zero, since children are placed in this view's local coordinates.
	 */
	@Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int childLeft = 0;
		int childTop = 0;
		int childRight = childLeft + width;
		int childBottom = childTop + mNavbar.getMeasuredHeight();
		mNavbar.layout(childLeft, childTop, childRight, childBottom);
		childTop += mNavbar.getMeasuredHeight();
		childRight = childLeft + width;
		childBottom = height;
		mMainPager.layout(childLeft, childTop, childRight, childBottom);
	}

}
