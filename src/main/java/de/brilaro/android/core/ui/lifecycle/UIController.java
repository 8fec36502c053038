/*
 * Hosts one activity's user-interface states inside a drawer layout and lets each state reach the
 * window, side menu, storage and futures without touching those objects directly. The constructor
 * builds a UIViewGroup, which shows the current state, toolbar and history, and places it inside a
 * FullDrawerLayout that getContentView returns; most public methods simply forward to the view
 * group. The side menu is a child of that drawer layout, driven by an ActionBarDrawerToggle
 * created in enableSidemenu and torn down in disableSidemenu. saveData, loadData and removeData
 * lock the data key on the calling thread, then run a jkvc session on GCD, which unlocks the key
 * when it finishes. Futures are wrapped through the FutureManager passed in at construction.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import de.brilaro.android.core.R;
import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.android.core.utils.UtilReflection;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.core.mbus.meta.SignalInvocation;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

import std.Features;
import std.concurrent.Exec;

/**
 * The UIController is an abstraction of the AbsUserInterfaceState. There are states, which are driven by, e.g. views.
 * There are state independent things on UI level, e.g. an overlay or session based things.
 */
@SuppressWarnings("unchecked")
public abstract class UIController<CustomActivity extends AppCompatActivity>
        implements UIViewGroup.UIViewGroupListener {
    /**
     * Read once per controller by the mSideMenuStatesProxy field initializer, so assigning a new
     * name afterwards only affects controllers created later.
     */
    public static String UICONTRLLER_SIDE_MENU_STATES_DEFAULT_MESSAGE_BUS =
            "UIController_SideMenuStates";

    /**
     * Kept as a single instance, so every postRequestLayout call enqueues the same Runnable object
     * on the main-looper handler.
     */
    private Runnable mRunRequestLayout = () -> requestLayout();
    /**
     * Controller-level switch: when false, areStateSwitchAnimsEnabled returns false without asking
     * the view group.
     */
    private boolean mUISSwitchAnimationsEnabled = true;
    /**
     * Data keys whose save, load or remove task is still pending, guarded by this set's own
     * monitor. The key alone is locked, not the keyspace or storage kind, so the same key name in
     * two keyspaces, or in transient and persistent storage, still waits for the other operation
     * to finish.
     */
    final Set<String> mLockedKeys = new TreeSet<>();
    /**
     * The activity passed to the constructor; used for window flags, resources, the files
     * directory, the fragment manager and as the Context for created views.
     */
    protected CustomActivity mContext;
    /**
     * Drawer child currently used as side menu, or null. Whenever mSideMenuToggle is non-null this
     * is non-null too, because enableSidemenu assigns it before creating the toggle and
     * clearSidemenu nulls it only after disableSidemenu.
     */
    private View mSideMenuView;
    /**
     * Non-null only while a side menu is enabled; openSidemenu, closeSidemenu and toggleSidemenu
     * return false while it is null.
     */
    private ActionBarDrawerToggle mSideMenuToggle;
    /**
     * Offset applied by the last zero-length TranslateAnimation before Honeycomb; it becomes the
     * start of the next one, so the content moves on from where it was instead of jumping back to
     * zero.
     */
    private float mLastTranslate = 0.0f;
    /**
     * Drawer width used only by enableSidemenuCustom; setSideMenuLayoutParamsWidth affects later
     * calls, not a menu that is already installed.
     */
    private int mSideMenuLayoutParamsWidth = DrawerLayout.LayoutParams.WRAP_CONTENT;
    /**
     * Created on the main looper, so post, postDelayed and removeCallbacks run their work on the
     * main thread whatever thread calls them.
     */
    private Handler mHandler;

    /**
     * Called by the UIViewGroup, which gets this controller as listener in the constructor; the
     * empty body means subclasses override it to react to state switches.
     */
    @Override
    public void onSetState(final Class<? extends AbsUserInterfaceState> oldState,
                           final Class<? extends AbsUserInterfaceState> newState) {

    }

    public void onCrash(Thread thread, Throwable throwable) {
        mUIViewGroup.dispatchOnCrash(thread, throwable);
    }


    /**
     * Drawer events republished on the message bus. The constructor's drawer listener calls each
     * method once per matching DrawerLayout event, but only until enableSidemenu installs the
     * toggle as the drawer listener in its place.
     */
    public interface SideMenuStates {
        @SignalInvocation
        public void onDrawerSlide();

        @SignalInvocation
        public void onDrawerOpened();

        @SignalInvocation
        public void onDrawerClosed();

        @SignalInvocation
        public void onDrawerStateChanged(int newState);
    }
    /**
     * Looked up from the standard bus during field initialization, which runs before the
     * constructor body registers the drawer listener that calls it; that listener checks it for
     * null before each call.
     */
    private SideMenuStates mSideMenuStatesProxy = MessageBusFactory.getStandardBus().getService
            (UICONTRLLER_SIDE_MENU_STATES_DEFAULT_MESSAGE_BUS, SideMenuStates.class);

    /**
     * Applies the flags once, without the delayed second application.
     */
    public void setWindowToFullscreen(boolean fullscreen) {
        setWindowToFullscreen(fullscreen, false);
    }

    /**
     * The two window flags are always set as a pair, one set and the other cleared, so the window
     * never carries both at once; requestLayout on the drawer layout then makes it remeasure
     * against the changed window size.
     */
    protected void setWindowToFullscreen(boolean fullscreen, boolean isForceOnFinish) {
        if (fullscreen) {
            mContext.getWindow().
                    setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mContext.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getContentView().requestLayout();

            // Posts the same flag change and layout request again 5000 milliseconds later on the
            // main thread, so a flag change made by something else in between is overridden once
            // more.
            if (isForceOnFinish) {
                Exec.post(Exec.inMain(), 5000, TimeUnit.MILLISECONDS).submit(() -> {
                    mContext.getWindow().
                            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mContext.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getContentView().requestLayout();
                });
            }

        } else {
            mContext.getWindow().
                    setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            mContext.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getContentView().requestLayout();

            // Same delayed second application as in the fullscreen branch, with the flags
            // reversed.
            if (isForceOnFinish) {
                Exec.post(Exec.inMain(), 5000, TimeUnit.MILLISECONDS).submit(() -> {
                    mContext.getWindow().
                            setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    mContext.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getContentView().requestLayout();
                });
            }
        }
    }

    /**
     * Receives critical errors; its return value becomes the result of
     * dispatchCriticalErrorSwitch.
     */
    public interface ErrorHandler {
        boolean onCriticalErrorSwitch(Throwable th);
    }

    /**
     * While null, dispatchCriticalErrorSwitch returns false.
     */
    private ErrorHandler mErrorHandler;

    /**
     * Called after the drawer has closed, from the constructor's drawer listener or from the
     * toggle's onDrawerClosed, whichever is installed at the time.
     */
    public interface DrawerAnimationEndedListener {
        void onDrawerAnimationEnded();
    }

    /**
     * Only read by areStateSwitchAnimsEnabled; takes effect for switches that ask after this call.
     */
    public void setUISSwitchAnimationsEnabled(boolean enabled) {
        this.mUISSwitchAnimationsEnabled = enabled;
    }

    private DrawerAnimationEndedListener animListener;

    public void setDrawerAnimationEndedListener(DrawerAnimationEndedListener listener) {
        this.animListener = listener;
    }

    /**
     * Called lazily by getActionbarConfigurator; subclasses can override it to supply their own
     * configurator, which is then handed to the toolbar here as well.
     */
    protected StandardActionbarConfigurator createActionbarConfigurator() {
        final StandardActionbarConfigurator actionbarConfigurator =
                new StandardActionbarConfigurator(this);
        prohibitClickThroughActionMode(actionbarConfigurator);
        return actionbarConfigurator;
    }

    /**
     * Hands the configurator to the toolbar, if there is one.
     *
     * @param actionbarConfigurator
     */
    protected void prohibitClickThroughActionMode(
            final StandardActionbarConfigurator actionbarConfigurator) {
        // Both the view group and its toolbar must exist; otherwise the configurator is only
        // returned to the caller and the toolbar does not receive it.
        if (mUIViewGroup != null && mUIViewGroup.getToolBar() != null) {
            mUIViewGroup.getToolbar().setActionBarConfigurator(actionbarConfigurator);
        }
    }

    public CustomActivity getContext() {
        return mContext;
    }

    public final void post(final Runnable runnable) {
        mHandler.post(runnable);
    }

    public final void removeCallbacks(final Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    /**
     * The delay is in milliseconds and counts from this call, measured on the main-looper handler.
     */
    public final void postDelayed(final Runnable runnable, final int delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public final void setEnabled(final boolean enabled) {
        mUIViewGroup.setEnabled(enabled);
    }

    public final int getWidth() {
        return mUIViewGroup.getWidth();
    }

    public final int getHeight() {
        return mUIViewGroup.getHeight();
    }

    /**
     * Package-level access to the view group's children, so code in this package can place views
     * next to the state views without reaching the view group itself.
     */
    final void addView(final View view, final int index) {
        mUIViewGroup.addView(view, index);
    }

    final void addView(final View view, final ViewGroup.LayoutParams params) {
        mUIViewGroup.addView(view, params);
    }

    final IBinder getWindowToken() {
        return mUIViewGroup.getWindowToken();
    }

    final int getChildCount() {
        return mUIViewGroup.getChildCount();
    }

    final View getChildAt(final int index) {
        return mUIViewGroup.getChildAt(index);
    }

    void removeView(final View view) {
        mUIViewGroup.removeView(view);
    }

    /**
     * Returns the standard action bar configurator, creating it on first use.
     */
    public StandardActionbarConfigurator getActionbarConfigurator() {
        // The dispatch methods read the field, not this getter, so until the first call here they
        // fall back to the view group.
        if (null == mActionbarConfigurator)
            mActionbarConfigurator = createActionbarConfigurator();
        return mActionbarConfigurator;
    }

    private StandardActionbarConfigurator mActionbarConfigurator;

    /**
     * clear empties the configuration and apply pushes the empty result to the action bar; the
     * side menu is then removed completely, including its view reference.
     */
    final void clearActionBar() {
        if (mActionbarConfigurator != null) {
            mActionbarConfigurator.clear();
            mActionbarConfigurator.apply();
        }
        clearSidemenu();
    }

    /**
     * Pops entries one at a time with popBackStackImmediate, so each pop has finished before the
     * count is read again.
     */
    final void clearFragmentsBackstack() {
        //we cleanup if someone forgot

        final FragmentManager fm = mContext.getSupportFragmentManager();
        int oldcount = fm.getBackStackEntryCount();
        while (fm.getBackStackEntryCount() != 0) {
            fm.popBackStackImmediate();
            // Progress check: with 3 entries, a pop that leaves 2 updates oldcount and loops; a
            // pop that leaves 3 logs a warning and returns, since looping further would never end.
            if (oldcount != fm.getBackStackEntryCount()) {
                oldcount = fm.getBackStackEntryCount();
            } else {
                //give up instead of looping endlessly
                LoggerFactory.getLogger(getClass()).warn("failed to clear the fragmentManager: he does not obey");
                return;
            }
        }
    }

    /**
     * Example: keyspace "com.a.S" gives provider "p_com.a.S", registered on first use with the
     * directory uictrl under the app's files directory; every persistent keyspace shares that
     * directory. The mkdirs result is not checked, so exists() covers both a newly created and an
     * already present directory, and failure throws InternalError.
     */
    protected Session getStoragePersistent(final String keyspace) {
        final String sessionManagerName = "p_" + keyspace;
        if (!SessionManager.hasSessionProvider(sessionManagerName)) {
            final File file = new File(mContext.getFilesDir(), "uictrl");
            file.mkdirs();
            if (!file.exists()) {
                throw new InternalError("failed to access " + file);
            }

            new DiskSessionProviderBuilder().setDirectory(file).register(sessionManagerName);
        }

        // Each call opens a new session; saveData, loadData and removeData close it in a finally
        // block.
        return SessionManager.createSession(sessionManagerName);
    }

    /**
     * The "t_" prefix keeps the in-memory provider apart from the disk provider of the same
     * keyspace, so "com.a.S" maps to "t_com.a.S" here and "p_com.a.S" above.
     */
    protected Session getStorageTransient(final String keyspace) {
        final String sessionManagerName = "t_" + keyspace;
        if (!SessionManager.hasSessionProvider(sessionManagerName)) {

            new MemSessionProviderBuilder().register(sessionManagerName);
        }
        return SessionManager.createSession(sessionManagerName);
    }

    public int getCurrentOrientation() {
        return mUIViewGroup.getCurrentOrientation();
    }

    /**
     * Blocks the caller while another operation holds the key. wait releases the monitor, and the
     * loop checks again after every wakeup, because notifyAll wakes waiters for all keys. If
     * interrupted, the exception leaves without the key being added.
     */
    private void lockKey(final String key) throws InterruptedException {
        synchronized (mLockedKeys) {
            while (mLockedKeys.contains(key))
                mLockedKeys.wait();
            mLockedKeys.add(key);
        }
    }

    private
    void unlockKey(final String key) {
        // Removal and notifyAll happen under the same monitor, so no waiter can miss the release;
        // each woken waiter checks its own key again.
        synchronized (mLockedKeys) {
            mLockedKeys.remove(key);
            mLockedKeys.notifyAll();
        }
    }

    /**
     * The key is locked on the calling thread before submission and released by the task when it
     * finishes, so a second save, load or remove of the same key blocks its caller until this task
     * ends. An interrupt while waiting becomes InterruptedRuntimeException with no lock held.
     */
    public ListenableFuture<Void> saveData(final String dataKey, final String keyspace, final Object data,
                                           final boolean isTransient) {
        try {
            lockKey(dataKey);
        }
        catch (final InterruptedException e) {
            throw new InterruptedRuntimeException();
        }
        boolean errorSubmitting = true;
        try {
            // The name given to GCD joins the operation and the keyspace, for example
            // "saveData_com.a.S".
            final ListenableFuture<Void> future = GCD.submit("saveData_" + keyspace, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        // The value is stored under the entry field "value", the same field
                        // loadData reads back.
                        final Session session = isTransient ? getStorageTransient(keyspace) : getStoragePersistent(keyspace);
                        try {
                            final Entry entry = new Entry();
                            entry.setObject("value", data);
                            session.put(dataKey, entry);
                        }
                        finally {
                            // The session is closed even if put throws, and the key is unlocked in
                            // the outer finally even if opening the session throws; the exception
                            // then propagates out of call.
                            session.close();
                        }
                    }
                    finally {
                        unlockKey(dataKey);
                    }
                    return null;
                }
            });
            // Reached only after submit has returned, so if submit throws the flag stays true and
            // the finally below releases the key, which would otherwise never be unlocked because
            // the task never runs.
            errorSubmitting = false;
            return future;
        }
        finally {
            if (errorSubmitting) {
                unlockKey(dataKey);
            }
        }
    }

    /**
     * Same locking and unlocking as saveData; the future yields the stored "value" field, or null
     * when the session has no result for the key.
     */
    public ListenableFuture<Object> loadData(final String dataKey, final String keyspace, final boolean isTransient) {
        try {
            lockKey(dataKey);
        }
        catch (final InterruptedException e) {
            throw new InterruptedRuntimeException();
        }
        boolean errorSubmitting = true;
        try {
            final ListenableFuture<Object> future = GCD.submit("loadData_" + keyspace, () -> {
                try {
                    final Session session = isTransient ? getStorageTransient(keyspace) : getStoragePersistent(keyspace);
                    try {
                        final Result result = session.get(dataKey);
                        // An absent key resolves to null rather than an exception.
                        if (result == null) {
                            return null;
                        }
                        return result.getObject("value");
                    }
                    finally {
                        session.close();
                    }
                }
                finally {
                    unlockKey(dataKey);
                }
            });
            errorSubmitting = false;
            return future;
        }
        finally {
            if (errorSubmitting) {
                unlockKey(dataKey);
            }
        }
    }

    /**
     * Same locking and unlocking as saveData; the task removes the key from the chosen session and
     * yields null.
     */
    public ListenableFuture<Void> removeData(final String dataKey, final String keyspace, final boolean isTransient) {
        try {
            lockKey(dataKey);
        }
        catch (final InterruptedException e) {
            throw new InterruptedRuntimeException();
        }
        boolean errorSubmitting = true;
        try {
            final ListenableFuture<Void> future = GCD.submit("removeData_" + keyspace, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        final Session session = isTransient ? getStorageTransient(keyspace) : getStoragePersistent(keyspace);
                        try {
                            session.remove(dataKey);
                        }
                        finally {
                            session.close();
                        }

                    }
                    finally {
                        unlockKey(dataKey);
                    }
                    return null;
                }
            });
            errorSubmitting = false;
            return future;
        }
        finally {
            if (errorSubmitting) {
                unlockKey(dataKey);
            }
        }
    }

    /**
     * The state-based overloads use the state's fully qualified class name as keyspace, so the
     * instance and Class overloads for the same state reach the same data: an instance of com.a.S
     * and com.a.S.class both map to keyspace "com.a.S".
     */
    public ListenableFuture<Void> saveDataTransient(final String dataKey, final AbsUserInterfaceState<?> uis,
                                                    final
                                                    Object data) {
        return saveData(dataKey, uis.getClass().getName(), data, true);
    }

    public ListenableFuture<Void> saveDataTransient(final String dataKey,
                                                    final
                                                    Class<? extends
                                                            AbsUserInterfaceState> uis,
                                                    final Object data) {
        return saveData(dataKey, uis.getName(), data, true);
    }

    public ListenableFuture<Object> loadDataTransient(final String dataKey, final AbsUserInterfaceState<?> uis) {
        return loadData(dataKey, uis.getClass().getName(), true);
    }

    public ListenableFuture<Object> loadDataTransient(final String dataKey,
                                                      final
                                                      Class<? extends
                                                              AbsUserInterfaceState> uis) {
        return loadData(dataKey, uis.getName(), true);
    }

    public ListenableFuture<Void> removeDataTransient(final String dataKey, final AbsUserInterfaceState<?> uis) {
        return removeData(dataKey, uis.getClass().getName(), true);
    }

    public ListenableFuture<Void> removeDataTransient(final String dataKey,
                                                      final
                                                      Class<? extends
                                                              AbsUserInterfaceState> uis) {
        return removeData(dataKey, uis.getName(), true);
    }

    /**
     * Removes from the disk-backed keyspace of the state class, not the in-memory one.
     */
    public ListenableFuture<Void> removeDataPersistent(final String dataKey, final AbsUserInterfaceState<?> uis) {
        return removeData(dataKey, uis.getClass().getName(), false);
    }

    public ListenableFuture<Void> removeDataPersistent(final String dataKey,
                                                       final
                                                       Class<? extends
                                                               AbsUserInterfaceState> uis) {
        return removeData(dataKey, uis.getName(), false);
    }

    public ListenableFuture<Void> saveDataPersistent(final String dataKey,
                                                     final Class<? extends
                                                             AbsUserInterfaceState> uis,
                                                     final Object data) {
        return saveData(dataKey, uis.getName(), data, false);
    }

    /**
     * Delegates through the state's class, so it matches the Class overload exactly.
     */
    public ListenableFuture<Void> saveDataPersistent(final String dataKey, final AbsUserInterfaceState<?> uis,
                                                     final Object data) {
        return saveDataPersistent(dataKey, uis.getClass(), data);
    }

    public ListenableFuture<Object> loadDataPersistent(final String dataKey, final AbsUserInterfaceState<?> uis) {
        return loadDataPersistent(dataKey, uis.getClass());
    }

    public ListenableFuture<Object> loadDataPersistent(final String dataKey,
                                                       final
                                                       Class<? extends
                                                               AbsUserInterfaceState> uis) {
        return loadData(dataKey, uis.getName(), false);
    }

    /**
     * The zone is used directly as keyspace, so a zone equal to a state's class name shares that
     * state's persistent data.
     */
    public ListenableFuture<Void> saveDataPersistent(final String dataKey, final String zone, final Object data) {
        return saveData(dataKey, zone, data, false);
    }

    public ListenableFuture<Object> loadDataPersistent(final String dataKey, final String zone) {
        return loadData(dataKey, zone, false);
    }

    /**
     * Created in the constructor and never reassigned; it is the first child of mLayoutMenuUIC and
     * receives most calls forwarded by this controller.
     */
    private UIViewGroup mUIViewGroup;

    boolean isSwitching() {
        return mUIViewGroup.isSwitching();
    }

    public String logAction(final String action) {
        return mUIViewGroup.logAction(action);
    }

    public String logActionAndNextState(final String action, final String nextState) {
        return mUIViewGroup.logActionAndNextState(action, nextState);
    }

    public Class<? extends AbsUserInterfaceState<?>> getLastStateFromHistory() {
        return mUIViewGroup.getLastStateFromHistory();
    }

    /**
     * Closes an open side menu before marking the direction; the result reports whether a menu was
     * actually closed.
     */
    final boolean setGoingReverse() {
        final boolean closedSidemenu = closeSidemenu();
        mUIViewGroup.setGoingReverse();
        return closedSidemenu;
    }

    final boolean setGoingForward() {
        final boolean closedSidemenu = closeSidemenu();
        mUIViewGroup.setGoingForward();
        return closedSidemenu;
    }

    /**
     * Returns false only when the history is empty. Otherwise it schedules the switch with a
     * factory that rebuilds the previous state and returns true at once, even if that factory
     * later yields null; reflection failures are printed and make the factory return null.
     */
    public final boolean goBackward() {
        final Class<? extends AbsUserInterfaceState<?>> lastStateFromHistory =
                mUIViewGroup.getLastStateFromHistory();

        if (null == lastStateFromHistory)
            return false;
        // The history bundle is read now, so the factory restores the values present when
        // goBackward was called, not those present when the switch runs.
        final Bundle lastInstanceFromHistory = mUIViewGroup.getLastInstanceFromHistory();
        setGoingBackward(() -> {
            try {
                return onGoBackward(lastStateFromHistory, lastInstanceFromHistory);
            }
            catch (InstantiationException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        });
        return true;
    }

    /**
     * Tries three argument lists in turn, checking each result for null: the controller with the
     * saved bundle, the controller with a text argument, then the controller alone. Only the first
     * gets the bundle at creation; the other two receive it through onRestoreInstanceState.
     * Returns null when no attempt produces a state.
     */
    protected AbsUserInterfaceState onGoBackward(final Class<? extends
            AbsUserInterfaceState<?>> lastStateFromHistory,
                                                 final Bundle lastInstanceFromHistory
    ) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException,
            InstantiationException {
        final AbsUserInterfaceState uis =
                UtilReflection.newInstanceOrNull(lastStateFromHistory, this, lastInstanceFromHistory);
        if (null != uis) {
            return uis;
        }

        final AbsUserInterfaceState uis2 =
                UtilReflection.newInstanceOrNull(lastStateFromHistory, this, "going back");
        if (null != uis2) {
            uis2.onRestoreInstanceState(lastInstanceFromHistory);
            return uis2;
        }

        final AbsUserInterfaceState uis3 = UtilReflection.newInstanceOrNull(lastStateFromHistory, this);
        if (uis3 != null) {
            uis3.onRestoreInstanceState(lastInstanceFromHistory);
            return uis3;
        }

        return null;
    }

    /**
     * The factory is passed on to the view group, which decides when to call it.
     */
    public final void setGoingBackward(final AbsUserInterfaceState.OnSwitchState onSwitchState) {
        mUIViewGroup.setGoingBackward(onSwitchState);
    }

    public final void setGoingForward(final AbsUserInterfaceState.OnSwitchState onSwitchState) {
        mUIViewGroup.setGoingForward(onSwitchState);
    }


    public boolean isExecutingStateSwitch() {
        return mUIViewGroup.isExecutingStateSwitch();
    }

    public final boolean isGoingReverse() {
        return mUIViewGroup.isGoingReverse();
    }

    public final boolean isGoingForward() {
        return mUIViewGroup.isGoingForward();
    }

    public CustomActivity getActivity() {
        return mContext;
    }

    /**
     * The key and button dispatchers return the view group's answer, which tells the caller
     * whether the event was consumed.
     */
    public final boolean dispatchBackButtonClick() {
        return mUIViewGroup.dispatchBackButtonClick();
    }

    public final boolean dispatchKeyUpTakePhotoClick() {
        return mUIViewGroup.dispatchKeyUpTakePhotoClick();
    }

    public final boolean dispatchKeyDownTakePhotoClick() {
        return mUIViewGroup.dispatchKeyDownTakePhotoClick();
    }

    public final boolean dispatchKeyUpVolumeDownClick() {
        return mUIViewGroup.dispatchKeyUpVolumeDownClick();
    }

    public final boolean dispatchKeyDownVolumeDownClick() {
        return mUIViewGroup.dispatchKeyDownVolumeDownClick();
    }

    public final boolean dispatchKeyUpVolumeUpClick() {
        return mUIViewGroup.dispatchKeyUpVolumeUpClick();
    }

    public final boolean dispatchKeyDownVolumeUpClick() {
        return mUIViewGroup.dispatchKeyDownVolumeUpClick();
    }

    public final boolean dispatchMenuButtonClick() {
        return mUIViewGroup.dispatchMenuButtonClick();
    }

    public final void activityOnPause() {
        mUIViewGroup.activityOnPause();
    }

    public final void activityOnResume() {
        mUIViewGroup.activityOnResume();
    }

    public final void notifyCurrentStateLastStateDisappeared() {
        mUIViewGroup.notifyCurrentStateLastStateDisappeared();
    }

    /**
     * Can be called from any thread; the layout request itself runs later on the main looper.
     */
    public final void postRequestLayout() {
        post(mRunRequestLayout);
    }

    public final void requestLayout() {mUIViewGroup.requestLayout();}

    public final AbsUserInterfaceState<?> getCurrentUIS() {return mUIViewGroup.getCurrentUIS();}

    /**
     * Order matters: the handler and view group exist before the drawer layout wraps the view
     * group at full size, and the drawer listener is registered last, once every object it uses
     * has been created.
     */
    public UIController(final CustomActivity context, final FutureManager futureManager) {
        mContext = context;
        mFutureManager = futureManager;
        mHandler = new Handler(Looper.getMainLooper());

        mUIViewGroup = new UIViewGroup(mContext);
        mUIViewGroup.setListener(this);

        mLayoutMenuUIC = new
                FullDrawerLayout(mContext);

        // Shadow for a drawer that opens from the start edge.
        mLayoutMenuUIC.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mLayoutMenuUIC.addView(mUIViewGroup, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // Forwards each drawer event to the bus proxy and, when present, to the toggle. This
        // listener stays attached only until enableSidemenu installs the toggle as listener;
        // disableSidemenu sets the listener to null and does not restore this one.
        mLayoutMenuUIC.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {
                if (mSideMenuStatesProxy != null) {
                    mSideMenuStatesProxy.onDrawerSlide();
                }
                if (null != mSideMenuToggle) {
                    mSideMenuToggle.onDrawerSlide(drawerView, slideOffset);
                }
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                if (mSideMenuStatesProxy != null) {
                    mSideMenuStatesProxy.onDrawerOpened();
                }
                if (null != mSideMenuToggle) {
                    mSideMenuToggle.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                if (mSideMenuStatesProxy != null) {
                    mSideMenuStatesProxy.onDrawerClosed();
                }
                if (null != mSideMenuToggle) {
                    mSideMenuToggle.onDrawerClosed(drawerView);
                }
                // A close also tells animListener that the drawer animation has ended.
                if (animListener != null) {
                    animListener.onDrawerAnimationEnded();
                }
            }

            @Override
            public void onDrawerStateChanged(final int newState) {
                if (mSideMenuStatesProxy != null) {
                    mSideMenuStatesProxy.onDrawerStateChanged(newState);
                }
                if (null != mSideMenuToggle) {
                    mSideMenuToggle.onDrawerStateChanged(newState);
                }

            }
        });
        // isDebug runs during construction, before subclass field initializers, so its
        // implementation must not depend on subclass fields. When true, it plays the default
        // notification sound.
        if (isDebug()) {
            final Uri ut = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final Ringtone t = RingtoneManager.getRingtone(getContext(), ut);
            t.play();
        }


    }

    /**
     * Returns the builder without attaching, so the caller can configure it further; the
     * handleFuture variants attach at once.
     */
    public <V> FutureManager.FutureEnvironmentBuilder<V> prepareFuture(final Future<V> future) {
        return mFutureManager.prepare(future);
    }

    public final FutureManager getFutureManager() {
        return mFutureManager;
    }

    /**
     * Each handleFuture overload applies only the options it receives before attaching; the rest
     * keep the FutureManager's defaults.
     */
    public final <V> ListenableFuture<V> handleFuture(final Future<V> future) {
        return mFutureManager.prepare(future).attach();
    }

    public final <V> ListenableFuture<V> handleFuture(final boolean cancelable, final Future<V> future) {
        return mFutureManager.prepare(future).setCancelable(cancelable).attach();
    }

    public final <V> ListenableFuture<V> handleFuture(final Object messageObject, final Future<V> future) {
        return mFutureManager.prepare(future).setMessageObject(messageObject).attach();
    }

    public final <V> ListenableFuture<V> handleFuture(final Object messageObject, final boolean cancelable,
                                                      final Future<V> future) {
        return mFutureManager.prepare(future).setMessageObject(messageObject).setCancelable(cancelable).attach();
    }

    /**
     * If true, a notification sound is played when the controller is created.
     */
    public abstract boolean isDebug();

    /**
     * Order: the toggle gets the first chance, which handles the hamburger button; then the
     * configurator if it has been created, whose answer is returned as is; the view group is asked
     * only when there is no configurator.
     */
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        if (null != mSideMenuToggle && mSideMenuToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (mActionbarConfigurator != null) {
            return
                    mActionbarConfigurator.dispatchOnOptionsItemSelected(item);
        } else {
            return mUIViewGroup.dispatchOptionsItemSelected(item);
        }
    }

    /**
     * The view group is asked only when no configurator has been created.
     */
    public boolean dispatchContextItemSelected(final MenuItem item) {
        if (mActionbarConfigurator != null) {
            return
                    mActionbarConfigurator.dispatchOnContextItemSelected(item);
        } else {
            return mUIViewGroup.dispatchContextItemSelected(item);
        }
    }

    /**
     * Unlike the item dispatchers, the view group also gets the menu when the configurator exists
     * but returns false.
     */
    public boolean dispatchCreateOptionsMenu(final Menu menu) {
        if (mActionbarConfigurator != null) {
            if (mActionbarConfigurator.dispatchOnCreateOptionsMenu(getActivity(),
                            menu)) {
                return true;
            }
        }
        return mUIViewGroup.dispatchCreateOptionsMenu(menu);
    }

    public void dispatchActivityPostCreate(final Bundle savedInstanceState) {
        mUIViewGroup.dispatchActivityPostCreate(savedInstanceState);
    }

    public void lockOrientation() {
        mUIViewGroup.lockOrientation();
    }

    public void unlockOrientation() {
        mUIViewGroup.unlockOrientation();
    }

    public IFragmentDialog createFragmentDialog(final IFragmentDialogContent content) {
        return mUIViewGroup.createFragmentDialog(content);
    }


    /**
     * Returns true only when it starts opening a closed drawer; false when no side menu is
     * enabled, its view has been detached, or the drawer is already open.
     */
    boolean openSidemenu() {
        if (null == mSideMenuToggle) {
            return false;
        }
        if (null == mSideMenuView.getParent()) {
            return false;
        }
        if (mLayoutMenuUIC.isDrawerOpen(mSideMenuView)) {
            return false;
        }
        mLayoutMenuUIC.openDrawer(mSideMenuView);
        return true;
    }

    /**
     * Public counterpart used by setGoingReverse and setGoingForward; true only when it starts
     * closing an open drawer.
     */
    public boolean closeSidemenu() {
        if (null == mSideMenuToggle) {
            return false;
        }
        if (null == mSideMenuView.getParent()) {
            return false;
        }
        if (!mLayoutMenuUIC.isDrawerOpen(mSideMenuView)) {
            return false;
        }
        mLayoutMenuUIC.closeDrawer(mSideMenuView);
        return true;
    }

    /**
     * Returns true whenever a side menu is attached, whichever way it moves the drawer.
     */
    boolean toggleSidemenu() {
        if (null == mSideMenuToggle) {
            return false;
        }
        if (null == mSideMenuView.getParent()) {
            return false;
        }
        if (mLayoutMenuUIC.isDrawerOpen(mSideMenuView)) {
            mLayoutMenuUIC.closeDrawer(mSideMenuView);
        } else {
            mLayoutMenuUIC.openDrawer(mSideMenuView);
        }
        return true;
    }

    /**
     * Does nothing when no side menu view is set.
     */
    public void setSidemenuPadding(int left, int top, int right, int bottom) {
        if (mSideMenuView != null) {
            mSideMenuView.setPadding(left, top, right, bottom);
        }
    }

    /**
     * The top margin keeps the drawer below the toolbar unless overlapToolbar is true: with a
     * toolbar 56 pixels high the drawer starts 56 pixels down. The width comes from
     * mSideMenuLayoutParamsWidth.
     */
    void enableSidemenuCustom(final View contentView,
                              final boolean hamburgerEnabled,
                              final boolean overlapToolbar,
                              final boolean isLeft) {

        int tbh = overlapToolbar ? 0 : mUIViewGroup.getToolBarHeight();
        DrawerLayout.LayoutParams layoutParams = new
                DrawerLayout.LayoutParams(mSideMenuLayoutParamsWidth,
                DrawerLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, tbh, 0, 0);
        layoutParams.gravity = Gravity.START;

        contentView.setLayoutParams(layoutParams);

        enableSidemenu(contentView, hamburgerEnabled, isLeft);

    }

    void enableSidemenuDefault(final Adapter data,
                               final boolean hamburgerEnabled,
                               final boolean overlapToolbar,
                               final boolean withTitle) {
        // The default width is 240 dip, converted to pixels for the current display.
        enableSidemenuDefault(data, UIProperties.dipToPix(240), hamburgerEnabled, overlapToolbar, withTitle);
    }

    void enableSidemenuDefault(final Adapter data, final int sideMenuWidth,
                               final boolean hamburgerEnabled,
                               final boolean overlapToolbar,
                               final boolean withTitle) {

        int tbh = overlapToolbar ? 0 : mUIViewGroup.getToolBarHeight();
        DrawerLayout.LayoutParams layoutParams = new
                DrawerLayout.LayoutParams(sideMenuWidth,
                DrawerLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, tbh, 0, 0);
        layoutParams.gravity = Gravity.START;

        View contentView;
        // When the current side menu is already a list, it is reused: only its layout params and
        // adapter change, and its click listener from the first creation stays in place.
        if (mSideMenuView != null && mSideMenuView instanceof MVW_ScrollListVert) {
            contentView = mSideMenuView;
            contentView.setLayoutParams(layoutParams);
            ((MVW_ScrollListVert) contentView).setAdapter(data);
        } else {
            // A new list starts hidden and becomes visible in enableSidemenu; it gets a fixed
            // background color and clickable children.
            final MVW_ScrollListVert<Adapter> sideMenuView = new MVW_ScrollListVert<>(mContext);
            contentView = sideMenuView;
            contentView.setVisibility(View.GONE);
            contentView.setBackgroundColor(0xFF3E4245);
            sideMenuView.setGravity(Gravity.FILL);

            sideMenuView.setChildrenClickable(true);
            // On click, the menu item listener gets the position and adapter item, an item that is
            // an IOnClickRunnable runs itself, and the drawer closes. The listener field is read
            // at click time, so setListenerOnMenuItemClicked applies to lists created earlier.
            sideMenuView.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
                @Override
                public void onClicked(View view, int actualPosition) {
                    if (mListenerOnMenuItemClicked != null)
                        mListenerOnMenuItemClicked.onMenuItemClicked(actualPosition,
                                sideMenuView.getAdapter().getItem(actualPosition));
                    if (sideMenuView.getAdapter().getItem(actualPosition) instanceof IOnClickRunnable) {
                        ((IOnClickRunnable) sideMenuView.getAdapter().getItem(actualPosition)).runOnClick();
                    }
                    mLayoutMenuUIC.closeDrawer(sideMenuView);
                }
            });

            contentView.setLayoutParams(layoutParams);
            sideMenuView.setAdapter(data);
        }


        enableSidemenu(contentView, hamburgerEnabled, withTitle);
    }

    public interface DispatchTouchListener {
        boolean dispatchTouchEvent(MotionEvent ev);
    }

    /**
     * Passing a different view removes the old one and drops the toggle, so a new toggle is built.
     * Passing the installed view while a toggle exists only updates the hamburger indicator and
     * returns, with no change to visibility or parent.
     */
    void enableSidemenu(final View contentView,
                        final boolean hamburgerEnabled,
                        final boolean withTitle) {

        if (null != mSideMenuView && mSideMenuView != contentView) {
            mLayoutMenuUIC.removeView(mSideMenuView);
            mSideMenuView = null;
            mSideMenuToggle = null;
        }
        mSideMenuView = contentView;
        if (mSideMenuToggle != null) {
            mSideMenuToggle.setDrawerIndicatorEnabled(hamburgerEnabled);
            return;
        }

        contentView.setVisibility(View.VISIBLE);

        // Added only when the view has no parent, since addView throws IllegalStateException for a
        // view that already has one.
        if (null == contentView.getParent()) {
            mLayoutMenuUIC.addView(contentView);
        }

        mSideMenuToggle = new ActionBarDrawerToggle(getActivity(), mLayoutMenuUIC, R
                .string.app_name, R.string.app_name) {
            @Override
            public void onDrawerSlide(final View drawerView,
                                      final float slideOffset) {
                // When the configurator asks for sliding content, the view group shifts by menu
                // width times offset: a 600-pixel menu at offset 0.5 moves it 300 pixels.
                // Otherwise the toggle's default handling animates the indicator.
                if (mActionbarConfigurator != null && mActionbarConfigurator.getSlideContent()) {
                    final float moveFactor = contentView.getWidth() * slideOffset;
                    // Newer platforms use setTranslationX; older ones use a zero-length
                    // TranslateAnimation held after it ends, starting from mLastTranslate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mUIViewGroup.setTranslationX(moveFactor);
                    } else {
                        final TranslateAnimation
                                anim =
                                new TranslateAnimation(mLastTranslate, moveFactor, 0.0f,
                                        0.0f);
                        anim.setDuration(0);
                        anim.setFillAfter(true);
                        mUIViewGroup.startAnimation(anim);
                        mLastTranslate = moveFactor;
                    }
                } else {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            }

            // Only notifies animListener when the drawer has closed.
            @Override
            public void onDrawerClosed(final View view) {
                if (animListener != null) {
                    animListener.onDrawerAnimationEnded();
                }
            }
        };

        // Replaces the constructor's listener: from now on drawer events reach only this toggle,
        // and the SideMenuStates bus signals stop.
        mLayoutMenuUIC.setDrawerListener(mSideMenuToggle);

        mSideMenuToggle.setDrawerIndicatorEnabled(hamburgerEnabled);
        // syncState brings the indicator in line with the drawer's current open or closed state.
        mSideMenuToggle.syncState();
        // Moves the menu to the end of the drawer's children so it is drawn above the view group.
        contentView.bringToFront();
    }

    /**
     * Does nothing without a toggle. Otherwise it detaches the drawer listener, so bus signals
     * stop as well, hides and removes the view, turns the indicator off and drops the toggle, but
     * keeps mSideMenuView so enableSidemenuDefault can reuse an existing list.
     */
    void disableSidemenu() {
        if (null == mSideMenuToggle) {
            return;
        }
        mLayoutMenuUIC.setDrawerListener(null);
        if (null != mSideMenuView) {
            mSideMenuView.setVisibility(View.GONE);
        }
        mSideMenuToggle.setDrawerIndicatorEnabled(false);
        mSideMenuToggle.syncState();
        mSideMenuToggle = null;

        if (null != mSideMenuView) {
            mLayoutMenuUIC.removeView(mSideMenuView);
        }
    }

    /**
     * Also drops the view reference, so the next enable call builds a fresh list.
     */
    void clearSidemenu() {
        disableSidemenu();
        mSideMenuView = null;
    }

    public interface ListenerOnMenuItemClicked {
        void onMenuItemClicked(int position, Object currentElement);
    }

    private ListenerOnMenuItemClicked mListenerOnMenuItemClicked;

    public void setListenerOnMenuItemClicked(ListenerOnMenuItemClicked listener) {
        this.mListenerOnMenuItemClicked = listener;
    }

    private FullDrawerLayout mLayoutMenuUIC;

    /**
     * Each constant reports its state through Features.isActive.
     */
    public enum FeaturesUIController implements Features.Feature {
        DestroyRecursivly,

        FixLeakingFocusViewInToolbar,

        ClearFragmentsBackstackOnNewUIS;

        @Override
        public boolean isActive() {
            return Features.isActive(this);
        }

    }

    /**
     * The subclass hook runs first; the finally block destroys the view group and replaces the
     * activity's content with an empty View even if the hook throws, which detaches the drawer
     * layout from the window.
     */
    public final void destroy() {
        try {
            onDispatchDestroy();
        }
        finally {
            mUIViewGroup.destroy();
            mContext.setContentView(new View(getContext()));
        }
    }

    protected void onDispatchDestroy() {

    }


    /**
     * The view group receives this controller along with the state, tag and default animation
     * targets.
     */
    final void setCurrentUIS(final AbsUserInterfaceState<?> uis, final String tag, final View... defaultAnimTarget) {
        mUIViewGroup.setCurrentUIS(uis, this, tag, defaultAnimTarget);
    }


    /**
     * Both this controller's switch and the view group's setting must allow animations.
     */
    public final boolean areStateSwitchAnimsEnabled() {

        if (!mUISSwitchAnimationsEnabled) {
            return false;
        }
        return mUIViewGroup.areStateSwitchAnimsEnabled();
    }

    public final void disableAnimForNextStateSwitch() {
        mUIViewGroup.disableAnimForNextStateSwitch();
    }

    /**
     * The root to attach is the drawer layout, which holds the view group and the side menu, not
     * the view group itself.
     */
    public View getContentView() {
        return mLayoutMenuUIC;
    }

    public final Resources getResources() {
        return mContext.getResources();
    }

    protected final UIViewGroup getViewGroup() {
        return mUIViewGroup;
    }

    protected Integer getDefaultBackgroundColor() {
        return -1;
    }

    /**
     * The minimum drawer margin is applied at once and the layout redrawn.
     */
    void setSideMenuMargin(int sideMenuMargin) {
        if (mLayoutMenuUIC != null) {
            mLayoutMenuUIC.setMinDrawerMargin(sideMenuMargin);
            mLayoutMenuUIC.invalidate();
        }
    }

    int getSideMenuMargin() {
        return mLayoutMenuUIC != null ? mLayoutMenuUIC.getMinDrawerMargin() : 0;
    }

    protected void setSideMenuLayoutParamsWidth(final int sideMenuLayoutParamsWidth) {
        this.mSideMenuLayoutParamsWidth = sideMenuLayoutParamsWidth;
    }

    private FutureManager mFutureManager;

    /**
     * Fires the callback if available.
     *
     * @param th The exception which caused the critical error
     * @return true if critical switch was done, false otherwise
     */
    boolean dispatchCriticalErrorSwitch(Throwable th) {
        if (mErrorHandler != null) {
            return mErrorHandler.onCriticalErrorSwitch(th);
        }
        return false;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.mErrorHandler = errorHandler;
    }

    /**
     * Accepts only the three DrawerLayout lock constants; any other value leaves the drawer's lock
     * mode unchanged.
     */
    protected void setSideMenuDrawerLayoutMode(int sideMenuDrawerLayoutMode) {
        List<Integer> lockStates =
                new ArrayList<>();
        lockStates.add(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        lockStates.add(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        lockStates.add(DrawerLayout.LOCK_MODE_UNLOCKED);

        if (mLayoutMenuUIC != null && lockStates.contains(sideMenuDrawerLayoutMode)) {
            mLayoutMenuUIC.setDrawerLockMode(sideMenuDrawerLayoutMode);
        } else {
            new RuntimeException("DrawerLayout lock mode not supported.");
        }
    }

    /**
     * Moves the toolbar to the end of its parent's children so it is drawn above the state views.
     */
    void bringToolBarToFront() {
        mUIViewGroup.getToolBar().bringToFront();
    }

    /**
     * Delegates to the FutureManager passed to the constructor.
     */
    public void dismissProgress() {
        mFutureManager.dismiss();
    }

    protected UIToolBar getToolBar() {return mUIViewGroup.getToolBar();}


    void setBackgroundColor(int backgroundColor) {mUIViewGroup.setBackgroundColor(backgroundColor);}

    void setBackgroundDrawable(Drawable backgroundDrawable) {mUIViewGroup.setBackgroundDrawable(backgroundDrawable);}

    public Stack<UIViewGroup.StackEntry> getBackStack(){return mUIViewGroup.getBackStack();}

}
