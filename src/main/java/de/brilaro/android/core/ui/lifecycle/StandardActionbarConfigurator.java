package de.brilaro.android.core.ui.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import de.brilaro.android.core.R;
import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Configure the tool bar,  the side menu and a action mode.
 *
 * @param <AB> Type of configurator
 */
public class StandardActionbarConfigurator<AB extends StandardActionbarConfigurator> implements ActionbarConfigurator {
    /**
     * Drawer lock mode: locked closed.
     */
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    /**
     * Drawer lock mode: locked open.
     */
    public static final int LOCK_MODE_LOCKED_OPEN = 2;
    /**
     * The drawer isn't locked in any state.
     */
    public static final int LOCK_MODE_UNLOCKED = 0;


    private UIController mController;

    /**
     * A listener to be called, when the action mode is getting destroyed
     */
    public interface ListenerOnDestroyActionMode {
        /**
         * The action mode has been destroyed.
         *
         * @param mode The current action mode
         */
        void onDestroyActionMode(ActionMode mode);
    }

    /**
     * A listener to be called, when the action mode is being build up
     */
    public interface ListenerOnCreateActionMode {
        /**
         * The action mode is currently getting created
         *
         * @param mode The current action mode
         * @param menu The action mode's menu
         */
        void onCreateActionMode(ActionMode mode, Menu menu);

    }

    /**
     * A listener to be called, when the normal options menu is getting build up
     */
    public interface ListenerOnCreateOptionsMenu {
        /**
         * the normal options menu is getting created
         *
         * @param menu the menu to be filled up
         */
        void onCreateOptionsMenu(Menu menu);
    }

    /**
     * A listener to be called, when a menu item has been clicked
     */
    public interface OnMenuItemClicked {
        /**
         * The item has been clicked
         *
         * @param item the clicked menu item
         */
        void onMenuItemClicked(MenuItem item);
    }

    private final int TIMEOUT_DURATION_MS = 500;
    /**
     * The click actions by menu item id.
     */
    private Map<Integer, OnMenuItemClicked> mActions = new TreeMap<>();

    /**
     * The delegated sidemenu adapter.
     */
    private Adapter mSidemenuAdapter;
    /**
     * A delegated Sidemenu custom view
     */
    private View mSidemenuCustomView;
    /*
     * A delegated action bar custom view
     */
    private View mCustomView;
    /**
     * The action bar menu resource id to be attached (as normal menu)
     */
    private Integer mActionbarMenuId;
    /**
     * The options menu listener
     */
    private ListenerOnCreateOptionsMenu mListenerOnCreateOptionsmenu;
    /**
     * The current action mode resource id to be attached
     */
    private Integer mActionModeMenuId;
    /**
     * an action mode custom view to be attached
     */
    private View mActionModeCustomView;
    /**
     * a flag controlling if the action mode should be finished or not (if an action item has been clicked)
     */
    private boolean mFinishActionModeAfterItemSelect;
    /**
     * The current action mode instance
     */
    private ActionMode mActionMode;
    /**
     * The on destroy listener for the action's mode
     */
    private ListenerOnDestroyActionMode mListenerOnDestroyActionMode;
    /**
     * The on create menu listener
     */
    private ListenerOnCreateActionMode mListenerOnCreateActionMode;
    /**
     * The action bar title
     */
    private TextRes mTitle;
    /**
     * The action mode title
     */
    private TextRes mTitleActionMode;
    /**
     * The title color of the toolbar
     */
    private Integer mTitleTextColor;
    /**
     * The timestamp of the last action, which has been dispatched to the callback. This is a filter to avoid
     * to call actions too often or so
     */
    private long mLastAction;
    /**
     * Whether a hierarchy up action has been set for the home button
     */
    private boolean mHomeAsUp;
    /**
     * Whether the current configuration has been applied
     */
    private boolean mApplied = true;
    /**
     * A pending applied check, if any
     */
    private Runnable mRunCheckApplied;
    /**
     * The advanced custom view layout params
     */
    private ActionBar.LayoutParams mLayoutParamsCustView;
    /**
     * Should the side menu slide with the content
     */
    private boolean mShouldSlideContent = false;
    /**
     * Should the side menu height be equal to the screen height
     */
    private boolean mSideMenuShouldHaveFullHeight = false;
    /**
     * Should the toolbar be in front of whats behind the side menu
     */
    private boolean mMoveToolbarInFrontOfSideMenu = false;

    public StandardActionbarConfigurator(UIController controller) {
        super();
        mController = controller;
    }

    /**
     * Clear.
     *
     * @return the ab
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public StandardActionbarConfigurator clear() {
        // The mode is finished while the destroy listener is still set, so the listener can run
        // before it is cleared below.
        finishActionMode();

        mActionbarMenuId = null;
        mTitle = null;
        mTitleTextColor = null;
        mHomeAsUp = false;
        mActions.clear();
        mSidemenuAdapter = null;
        mSidemenuCustomView = null;
        mCustomView = null;
        mListenerOnCreateOptionsmenu = null;
        mActionModeMenuId = null;
        mActionMode = null;
        mFinishActionModeAfterItemSelect = false;
        mListenerOnDestroyActionMode = null;
        mListenerOnCreateActionMode = null;
        mMoveToolbarInFrontOfSideMenu = false;
        // clear() leaves the layout params at MATCH_PARENT on both axes, the same default that
        // setCustomView(View) uses.
        mLayoutParamsCustView = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        return this;
    }



    /**
     * Sets the sidemenu adapter delegate.
     *
     * @param sidemenu the sidemenu
     * @return the ab
     */
    public AB enableSideMenu(Adapter sidemenu) {
        startAppliedCheck();

        mSidemenuAdapter = sidemenu;
        return getThis();
    }

    /**
     * Enable side menu.
     *
     * @param sidemenu the sidemenu
     * @return the ab
     */
    public AB enableSideMenu(ArrayList sidemenu) {
        startAppliedCheck();

        AdapterArray adapter = createAdapterArray();
        adapter.setArray(sidemenu);

        mSidemenuAdapter = adapter;
        return getThis();

    }

    /**
     * Hides the actionbar
     */
    public void hide() {
        ActionBar bar = mController.getActivity().getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }

    }

    /**
     * Shows the actionbar
     */
    public void show() {
        ActionBar bar = mController.getActivity().getSupportActionBar();
        if (bar != null) {
            bar.show();
        }

    }

    /**
     * Enable side menu.
     *
     * @param sidemenu the sidemenu
     * @return the ab
     */
    public AB enableSideMenu(Object[] sidemenu) {
        startAppliedCheck();

        AdapterArray adapter = createAdapterArray();
        adapter.setArray(sidemenu);

        mSidemenuAdapter = adapter;
        return getThis();
    }


    /**
     * Sets a side menu custom view. No icons will be added by the actionbar's behavior.
     *
     * @param sidemenu the sidemenu
     * @return the ab
     */
    public AB enableSideMenu(View sidemenu) {
        startAppliedCheck();
        mSidemenuCustomView = sidemenu;
        return getThis();
    }

    /**
     * Disable the side menu
     *
     * @return the ab
     */
    public AB disableSideMenu() {
        mSidemenuAdapter = null;
        mSidemenuCustomView = null;
        return getThis();
    }

    /**
     * Sets whether the side menu should have full height.
     *
     * @param sideMenuFullHeight true for a full height side menu
     * @return the ab
     */
    public AB setSideMenuToFullHeight(boolean sideMenuFullHeight) {
        startAppliedCheck();
        mSideMenuShouldHaveFullHeight = sideMenuFullHeight;
        return getThis();
    }

    public AB setMoveToolbarInFrontOfSideMenu(boolean moveToolbarInFrontOfSideMenu) {
        startAppliedCheck();
        mMoveToolbarInFrontOfSideMenu = moveToolbarInFrontOfSideMenu;
        return getThis();
    }

    /**
     * Sets if action mode should be finished after action item is selected
     *
     * @param finish true if mode should be finished
     * @return the ab
     */
    public AB setFinishActionModeAfterItemSelect(boolean finish) {
        mFinishActionModeAfterItemSelect = finish;
        return getThis();
    }

    /**
     * Takes care of creating AdapterArrays for the side menu
     *
     * @return the adapter array
     */
    private AdapterArray createAdapterArray() {
        AdapterArray adapter = new AdapterArray(mController.getContext());
        adapter.setEnabledSeparator(true);
        // These are fixed colours for side-menu entries built from arrays. They do not apply to an
        // Adapter or View passed in directly.
        adapter.setTextColor(0xffdddddd);
        adapter.setSeparatorColor(0xff6c6f72);
        return adapter;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        UIViewGroup group = mController.getViewGroup();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            group.getToolBar().setBackgroundDrawable(drawable);
        } else {
            // setBackground exists only from API 16 onwards, so older versions use the deprecated
            // setter.
            group.getToolBar().setBackground(drawable); //16
        }
    }

    public void setBackgroundColor(@ColorInt int color) {
        UIViewGroup group = mController.getViewGroup();
        group.getToolBar().setBackgroundColor(color);
    }

    public void setTitleTextColor(@ColorInt int color) {
        UIViewGroup group = mController.getViewGroup();
        group.getToolBar().setTitleTextColor(color);
        mTitleTextColor = color;
    }

    /**
     * Defines drawing style of actionBar
     *
     * @param respectInLayout whether the toolbar is respected in the layout
     * @return the AB
     */
    public AB setRespectInLayout(boolean respectInLayout) {
        UIViewGroup group = mController.getViewGroup();
        group.getToolBar().setRespectInLayout(respectInLayout);
        group.getToolbar().requestLayout();
        return getThis();
    }

    /**
     * Apply the changes. The current activity will refresh.
     */
    public void apply() {
        final Activity activity = mController.getActivity();
        //MUST not block the UI thread, but we have to make sure, that
        // first the drawers are closed, then the changes are applied

        if (mController.closeSidemenu()) {
            // When the drawer was open, the configuration is applied only after its close
            // animation ends, so the changes are not made while the drawer is moving.
            mController.setDrawerAnimationEndedListener(() -> applyConfiguration(mController.getActivity()));
        } else {
            applyConfiguration(activity);
        }

    }

    @Override
    @TargetApi(11)
    public final void applyConfiguration(final Activity activity) {
        // The work is posted to the controller rather than run directly, so every caller gets it
        // on a later pass and never inside the current call.
        mController.post(new Runnable() {
            @Override
            public void run() {
                runConfig(activity);
            }
        });

    }

    protected void runConfig(Activity activity) {
        // The activity must be an AppCompatActivity with a support action bar. Without a bar this
        // throws.
        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        ActionBar actionBar = compatActivity.getSupportActionBar();
        if (actionBar == null) {
            throw new RuntimeException("the activity does not have an actionbar");
        }

        if (mTitle != null) {
            actionBar.setTitle(mTitle.getText(activity));
            actionBar.setDisplayShowTitleEnabled(true);
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // check sidemenu condition (default or custom)
        if (mSidemenuAdapter == null && mSidemenuCustomView == null) {
            mController.disableSidemenu();

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (!mHomeAsUp) {
                // With no side menu and no up action, the up button stays enabled but its
                // indicator draws nothing. This keeps the home slot laid out while leaving it
                // invisible.
                actionBar.setHomeAsUpIndicator(new Drawable() {
                    @Override
                    public void draw(@NonNull Canvas canvas) {
                        //empty
                    }

                    @Override
                    public void setAlpha(int i) {
                        //empty
                    }

                    @Override
                    public void setColorFilter(@Nullable ColorFilter colorFilter) {
                        //empty
                    }

                    @Override
                    public int getOpacity() {
                        return PixelFormat.OPAQUE;
                    }
                });

            } else {
                // A value of 0 puts back the theme's default up indicator.
                actionBar.setHomeAsUpIndicator(0);
            }

        } else {
            if (mSidemenuCustomView != null)
                mController.enableSidemenuCustom(mSidemenuCustomView, !mHomeAsUp, mSideMenuShouldHaveFullHeight, mMoveToolbarInFrontOfSideMenu);
            else {
                mController.enableSidemenuDefault(mSidemenuAdapter, !mHomeAsUp, mSideMenuShouldHaveFullHeight, mMoveToolbarInFrontOfSideMenu);
            }

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (mCustomView != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutActionBarWithCustomView relLayoutWithCustomView;
            if (mTitle != null) {
                //there is a title set, so we add our own view with the custom view included as child (left aligned)
                if (mCustomView.getParent() != null && mCustomView.getParent() instanceof LayoutActionBarWithCustomView) {
                    relLayoutWithCustomView = (LayoutActionBarWithCustomView) mCustomView.getParent();
                    if (mTitle != null)
                        relLayoutWithCustomView.setTitle(mTitle);
                } else {
                    relLayoutWithCustomView = new LayoutActionBarWithCustomView(mTitle, mCustomView);
                }
                if (mTitleTextColor != null) {
                    relLayoutWithCustomView.setTitleTextColor(mTitleTextColor);
                }
                actionBar.setCustomView(relLayoutWithCustomView, mLayoutParamsCustView);
            } else {
                //there is no title set, so we just add the given view with the given layout params
                actionBar.setCustomView(mCustomView, mLayoutParamsCustView);
            }

        } else {
            //set an empty view, so that the layout does not retain its old custom view
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setCustomView(new View(getController().getContext()));
        }

        // The options menu is rebuilt so that dispatchOnCreateOptionsMenu sees the current
        // mActionbarMenuId.
        compatActivity.supportInvalidateOptionsMenu();
        mApplied = true;
        //see notes at startAppliedCheck
        if (mRunCheckApplied != null) {
            mController.removeCallbacks(mRunCheckApplied);
            mRunCheckApplied = null;
        }
        //kill the old action mode if none is configured, otherwise invalidate it or create a new one
        if (mActionModeMenuId != null || mActionModeCustomView != null) {
            //just invalidate, if its possible
            if (mActionMode != null) {
                mActionMode.invalidate();
            } else {
                // startSupportActionMode can return null when onCreateActionMode returns false.
                // That happens when neither a menu id nor a custom view is set, which is why
                // mActionMode is checked again below.
                mActionMode = compatActivity.startSupportActionMode(new ActionMode.Callback() {

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        if (mActionModeMenuId != null) {
                            activity.getMenuInflater().inflate(mActionModeMenuId, menu);

                            if (mListenerOnCreateActionMode != null) {
                                mListenerOnCreateActionMode.onCreateActionMode(mode, menu);
                            }
                            return true;
                        } else if (mActionModeCustomView != null) {
                            mode.setCustomView(mActionModeCustomView);

                            if (mListenerOnCreateActionMode != null) {
                                mListenerOnCreateActionMode.onCreateActionMode(mode, menu);
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Every invalidate() ends up here. The menu is cleared and rebuilt through
                        // onCreateActionMode, so the current menu id, custom view and create
                        // listener are applied again without duplicate items.
                        menu.clear();
                        return onCreateActionMode(mode, menu);
                    }


                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // While the controller is switching, clicks are consumed and ignored.
                        if (mController.isSwitching())
                            return true;

                        OnMenuItemClicked l = mActions.get(item.getItemId());

                        long current = System.currentTimeMillis();
                        // Action clicks are debounced. A click counts only if more than 500 ms
                        // have passed since the last accepted click. For example, with clicks at
                        // 1000, 1300 and 1600 ms, the second is dropped and the third runs,
                        // because 1600 - 1000 = 600. The timestamp is shared with
                        // dispatchOnOptionsItemSelected, so a toolbar click also blocks an
                        // action-mode click for the same window.
                        if (current - mLastAction > TIMEOUT_DURATION_MS) {
                            mLastAction = current;
                            if (l != null) {
                                l.onMenuItemClicked(item);
                                if (mFinishActionModeAfterItemSelect) {
                                    mode.finish();
                                }
                            }
                        }

                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // The action-mode state is cleared when the mode ends, whether it was
                        // finished by code or by the user. This stops the next runConfig from
                        // starting the mode again unless setActionMode is called first.
                        mActionMode = null;
                        mActionModeMenuId = null;
                        mActionModeCustomView = null;
                        if (mListenerOnDestroyActionMode != null) {
                            mListenerOnDestroyActionMode.onDestroyActionMode(mode);
                        }
                    }
                });
            }

            if (mActionMode != null) {
                if (mTitleActionMode != null) {
                    mActionMode.setTitle(mTitleActionMode.getText(activity));
                }
            }
        } else {
            if (mActionMode != null) {
                // Finishing the mode calls onDestroyActionMode, which clears mActionMode and the
                // action-mode settings.
                mActionMode.finish();
            }
        }
    }

    /**
     * A listener to be called, if the action mode gets finished
     *
     * @param l the listener
     * @return the ab
     */
    public AB setListenerOnDestroyActionMode(ListenerOnDestroyActionMode l) {
        mListenerOnDestroyActionMode = l;
        return getThis();
    }


    /**
     * Sets the menu to be attached to the options menu.
     *
     * @param menuResourceId the menu resource identifier
     * @return the ab
     */
    public AB setActionbarMenu(Integer menuResourceId) {
        startAppliedCheck();
        mActionbarMenuId = menuResourceId;
        return getThis();
    }

    /**
     * Sets the action bar title.
     *
     * @param title the title
     * @return the ab
     */
    public AB setTitle(String title) {
        return setTitle(TextRes.from(title));
    }

    /**
     * Sets the action bar title.
     *
     * @param stringResource the string resource identifier for the string
     * @return the ab
     */
    public AB setTitle(int stringResource) {
        return setTitle(TextRes.from(stringResource));
    }

    /**
     * Sets the title to the app name.
     *
     * @return the AB
     */
    public AB setTitleAppName() {

        // The label is read as a resource id from the application info. It is resolved to a string
        // here, when this method is called.
        int stringAppName = mController.getContext().getApplicationInfo().labelRes;
        return setTitle(mController.getContext().getString(stringAppName));
    }

    /**
     * Set the action bar's title to the given text.
     *
     * @param title the title
     * @return the AB
     */
    public AB setTitle(TextRes title) {
        startAppliedCheck();
        mTitle = title;
        return getThis();
    }

    /**
     * Sets the action mode title.
     *
     * @param title the title
     * @return the ab
     */
    public AB setTitleActionMode(String title) {
        return setTitleActionMode(TextRes.from(title));
    }

    /**
     * Sets the action mode title resource
     *
     * @param stringResource the string resource identifier for the string
     * @return the AB
     */
    public AB setTitleActionMode(int stringResource) {
        return setTitleActionMode(TextRes.from(stringResource));
    }

    /**
     * Sets the title resource
     *
     * @param title the title resources
     * @return the AB
     */
    public AB setTitleActionMode(TextRes title) {
        startAppliedCheck();
        mTitleActionMode = title;
        return getThis();
    }

    /**
     * Simulated a action bar back button, using the home option.
     *
     * @param title    the title
     * @param listener the listener to call on clicked
     * @return the AB
     */
    public AB setHierarchyUpAction(String title, OnMenuItemClicked listener) {
        setTitle(title);
        return setHierarchyUpAction(listener);
    }

    /**
     * Simulated a action bar back button, using the home option.
     *
     * @param stringResource the string resource identifier for the string
     * @param listener       the listener to call on clicked
     * @return the AB
     */
    public AB setHierarchyUpAction(int stringResource, OnMenuItemClicked listener) {
        setTitle(stringResource);
        return setHierarchyUpAction(listener);
    }

    /**
     * Sets a hierarchy up action.
     *
     * @param listener the listener to be called on clicked
     * @return the AB
     */
    public AB setHierarchyUpAction(OnMenuItemClicked listener) {
        startAppliedCheck();
        // Registering the home id and setting mHomeAsUp together makes runConfig keep the default
        // up indicator and pass !mHomeAsUp to the side-menu setup.
        addAction(android.R.id.home, listener);
        mHomeAsUp = true;
        return getThis();
    }

    /**
     * Adds an action to be called, if the given id has been clicked.
     *
     * @param id       the identifier to look for
     * @param listener the entry point for listening
     * @return the AB
     */
    public AB addAction(final int id, final OnMenuItemClicked listener) {
        // A later call with the same id replaces the earlier listener. android.R.id.home is the
        // key used for the up action.
        mActions.put(id, listener);
        return getThis();
    }

    /**
     * Sets a custom view.
     *
     * @param layoutRoot the custom view as its often the case a real layout instance
     * @return the ab
     */
    public AB setCustomView(View layoutRoot) {
        startAppliedCheck();
        mCustomView = layoutRoot;
        mLayoutParamsCustView = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        return getThis();
    }

    /**
     * Sets a custom view.
     *
     * @param layoutRoot the custom view as its often the case a real layout instance
     * @param layout     the layout to control how the view is places. If this value is null, a NullPointerException will be thrown
     * @return the AB
     */
    public AB setCustomView(View layoutRoot, ActionBar.LayoutParams layout) {
        startAppliedCheck();
        // The applied flag is already cleared before this null check, so a rejected call still
        // marks the configuration as not applied.
        if (layout == null) {
            throw new NullPointerException();
        }
        mCustomView = layoutRoot;
        mLayoutParamsCustView = layout;
        return getThis();
    }

    /**
     * Offers the opportunity to dispatch the options menu creation. A call to this method will
     * need {@link #dispatchOnOptionsItemSelected(android.view.MenuItem)} as well.
     *
     * @param act  the current activity
     * @param menu the own instance of the menu to be filled up
     * @return true, if an action bar menu has been inflated, otherwise false
     */
    public boolean dispatchOnCreateOptionsMenu(Activity act, Menu menu) {
        // Returns false when no menu id is set, so the caller can fall back to its own menu
        // handling.
        if (mActionbarMenuId != null) {
            act.getMenuInflater().inflate(mActionbarMenuId, menu);

            if (mListenerOnCreateOptionsmenu != null) {
                mListenerOnCreateOptionsmenu.onCreateOptionsMenu(menu);
            }
            return true;
        }
        return false;
    }

    /**
     * See {@link #dispatchOnCreateOptionsMenu(Activity,Menu)} to understand the basic concept
     *
     * @param item the selected menu item
     * @return true, if an action has been called for the item
     */
    public boolean dispatchOnOptionsItemSelected(MenuItem item) {
        if (mController.isSwitching())
            return false;

        long current = System.currentTimeMillis();
        // This uses the absolute difference, so a clock that jumps backwards by more than 500 ms
        // still lets a click through. The timestamp is updated before the lookup, so a click with
        // no registered action still starts a new 500 ms window.
        if (Math.abs(current - mLastAction) > TIMEOUT_DURATION_MS) {
            mLastAction = current;
            OnMenuItemClicked l = mActions.get(item.getItemId());
            if (l != null) {
                l.onMenuItemClicked(item);
                return true;
            }

        }
        return false;
    }

    public boolean dispatchOnContextItemSelected(MenuItem item) {
        return dispatchOnOptionsItemSelected(item);
    }

    /**
     * Sets a custom menu for action modes.
     *
     * @param menuResourceId the menu resource identifier
     * @return the AB
     */
    public AB setActionMode(Integer menuResourceId) {

        mActionModeMenuId = menuResourceId;
        return getThis();
    }

    /**
     * Sets a custom view as an action modes.
     *
     * @param customView the custom view
     * @return the AB
     */
    public AB setActionMode(View customView) {

        mActionModeCustomView = customView;
        return getThis();
    }

    /**
     * Attempts to finish the current action mode any possible.
     *
     * @return true, if there was an action mode, which has been really finished, otherwise false
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean finishActionMode() {
        // Action modes are only finished on Honeycomb and later. On older versions this returns
        // false.
        if (API.isHoneycomb()) {
            if (mActionMode != null) {
                mActionMode.finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the listener for 'onCreateOptionMenu'.
     *
     * @param l the listener
     * @return the AB
     */
    public AB setListenerOnCreateOptionsMenu(ListenerOnCreateOptionsMenu l) {

        mListenerOnCreateOptionsmenu = l;
        return getThis();
    }

    /**
     * Sets a 'on create action mode listener'.
     *
     * @param l the listener
     * @return the AB
     */
    public AB setListenerOnCreateActionMode(ListenerOnCreateActionMode l) {

        mListenerOnCreateActionMode = l;
        return getThis();
    }

    /**
     * Checks if the current {@link StandardActionbarConfigurator#apply()} has been executed or applied.
     *
     * @return true if apply has been executed.
     */
    private boolean isApplied() {
        return mApplied;
    }

    /**
     * Gets the controller.
     *
     * @return the controller
     */
    protected final UIController getController() {
        return mController;
    }

    /**
     * Marks the configuration as not applied, unless an applied check is already pending. The apply
     * method removes a pending check.
     */
    private void startAppliedCheck() {
        // While a check is pending, the applied flag is left as it is. runConfig removes the
        // pending check and sets the flag to true.
        if (mRunCheckApplied != null) {
            return;
        }
        mApplied = false;

    }

    /**
     * Open the sidemenu
     *
     * @return true if the drawer view was found
     */
    public boolean openSidemenu() {
        return mController.openSidemenu();
    }

    /**
     * Close the sidemenu
     *
     * @return true if the drawer view was found
     */
    public boolean closeSidemenu() {
        return mController.closeSidemenu();
    }

    /**
     * Toggle the sidemenu
     *
     * @return the result of the controller's toggle
     */
    public boolean toggleSidemenu() {
        return mController.toggleSidemenu();
    }

    /**
     * Checks if the action mode is currently active
     *
     * @return true, if the action mode is active
     */
    public boolean isActionModeActive() {
        return mActionMode != null;
    }

    /**
     * Returns toolbar height in pixel size
     *
     * @return the height
     */
    public int getToolbarHeight() {
        return mController.getViewGroup().getToolBarHeight();
    }

    public boolean getSlideContent() {
        return mShouldSlideContent;
    }

    public void setSlideContent(boolean slideContent) {
        mShouldSlideContent = slideContent;
    }

    public void setSideMenuMargin(int margin) {
        mController.setSideMenuMargin(margin);
    }

    public int getSideMenuMargin() {
        return mController.getSideMenuMargin();
    }

    public void setSideMenuWidth(int width) {
        mController.setSideMenuLayoutParamsWidth(width);
    }

    public void setSideMenuDrawerLayoutMode(int mode) {
        mController.setSideMenuDrawerLayoutMode(mode);
    }

    /**
     * The cast is unchecked. It is correct only when AB is the runtime class of this configurator.
     */
    @SuppressWarnings("unchecked")
    private AB getThis() {
        return (AB) this;
    }



    /**
     * A default action bar layout based on a default layout with title left, and optional view right of it
     */
    private static class LayoutActionBarWithCustomView extends ViewGroup {
        private final View mCustomView;
        private TextView mViewTitle;

        public LayoutActionBarWithCustomView(int titleId, View customView) {
            this(TextRes.from(titleId), customView);
        }

        public LayoutActionBarWithCustomView(String title, View customView) {
            this(TextRes.from(title), customView);
        }

        public LayoutActionBarWithCustomView(View customView) {
            this((TextRes) null, customView);
        }

        public LayoutActionBarWithCustomView(TextRes title, View customView) {
            super(customView.getContext());

            // A view can have only one parent. It is taken out of its old parent before being
            // added here, and an error is logged.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
                if (title != null) {
                    Log.e(getClass(), "ERROR: Tried to add a custom view, which already has a parent!!! (Title: " + title.getText(customView.getContext()) + ")");
                } else {
                    Log.e(getClass(), "ERROR: Tried to add a custom view, which already has a parent!!! (Title: null)");
                }
            }

            mCustomView = customView;
            addView(mCustomView);

            Context context = customView.getContext();
            if (title != null) {
                mViewTitle = new TextView(context);
                mViewTitle.setSingleLine(true);
                mViewTitle.setTextSize(18f);
                mViewTitle.setGravity(Gravity.CENTER_VERTICAL);
                mViewTitle.setTextColor(context.getResources().getColor(R.color.actionbar_text_color));
                mViewTitle.setText(title.getText(context));
                mViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
                addView(mViewTitle);
            }
        }

        /**
         * mViewTitle exists only when the wrapper was built with a title. In this class a wrapper
         * is only built from runConfig when mTitle is not null, so this and setTitleTextColor have
         * a title view to work on.
         */
        public void setTitle(@NonNull TextRes title) {
            mViewTitle.setText(title.getText(getContext()));
        }

        public void setTitleTextColor(@ColorInt int color) {
            mViewTitle.setTextColor(color);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int height = getMeasuredHeight();
            int top;
            int bottom;
            int left = 0;
            int right = 0;

            if (mViewTitle != null) {
                // The title is centred vertically. For example, a height of 56 and a title height
                // of 20 give top = 18 and bottom = 38.
                top = height / 2 - mViewTitle.getMeasuredHeight() / 2;
                bottom = top + mViewTitle.getMeasuredHeight();
                mViewTitle.layout(left, top, left + mViewTitle.getMeasuredWidth(), bottom);
                right += mViewTitle.getMeasuredWidth();
            }

            top = height / 2 - mCustomView.getMeasuredHeight() / 2;
            bottom = top + mCustomView.getMeasuredHeight();
            // The custom view starts one padding to the right of the title, or one padding from
            // the left edge when there is no title.
            left = right + UIProperties.GetPadding();
            right = left + mCustomView.getMeasuredWidth();
            mCustomView.layout(left, top, right, bottom);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);

            //measure title itself
            {
                // The title may take up to the full width. Its measured width is then subtracted
                // from the custom view's share, so the title is measured first.
                int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                if (mViewTitle != null)
                    mViewTitle.measure(widthSpec, heightSpec);
            }

            //measure custom view
            {
                // The custom view gets exactly the width left after the title and one padding. For
                // example, a width of 1080 with a 300 px title and 16 px padding gives 764 px.
                int widthSpec = MeasureSpec.makeMeasureSpec(
                        width - (mViewTitle != null ? mViewTitle.getMeasuredWidth() : 0) - UIProperties.GetPadding(), MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                mCustomView.measure(widthSpec, heightSpec);
            }

            setMeasuredDimension(width, height);
        }

    }


}
