/*
 * Builds a tabbed start screen: a navbar-and-pager whose pages come from the Tab enum, each page
 * built by its tab's factory inside an AsyncViewFrame. setup() installs a PagerAdapter over the
 * tab list and a page-change listener that reconfigures the action bar and stores the active tab.
 * It also starts a background task that waits until page 0 exists, then configures the action bar
 * on the main thread and restores a saved tab. Action bar work for each page runs on a forked
 * thread that first joins the previous one, and the PRODUCTS tab's shared onClickSupport callback
 * is set in setup and cleared on detach.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.ui.task.info.ViewCustomerService;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewNavbarAndPager;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewWorkspace;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewChoice_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more.SelectionStateMore;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.util.AsyncViewFrame;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProductsDecor;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.RefObject;

public class ViewFull_MainStart extends AbsViewStart {
    /**
     * Each constant pairs a title string resource with a factory that builds its page. Declaration
     * order is page order, except that the adapter may drop MORE.
     */
    enum Tab {
        PRODUCTS(R.string.tab_products, (context) -> new AsyncViewFrame(context.getContext(), () -> {
            String firstProduct = context.getContext().getString(R.string.startscreen_product_on_first_page);
            // An empty first-product string means the page shows the product choice list seeded
            // with the photobook selection state. Otherwise it shows the choice page of the
            // product named by that string.
            if (firstProduct.isEmpty()) {
                return new ViewChoice_Products(context, Product.PHOTOBOOK.createSelectionState(context)) {
                    @Override
                    public void addDecorViews() {
                        super.addDecorViews();
                        // Tab.PRODUCTS.onClickSupport is read when decor views are added, not when
                        // the page is created, so it sees whatever setup last assigned, or null
                        // after detach.
                        UtilProductsDecor.addDecorViewToPageLayout(context, getContent(), Tab.PRODUCTS.onClickSupport);
                    }
                };
            } else {
                return new ViewSelStateChoicePage(context, Product.fromName(firstProduct).createSelectionState(context)) {
                    @Override
                    public void addDecorViews() {
                        super.addDecorViews();
                        UtilProductsDecor.addDecorViewToPageLayout(context, getContent(), Tab.PRODUCTS.onClickSupport);
                    }
                };
            }
        })) {
            // Uses the same first-product string as the factory, so the tab label matches the page
            // actually shown.
            @Override
            public String getTitle(ViewContext viewContext) {
                String firstProduct = viewContext.getContext().getString(R.string.startscreen_product_on_first_page);
                if (!firstProduct.isEmpty()) {
                    return Product.fromName(firstProduct).getTitle(viewContext);
                }
                return super.getTitle(viewContext);
            }
        },
        @SuppressWarnings("ConstantConditions") PROJECTS(R.string.nav_open, (context) -> new AsyncViewFrame(context.getContext(), () -> {
            return new ViewWorkspace(UIController.getInstance(context.getContext()), ((UIController) UIController.getInstance(context.getContext())).getServiceProjects(), null);
        })),
        SUPPORT(R.string.customer_service, (context) -> new AsyncViewFrame(context.getContext(), () -> {
            return new ViewCustomerService(context.getContext());
        })),
        MORE(R.string.tab_more, (context) -> new AsyncViewFrame(context.getContext(), () -> {
            SelectionStateMore selState = new SelectionStateMore();
            return selState.createChoiceView(context);
        }));

        /**
         * Enum constants are single instances, so every ViewFull_MainStart shares this field.
         * setup assigns it and onDetachedFromWindow nulls it.
         */
        public Runnable onClickSupport;
        int titleResource;
        ViewFactory mViewFactory;

        Tab(int titleResource, ViewFactory viewFactory) {
            this.titleResource = titleResource;
            mViewFactory = viewFactory;
        }

        ViewFactory getViewFactory() {
            return mViewFactory;
        }

        public String getTitle(ViewContext viewContext) {
            return viewContext.getContext().getString(titleResource);
        }

        /**
         * Given the view context, returns the page view that instantiateItem adds to the pager.
         */
        interface ViewFactory {
            View createView(ViewContext viewContext);
        }
    }

    private ViewNavbarAndPager mPager;
    /**
     * Holds the most recently forked action-bar thread; the next setupActionbarForPosition call
     * joins it before doing its own work.
     */
    private Thread mSetupActionBar;
    /**
     * Tab position restored once from storage; stays null when nothing was saved.
     */
    private Integer mSavedTab = null;

    public ViewFull_MainStart(ViewContext context) {
        super(context);
        // Loading and then removing the saved tab means it is applied only once. Later page
        // selections save it again through the listener.
        mSavedTab = UtilStartscreenNew.loadActiveTab(getContext());
        UtilStartscreenNew.removeSavedActiveTab(getContext());
        setup();
    }

    @Override
    public void setup() {
        // Clears the saved selection state and removes existing children, so a second call
        // rebuilds the pager from scratch.
        UtilSelectionState.removeSavedSelectionState(getContext());
        removeAllViews();

        mPager = new ViewNavbarAndPager(getContext()) {
            @Override
            protected void onDetachedFromWindow() {
                // The current item is read before the superclass detach runs. If the user had left
                // the first page, the stored scroll position of the product choice view is reset
                // to 0.
                int selectedItem = getPager().getCurrentItem();
                super.onDetachedFromWindow();
                if (selectedItem != 0) {
                    UtilStartscreenNew.saveLastStartScreenScrollPos(getContext(), ViewChoice_Products.class.getName(), 0);
                }
            }
        };

        mPager.getPager().setOffscreenPageLimit(0);


        mPager.getNavbar().setSmoothScroll(false);
        addView(mPager);
        // Each selection reconfigures the action bar and persists the position, so the next
        // constructed screen can restore it.
        mPager.getPager().addOnPageChangeListener(new ViewPager2.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setupActionbarForPosition(position, mPager.getPager());
                UtilStartscreenNew.saveActiveTab(getContext(), position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //prepare page
        final SettableFuture<Boolean> firstPageInit = SettableFuture.create();

        // The holder lets the adapter's instance initializer publish a callback that needs the
        // adapter's own getTabPosition; it is copied into the Tab afterwards.
        RefObject<Runnable> onClickCustomService = new RefObject<>();
        PagerAdapter adapter = new PagerAdapter() {
            Tab[] tabValues;

            {
                // Jumps to the SUPPORT tab's index in the filtered list and does nothing when the
                // tab is absent (-1).
                onClickCustomService.set(() -> {
                    int pos = getTabPosition(Tab.SUPPORT);
                    if (pos >= 0) {
                        mPager.getPager().setCurrentItem(pos);
                    }
                });
            }

            // Linear search returning the index in the filtered tab list, which can differ from
            // the enum ordinal.
            int getTabPosition(Tab tab) {
                Tab[] tabValues = getTabValues();
                for (int i = 0; i < tabValues.length; i++) {
                    if (tabValues[i] == tab) {
                        return i;
                    }
                }
                return -1;
            }

            // Computed once and cached. With MORE hidden by the boolean resource, the list is
            // PRODUCTS, PROJECTS, SUPPORT, so getCount returns 3 instead of 4.
            Tab[] getTabValues() {
                if (tabValues != null) {
                    return tabValues;
                }
                ArrayList<Tab> tabs = new ArrayList(Arrays.asList(Tab.values()));
                if (!getViewContext().getContext().getResources().getBoolean(R.bool.startscreen_show_tab_more)) {
                    tabs.remove(Tab.MORE);
                }
                return tabValues = tabs.toArray(new Tab[tabs.size()]);
            }

            @Override
            public int getCount() {
                return getTabValues().length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View ret = getTabValues()[position].getViewFactory().createView(getViewContext());
                // The position is used as the tag so that findViewWithTag(position) in
                // setupActionbarForPosition and onClickBackButton can find this page.
                ret.setTag(position);
                container.addView(ret, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Only page 0 completes the future that gates the initial action bar setup.
                if (position == 0) {
                    firstPageInit.set(true);
                }
                return ret;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getTabValues()[position].getTitle(getViewContext());
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself as its key, so identity comparison
                // is enough.
                return view == o;
            }
        };

        // Must run after the adapter is constructed, because the adapter's initializer is what
        // fills the holder.
        Tab.PRODUCTS.onClickSupport = onClickCustomService.get();

        mPager.setAdapter(adapter);

        // Blocks off the main thread until page 0 is built. It then configures the action bar for
        // position 0 on the main thread and moves to the saved tab, if any, and that move triggers
        // the listener again. Failures, including a NullPointerException, are only logged.
        Forked.fork(() -> {
            try {
                if (firstPageInit.get()) {
                    main.run(() -> {
                        setupActionbarForPosition(0, mPager.getPager());
                        if (mSavedTab != null) {
                            mPager.getPager().setCurrentItem(mSavedTab);
                        }
                    });
                }
            } catch (InterruptedException | ExecutionException | NullPointerException e) {
                LoggerFactory.getLogger(getClass()).error("Setup actionbar failed", e);
            }
        });
    }

    /**
     * Synchronized so that reading and replacing mSetupActionBar is atomic between callers. Each
     * new thread joins the previous one, so configurations apply in call order. Returns early
     * while the pager has no children or no adapter.
     */
    private synchronized void setupActionbarForPosition(int position, ViewPager2 pager) {
        if (pager == null || pager.getChildCount() <= 0 || pager.getAdapter() == null) {
            return;
        }
        Thread threadToWait = mSetupActionBar;
        mSetupActionBar = Forked.fork(() -> {
            try {
                if (threadToWait != null){
                    threadToWait.join();
                }
                // If a tag lookup throws, for example because a tagged view is not an
                // AsyncViewFrame, the loop sleeps 1 ms and retries. Otherwise it makes a single
                // pass and breaks.
                while (true) {
                    AsyncViewFrame posViewPrev;
                    AsyncViewFrame posViewNext;
                    AsyncViewFrame posView;
                    try {
                        posViewPrev = (AsyncViewFrame) pager.findViewWithTag(position - 1);
                        posViewNext = (AsyncViewFrame) pager.findViewWithTag(position + 1);
                        posView = (AsyncViewFrame) pager.findViewWithTag(position);
                    } catch (Throwable e) {
                        // views not ready yet, retry
                        Thread.sleep(1);
                        continue;
                    }

                    // The neighbouring pages leave action mode on the main thread; for position 2
                    // these are the pages tagged 1 and 3. Only loaded neighbours are touched.
                    if (posViewPrev != null && posViewPrev.isLoaded() && posViewPrev.getContent() instanceof IActionBarConfigurable) {
                        IActionBarConfigurable actionConf = (IActionBarConfigurable) posViewPrev.getContent();
                        main.run(actionConf::exitActionMode);
                    }
                    if (posViewNext != null && posViewNext.isLoaded() && posViewNext.getContent() instanceof IActionBarConfigurable) {
                        IActionBarConfigurable actionConf = (IActionBarConfigurable) posViewNext.getContent();
                        main.run(actionConf::exitActionMode);
                    }

                    // Unlike the neighbours, the current page is not required to be loaded.
                    // configureMain receives a callback that puts its content into action mode.
                    if (posView != null && posView.getContent() instanceof IActionBarConfigurable) {
                        IActionBarConfigurable actionConf = (IActionBarConfigurable) posView.getContent();
                        main.run(() -> {
                            UtilActionbar.configureMain(getViewContext(), false, () -> {
                                if (actionConf != null) {
                                    actionConf.enterActionMode();
                                }
                            }, null);
                        });
                    } else {
                        LoggerFactory.getLogger(getClass()).error("posView == null! for position: " + position);
                    }
                    // Runs whether or not the current page was found, so the keyboard is closed
                    // after every page switch.
                    main.run(() -> {
                        UtilsAndroid.closeKeyboard(getContext(), getWindowToken());
                    });
                    break;
                }
            } catch (InterruptedException e) {
                LoggerFactory.getLogger(getClass()).error("Setup actionbar failed", e);
            }
        });
    }

    /**
     * Back from any tab other than the first jumps to tab 0 without animation and consumes the
     * event. On tab 0 the event goes to the page content when it is an AbsViewStart, and the
     * superclass handles it if nothing consumed it.
     */
    @Override
    public boolean onClickBackButton() {
        try {
            boolean result = false;
            int currentItem = mPager.getPager().getCurrentItem();
            if (currentItem != 0) {
                mPager.getPager().setCurrentItem(0, false);
                result = true;
            } else {
                AsyncViewFrame v = (AsyncViewFrame) mPager.getPager().findViewWithTag(currentItem);
                if (v != null) {
                    View content = v.getContent();
                    if (content instanceof AbsViewStart) {
                        AbsViewStart absView = (AbsViewStart) content;
                        if (absView.onClickBackButton()) {
                            result = true;
                        }
                    }
                }
            }
            return result || super.onClickBackButton();

        } catch (InterruptedException e) {
            LoggerFactory.getLogger(getClass()).error("Could not go back!", e);
            return super.onClickBackButton();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPager != null) {
            // Dropping the adapter and the shared callback keeps PRODUCTS pages built later from
            // referencing this detached instance's pager.
            mPager.setAdapter(null);
        }
        Tab.PRODUCTS.onClickSupport = null;
    }
}
