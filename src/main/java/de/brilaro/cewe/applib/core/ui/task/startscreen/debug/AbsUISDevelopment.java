/*
 * Provides an abstract development screen that registers as "startscreen" and fills the whole
 * screen with one LayoutFrame. The constructor sets the background, then configures the action bar
 * with an up action and a logo menu, and applies it before adding the frame. Subclasses show their
 * views through setContentView. Layout and measuring are delegated only to that frame. The side
 * menu gains a price-list entry whose categories come from the subclass.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.debug;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.views.ViewImage;
import de.brilaro.android.views.ViewMenuItemIconText;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.log.Log;

import java.util.List;

/**
 * The AbsUISDevelopment is an ultra simple UIS to write your own code for development.
 * It registers itself under the UIS name "startscreen".
 * <br>
 * This UIS provides an own {@link de.brilaro.android.core.ui.layouts.LayoutFrame} object
 * (s. mViewContent) where you can load your own development views just via {@link #setContentView(android.view.View)}.
 */
public abstract class AbsUISDevelopment<UICtrl extends UIController<?>, Activity extends WDYActivity>
        extends AbsUIS<UICtrl, Activity> {

    public static boolean DEBUG_FLIPPING_TILES = true;
    /**
     * The content frame in which the view are attached to or detached from
     */
    private LayoutFrame mViewContent;

    public AbsUISDevelopment(UICtrl controller) throws SwitchingException {
        super(controller, "startscreen");

        // Background color
        setBackgroundColor(controller.getDefaultColorBackground(), false);

        // Actionbar requirement
        UIController.CWActionbarConfigurator configurator = getActionbarConfigurator();
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISDevelopment! (Title: photo studio)");
        // Sets the up-navigation title to "photo studio"; tapping it calls goBackUpAction.
        configurator.setHierarchyUpAction("photo studio", new StandardActionbarConfigurator.OnMenuItemClicked() {
            @Override
            public void onMenuItemClicked(MenuItem menuItem) {
                goBackUpAction();
            }
        });
        configurator.setActionbarMenu(R.menu.main_activity_logo);
        // Runs when the options menu is built. It replaces the logo item's view with a disabled
        // image, and the null check skips this when the menu has no logo item.
        configurator.setListenerOnCreateOptionsMenu(new StandardActionbarConfigurator.ListenerOnCreateOptionsMenu() {
            @Override
            public void onCreateOptionsMenu(Menu menu) {
                final ViewImage iw = new ViewImage(mContext);
                iw.setBitmap(R.drawable.start_logo_corporate_topbar);
                MenuItem tmp = menu.findItem(R.id.logo);
                if (tmp != null) {
                    tmp.setEnabled(false);
                    tmp.setActionView(iw);
                }
            }
        });
        // Must come after all configurator settings, because only applied settings reach the
        // action bar.
        configurator.apply();

        mViewContent = new LayoutFrame(getContext());
        addView(mViewContent);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores l, r and b and sizes the frame from the controller. Example: t=0 on a 1080x1920
        // controller gives the frame bounds (0, 0, 1080, 1920); note that the bottom edge is the
        // height itself, not t plus height.
        int width = ((UIController<?>) mController).getWidth();
        int height = ((UIController<?>) mController).getHeight();
        mViewContent.layout(0, t, width, height);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the parent's measure specs to the frame unchanged.
        mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setContentView(View v) {
        // Replaces whatever the frame currently shows with v, stretched to fill the frame in both
        // directions.
        mViewContent.switchView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        return false;
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    public String getName() {
        return "development";
    }

    /**
     * @return the FutureManager of the controller.
     */
    public FutureManager getFutureManager() {
        // Casts the generic controller to reach getFutureManager.
        UIController<?> controller = (UIController<?>) mController;
        return controller.getFutureManager();
    }

    @Override
    protected List<IOnClickRunnable> getStandardSideMenuItems(boolean alsoPrice, CWProject project) {
        List<IOnClickRunnable> runs = super.getStandardSideMenuItems(alsoPrice, project);
        // Inserts the price-list entry at index 1, right after the first standard item, so the
        // inherited list needs at least one item and must be modifiable. getCategoriesToPricelist
        // is called inside the lambda, so it runs on each click and not at menu build time.
        runs.add(1, new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_pricelist, R.string.nav_prices, () -> ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, (UIController) mController, "Coming from AbsUISDevelopment", getCategoriesToPricelist(), null, project)));
        return runs;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        return true;
    }

    /**
     * The categories handed to the price list each time the menu entry is clicked.
     */
    protected abstract List<PriceListCategories> getCategoriesToPricelist();
}
