/*
 * Shows the siblings of a selection state as swipeable pages under a navigation bar. init() forks
 * a thread that stops the previous init thread and loads the sibling list, then posts to the UI
 * thread. There it registers a page listener, installs an adapter over that list and jumps to the
 * current state's page. Selecting a page sets that state, saves it, notifies the page, drops any
 * saved hierarchy state and reports the product page type to campaign tracking. A static field
 * exposes the first live pager until that pager detaches.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewNavbarAndPager;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;

import java.util.List;

import org.slf4j.LoggerFactory;

public class ViewSelStateFullPager extends AbsViewSelState<ISelectionState> {
    /**
     * Set only by a pager whose init() runs while the field is null, and cleared only when that
     * same pager detaches; getCurrentPager returns it.
     */
    private static ViewSelStateFullPager sCurrentPager;
    private ViewNavbarAndPager mContent;
    Thread mInitThread;
    /**
     * Snapshot of the view hierarchy state from saveState(); cleared on page change and handed out
     * once by popState().
     */
    SparseArray<Parcelable> mSavedState;
    private List<ISelectionState> mStates;

    public ViewSelStateFullPager(ViewContext viewContext, ISelectionState selectionState) {
        super(viewContext, selectionState);
        init();
    }

    private void init() {
        if(sCurrentPager == null) {
            sCurrentPager = this;
        }

        mContent = new ViewNavbarAndPager(getContext());
        setBackground(getContext().getResources().getDrawable(R.drawable.default_structured_background));

        mContent.getNavbar().setSmoothScroll(false);
        // Keeps one page on each side of the current page alive.
        mContent.getPager().setOffscreenPageLimit(1);

        addView(mContent);

        Thread oldInitThread = mInitThread;
        mInitThread = Forked.fork(() -> {
            try {
                // If interrupted while stopping the old thread, this thread returns before loading
                // states or touching the UI.
                Interrupt.killThread(oldInitThread);
            } catch (InterruptedException e) {
                return;
            }

            final List<ISelectionState> states = getStates();

            post(() -> {

                mContent.getPager().addOnPageChangeListener(new ViewPager2.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // The position indexes the cached sibling list, the same list the adapter
                        // shows.
                        final ISelectionState selectionState = getStates().get(position);
                        setState(selectionState);
                        UtilSelectionState.saveSelectionState(getContext(), selectionState);

                        // Page views are tagged with their position in instantiateItem, which lets
                        // the selected page be found here.
                        final View pageView = findViewWithTag(position);
                        if(pageView instanceof ViewSelStateChoicePage) {
                            ((ViewSelStateChoicePage) pageView).onSelected();
                        }

                        // A saved hierarchy snapshot no longer matches once another page is
                        // selected, so it is dropped.
                        setSavedState(null);

                        CampaignManager.getInstance(getContext()).track().showProducts(selectionState.getProduct().getPageType());
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                mContent.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return states.size();
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        final View view = initPageView(states.get(position));
                        view.setTag(position);
                        container.addView(view);

                        // The page of the current state is notified when it is created, so the
                        // first page shown gets onSelected as well as pages reached by swiping.
                        if(position == states.indexOf(getState()) && view instanceof ViewSelStateChoicePage) {
                            ((ViewSelStateChoicePage) view).onSelected();
                        }
                        return view;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        container.removeView((View) object);
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return initPageTitle(states.get(position));
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object o) {
                        return view == o;
                    }
                });

                try {
                    // A NullPointerException while setting the start page is caught and logged
                    // instead of crashing the posted task.
                    mContent.getPager().setCurrentItem(states.indexOf(getState()), false);
                } catch (NullPointerException e) {
                    LoggerFactory.getLogger(getClass()).error("Setup actionbar failed", e);
                }
            });
        });
    }

    public void switchToPage(int position) {
        mContent.getPager().setCurrentItem(position);
    }

    public SparseArray<Parcelable> saveState() {
        // Each call replaces the stored snapshot with a new one filled from the current view
        // hierarchy.
        mSavedState = new SparseArray<>();
        saveHierarchyState(mSavedState);
        return mSavedState;
    }

    public void setSavedState(SparseArray<Parcelable> savedState) {
        mSavedState = savedState;
    }

    public SparseArray<Parcelable> popState() {
        // Returns the snapshot and clears it, so a second call returns null until the state is
        // saved again.
        final SparseArray<Parcelable> copy = mSavedState;
        mSavedState = null;
        return copy;
    }

    protected View initPageView(ISelectionState choice) {
        return choice.createChoiceView(getViewContext());
    }

    protected String initPageTitle(ISelectionState choice) {
        return choice.getPageTitle(getViewContext());
    }

    public final ViewNavbarAndPager getContent() {
        return mContent;
    }

    public final List<ISelectionState> getStates() {
        if (mStates == null) {
            mStates = initStates();
        }
        return mStates;
    }

    protected List<ISelectionState> initStates() {
        return UtilSelectionState.getSiblings(getViewContext(), getState());
    }

    @Override
    public boolean onClickBackButton() {
        boolean handled = false;
        // The current page is found by its position tag. It handles back first, and only if it
        // declines does the pager's own back handling run.
        View currentPage = mContent.getPager().findViewWithTag(mContent.getPager().getCurrentItem());
        if(currentPage instanceof  AbsViewStart) {
            handled = ((AbsViewStart) currentPage).onClickBackButton();
        }
        return handled || super.onClickBackButton();
    }

    @Override
    public void setup() {
        removeAllViews();
        init();
    }

    @Override
    protected void onApplyState() {
        super.onApplyState();

        onConfigureActionbar();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the registered pager clears the static reference, so detaching any other pager
        // leaves it alone.
        if(sCurrentPager == this) {
            sCurrentPager = null;
        }
    }

    /**
     * Called from within this class on this state update
     */
    public void onConfigureActionbar() {
        UtilActionbar.configureWithState(getViewContext(), getState(), this::onClickBackButton);
    }

    public static ViewSelStateFullPager getCurrentPager() {
        return sCurrentPager;
    }
}
