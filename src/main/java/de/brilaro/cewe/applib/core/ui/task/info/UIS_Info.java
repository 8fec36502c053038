/*
 * Presents the info screens as a state: a ViewPager of info pages built from TabsAdapter.mTabs
 * and, for any start tab other than 0, a list of the remaining pages in a master-detail container.
 * The constructors record the start tab and build the layout, and the layout is rebuilt from
 * mCurrentPosition on each configuration change. List clicks go through switchToNextSubView and
 * back presses through switchToPreviousSubView. mCurrentState records whether the list or the
 * pager is in front. Selecting a page updates the action bar and the checked list row.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.core.ui.views.PagerSlidingTabStrip;
import de.brilaro.cewe.applib.core.ui.views.ViewContainerFragmentLike;
import de.brilaro.core.log.Log;

/**
 * This is the state for viewing the info tabs.
 * <p/>
 * It can be parameterized by a tab number, which is used to load a specific tab.
 * <p/>
 */
public class UIS_Info extends AbsUISInfo {

    /**
     * CATEGORIES means the page list is in front; DETAILS means a pager has been added to the
     * container.
     */
    public static enum CurrentState {CATEGORIES, DETAILS}

    private CurrentState mCurrentState;

    /**
     * Tab index to open. It is overwritten by createDetailView, so a rebuild after rotation
     * reopens the last tab a detail view was created for, not a page reached by swiping.
     */
    private int mCurrentPosition = 0;

    private ViewPager mViewPager;
    private UIController mController;
    private ViewContainerFragmentLike mMainLayout;
    private ListView mListView;

    public UIS_Info(final UIController controller) throws SwitchingException {
        this(controller, 0);
    }

    public UIS_Info(final UIController controller, final int tabIndex) throws SwitchingException {
        super(controller);

        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                .setActiveScreen(getClass().getSimpleName(), controller.getActivity());

        // Both fields must be set before the layout is built, because
        // initLayoutWithCurrentPosition branches on the position and passes the controller on.
        mCurrentPosition = tabIndex;
        mController = controller;

        setBackgroundColor(Color.WHITE, false);
        initLayoutWithCurrentPosition();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initLayoutWithCurrentPosition();
    }

    /**
     * Tab 0 gets a plain pager with the customer service title and no list; this path creates
     * neither mMainLayout nor the list. Any other tab gets the list. On tablets the pager is added
     * beside the list at once and the state becomes DETAILS. On phones the list shows alone until
     * a row is clicked.
     */
    private void initLayoutWithCurrentPosition() {
        mCurrentState = CurrentState.CATEGORIES;
        if (mCurrentPosition == 0) {
            setContentView(createDetailView(mController, mCurrentPosition));

            //initialize actionbar
            setupActionBar(mController, R.string.customer_service);
        } else {
            // this layout only exists in case mCurrentPosition != 0
            mMainLayout = new ViewContainerFragmentLike(getContext(), mController);
            setContentView(mMainLayout);
            mMainLayout.addMainView(createTabList());

            if (mMainLayout.isTabletView()) {
                mCurrentState = CurrentState.DETAILS;
                View view = createDetailView(mController, mCurrentPosition);

                mMainLayout.addSubView(view, UIStates.UIDirection.Forward);
            }
        }
    }

    /**
     * From the list, adds a pager opened at position and switches to DETAILS. Once a pager exists,
     * it only moves that pager to position. Returns true when the request was handled.
     */
    private boolean switchToNextSubView(final int position) {
        UIStates.UIDirection dir = UIStates.UIDirection.Forward;
        switch (mCurrentState) {
            case CATEGORIES:
                mCurrentState = CurrentState.DETAILS;
                View view = createDetailView(mController, position);
                if (view != null) {
                    mMainLayout.addSubView(view, dir);
                    return true;
                }
            case DETAILS:
                mViewPager.setCurrentItem(position);
                return true;
            default:
                return false;
        }
    }

    /**
     * Only a phone showing the pager goes back: it replaces the pager with a fresh list and
     * restores the nav_info title. On tablets, or when the list is already showing, false is
     * returned so the caller leaves the whole state.
     */
    private boolean switchToPreviousSubView() {
        UIStates.UIDirection dir = UIStates.UIDirection.Backward;
        switch (mCurrentState) {
            case DETAILS:
                if (!mMainLayout.isTabletView()) {
                    mCurrentState = CurrentState.CATEGORIES;
                    mMainLayout.addSubView(createTabList(), dir);

                    setupActionBar(mController, R.string.nav_info);
                    return true;
                }
        }
        return false;
    }

    /**
     * Lists every tab except the first, so list row p stands for tab p + 1. For example, a click
     * on row 0 opens tab 1, and selecting page 3 checks row 2.
     */
    private View createTabList() {

        // the first tab is left out of the list
        final int[] infoEntries = new int[TabsAdapter.mTabs.length - 1];
        System.arraycopy(TabsAdapter.mTabs, 1, infoEntries, 0, TabsAdapter.mTabs.length - 1);

        mListView = new ListView(getContext());
        BaseAdapter listAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return infoEntries.length;
            }

            @Override
            public String getItem(final int position) {
                // Entries are string resource ids; they are resolved to titles here and also serve
                // as item ids.
                return mController.getResources().getString(infoEntries[position]);
            }

            @Override
            public long getItemId(final int position) {
                return infoEntries[position];
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // TODO use Android Holder Pattern here

                final ViewPriceListEntry entryView = new ViewPriceListEntry(mController.getContext());
                final int pad = UIProperties.GetMargin() * 2;
                entryView.setPadding(pad, pad, pad, pad);
                entryView.setTitle(getItem(position));
                return entryView;
            }
        };

        mListView.setAdapter(listAdapter);
        mListView.setOnItemClickListener((adapterView, view, position, id) -> UIS_Info.this.switchToNextSubView(position + 1));

        // Single choice lets onPageSelected highlight the row of the current page.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        return mListView;
    }

    /**
     * Builds a fresh pager layout, points mViewPager at it and opens indexOfTab. The tab strip is
     * styled but hidden, so pages change only by swiping or through the list.
     */
    private View createDetailView(final UIController controller, final int indexOfTab) {
        mCurrentPosition = indexOfTab;
        RelativeLayout layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tabs_view, null);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) layout.findViewById(R.id.tabs);

        int pixDip = UIProperties.dipToPix(3);

        // The tab strip is 49 dip high on tablets and 35 dip otherwise; this step is skipped if
        // the inflated strip has no layout params.
        if (tabs.getLayoutParams() != null) {
            ((RelativeLayout.LayoutParams) tabs.getLayoutParams()).height = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 49 : 35);
        }

        tabs.setUnderlineHeight(pixDip);
        tabs.setUnderlineColor(0xff808080);
        tabs.setSelectedTextColor(mContext.getResources().getColor(R.color.pager_indicator_color));
        tabs.setIndicatorHeight(pixDip);
        tabs.setDividerEnabled(false);
        tabs.setAllCaps(false);

        tabs.setTabPaddingLeftRight(UIProperties.dipToPix(12));
        tabs.setTypeface(null, Typeface.NORMAL);
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, UIProperties.IsScreenTablet() ? 20 : 15, mContext.getResources().getDisplayMetrics()));
        tabs.setIndicatorColor(mContext.getResources().getColor(R.color.pager_indicator_color));
        // All three callbacks are empty; the reactions to a page change live on the pager listener
        // below.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        mViewPager = (ViewPager) layout.findViewById(R.id.pager);

        mViewPager.setAdapter(new TabsAdapter(controller.getContext()));

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(final int state) {
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int pageIndex) {
                // Looks up the info view for the selected page from the adapter; nothing is
                // updated if that lookup returns null.
                final AbsInfoView infoView = ((TabsAdapter) mViewPager.getAdapter()).instantiateItem(null, pageIndex);
                if (infoView != null) {
                    final UIController.CWActionbarConfigurator configurator = getActionbarConfigurator();

                    Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISInfo! (Title: " + getRString(R.string.nav_hotline) + ")");
                    // The up action in the action bar, labelled with the hotline string, leads
                    // back through goBackUpAction.
                    configurator.setHierarchyUpAction(R.string.nav_hotline, new StandardActionbarConfigurator.OnMenuItemClicked() {
                        @Override
                        public void onMenuItemClicked(final MenuItem item) {
                            goBackUpAction();
                        }
                    });


                    // The title is the selected tab's string resource. After that, the page may
                    // add its own custom action bar view before apply.
                    setupActionBar(controller, TabsAdapter.mTabs[pageIndex]);

                    infoView.setCustomActionBarView(configurator);
                    configurator.apply();

                    if (mListView != null) {
                        // pageIndex - 1 maps the page back to its list row; page 0 gives -1
                        // because it has no row.
                        mListView.setItemChecked(pageIndex - 1, true);
                    }
                }
            }
        });

        tabs.setViewPager(mViewPager);
        // Hidden, but still bound to the pager above.
        tabs.setVisibility(View.GONE);

        // Opens the requested tab only after both listeners are attached.
        mViewPager.setCurrentItem(indexOfTab);

        return layout;
    }

    @Override
    protected void release() {
        // TODO is this required?
        super.release();
    }

    @Override
    protected boolean releasePriorStateChange(final Runnable onDone) {

        // On a phone that has only shown the list, no pager was ever built, hence the null check
        // before detaching the adapter.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
        }
        return super.releasePriorStateChange(onDone);
    }


    @Override
    public String getName() {
        return "info";
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Back first tries to return from the pager to the list; when that does not apply, the
        // whole state is left. The event is always consumed.
        if (!switchToPreviousSubView()) goBackToPriorUIState();
        return true;
    }
}
