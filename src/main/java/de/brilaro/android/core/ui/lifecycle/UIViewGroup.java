/*
 * Hosts a screen made of interchangeable user-interface states: a toolbar on top, the current
 * state's content below it, a dimmed overlay for in-layout dialogs and any extra views.
 * setCurrentUIS swaps the current state. Going forward, it pushes the outgoing state's class and
 * saved Bundle onto a back stack. Going reverse, it pops that stack until a matching class is
 * found. Measuring and layout hand the area below the toolbar to the current state. Keys, menus
 * and lifecycle calls are forwarded to that state, and keys are swallowed while a switch animates
 * or the view is disabled.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.R;
import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The context passed to every constructor must be an instance of CustomActivity, because
 * getCustomActivity casts getContext() to it and the constructor immediately uses it as the
 * action-bar host.
 */
public class UIViewGroup<CustomActivity extends AppCompatActivity> extends ViewGroup {

    /**
     * Back stack of states to return to; it is pushed only when going forward away from a
     * back-state node and popped only when going reverse, both inside setCurrentUIS.
     */
    private Stack<StackEntry> mStackOfStates;
    /**
     * Set by disableAnimForNextStateSwitch and cleared at the end of every onLayout, after the
     * current state has laid itself out, so it applies to exactly one layout pass.
     */
    private boolean mNoAnimForNextStateSwitch = false;
    /* All opened FragmentDialogs */
    List<IFragmentDialog> mFragmentDialogs = new ArrayList<>();
    /**
     * Single overlay shared by every dialog from createFragmentDialog; it stays GONE until a
     * dialog is shown.
     */
    LayoutFrame mViewFragmentDialog;
    private UIToolBar mToolBar;
    private AbsUserInterfaceState<?> mCurrentState;
    /**
     * Outgoing state, kept until notifyCurrentStateLastStateDisappeared clears it; while set, its
     * running animations make isSwitching report true.
     */
    private AbsUserInterfaceState<?> mLastState;
    // ob die aktuelle Bewegung vorwaerts oder rueckwaerts ist, kann nur von aussen bestimmt werden
    private boolean mIsGoingReverse = false;
    /**
     * Requested orientation saved by lockOrientation and restored by unlockOrientation; starting
     * at SENSOR means an unlock without a prior lock requests sensor rotation.
     */
    private int mUnlockedOrienation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    /**
     * Pairs a state class with the Bundle its onSaveInstanceState returned; reverse navigation
     * matches entries by class, not by instance.
     */
    public static class StackEntry {
        Class<? extends AbsUserInterfaceState> stateClass;
        Bundle instanceData;

        public StackEntry(Class<? extends AbsUserInterfaceState> stateClass, Bundle instanceData) {
            this.stateClass = stateClass;
            this.instanceData = instanceData;
        }

        /**
         * The class of the referenced {@link AbsUserInterfaceState}
         *
         * @return The class of the referenced {@link AbsUserInterfaceState}
         */
        public Class<? extends AbsUserInterfaceState> getStateClass() {
            return stateClass;
        }

        public void setStateClass(Class<? extends AbsUserInterfaceState> stateClass) {
            this.stateClass = stateClass;
        }

        /**
         * The saved instance of the {@link AbsUserInterfaceState}
         *
         * @return The saved instance of the {@link AbsUserInterfaceState}
         */
        public Bundle getInstanceData() {
            return instanceData;
        }

        public void setInstanceData(Bundle instanceData) {
            this.instanceData = instanceData;
        }
    }

    /**
     * Views laid out and measured over this group's full bounds, ignoring the toolbar offset used
     * for the current state.
     */
    protected List<View> mExtraViews = new ArrayList<View>();

    @SuppressLint("InflateParams")
    public UIViewGroup(Context context, AttributeSet attrs, int defStyle) {
        // mToolBar is assigned before it is added, because addView triggers onViewAdded, which
        // calls mToolBar.bringToFront and would otherwise dereference null.
        super(context, attrs, defStyle);

        // Use custom toolbar
        CustomActivity act = getCustomActivity();
        mToolBar = (UIToolBar) act.getLayoutInflater().inflate(R.layout.toolbar, null);
        this.addView(mToolBar, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        act.setSupportActionBar(mToolBar);

        // SRC_IN keeps the arrow's shape and replaces its colour with white.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white);
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        if (act.getSupportActionBar() != null)
            act.getSupportActionBar().setHomeAsUpIndicator(upArrow);

        mStackOfStates = new Stack<>();

        // Being focusable lets the requestFocus at the end of setCurrentUIS pull focus onto this
        // group.
        setFocusable(true);
        setFocusableInTouchMode(true);

        mViewFragmentDialog = new LayoutFrame(getContext());
        mViewFragmentDialog.setGravity(Gravity.CENTER);
        // The 0xaa alpha gives a translucent black backdrop behind centred dialog content.
        mViewFragmentDialog.setBackgroundColor(0xaa000000);
        mViewFragmentDialog.setVisibility(GONE);
        // Adding the overlay runs onViewAdded, so the toolbar is moved back above it in drawing
        // order.
        addView(mViewFragmentDialog);
    }

    public UIViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIViewGroup(Context context) {
        this(context, null, 0);
    }

    /**
     * Added as a real child and also tracked, so onMeasure and onLayout give it the full area.
     */
    public void addExtraView(View view) {
        addView(view);
        mExtraViews.add(view);
    }

    public void removeExtraView(View view) {
        removeView(view);
        mExtraViews.remove(view);
    }

    UIToolBar getToolbar() {
        return mToolBar;
    }


    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Keeps the toolbar last in drawing order after every addition, so newly added content
        // never covers it.
        mToolBar.bringToFront();
    }

    @SuppressWarnings("unchecked")
    private CustomActivity getCustomActivity() {
        return (CustomActivity) getContext();
    }

    // Height of the action bar as defined by the theme.
    int getToolBarHeight() {
        // Reads actionBarSize from the current theme and falls back to 56dp converted to pixels
        // when the theme has none; recycle runs in finally, so the attributes are released even
        // though the method returns from inside try.
        TypedArray a = (getContext()).obtainStyledAttributes(
                R.styleable.AppCompatTheme);
        try {
            return a.getDimensionPixelSize(
                    R.styleable.AppCompatTheme_actionBarSize, UIProperties.dipToPix(56)); // Default height 56dp.

        } finally {
            a.recycle();
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The toolbar and the current state are placed from top 0 rather than t, while extra views
        // get the raw l, t, r, b.
        int currentTop = 0;
        int currentBottom = b;

        if (mToolBar.getVisibility() == VISIBLE) {
            mToolBar.layout(l, 0, l + mToolBar.getMeasuredWidth(), 0 + mToolBar.getMeasuredHeight());
            if (mToolBar.isRespectInLayout()) {
                // A toolbar that respects layout pushes the state down; otherwise it floats over
                // the state's content. Example: measured toolbar height 56 with respect on gives
                // the state the range 56 to b.
                currentTop += mToolBar.getMeasuredHeight();
            }
        }

        if (mCurrentState != null)
            mCurrentState.onLayout(changed, l, currentTop, r, currentBottom);

        // Cleared after the state's onLayout has had the chance to read areStateSwitchAnimsEnabled
        // for this pass.
        mNoAnimForNextStateSwitch = false;

        if (mViewFragmentDialog.getVisibility() == VISIBLE) {
            mViewFragmentDialog.layout(l, currentTop, r, currentBottom);
        }

        for (View view : mExtraViews) {
            view.layout(l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: an exact height of 1000 with a visible 56px toolbar that respects layout gives
        // the state and the dialog overlay an EXACTLY spec of 944, while extra views still get
        // 1000.
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int childHeight = parentHeight;

        if (mToolBar.getVisibility() == VISIBLE) {
            int toolBarHeightSpec = MeasureSpec.makeMeasureSpec(getToolBarHeight(), MeasureSpec.EXACTLY);
            mToolBar.measure(widthMeasureSpec, toolBarHeightSpec);

            if (mToolBar.isRespectInLayout()) {
                childHeight -= mToolBar.getMeasuredHeight();
            }
        }

        int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        if (mCurrentState != null)
            mCurrentState.onMeasure(widthMeasureSpec, childHeightSpec);

        // Sets this group's own measured size from the incoming specs; children are measured
        // explicitly around it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mViewFragmentDialog.getVisibility() == VISIBLE) {
            mViewFragmentDialog.measure(widthMeasureSpec, childHeightSpec);
        }

        for (View view : mExtraViews) {
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * @return whether this layout is in middle of switching.
     */
    public boolean isSwitching() {
        // Reports true while a state is present and either the outgoing state or the current one
        // is animating, or the current one has not yet appeared. With no current state it reports
        // false.
        return mCurrentState != null && ((mLastState != null
                && mLastState.areAnimationsRunning()) || mCurrentState.areAnimationsRunning() || !mCurrentState.isAppearead());
    }

    /**
     * @return whether the current state is executing a state switch.
     */
    public boolean isExecutingStateSwitch() {
        return mCurrentState != null && mCurrentState.isExecutingStateSwitch();
    }

    /**
     * Prints the current state name and the desired action
     *
     * @param msg The desired logging
     * @return a concatenated version
     */
    public String logAction(String msg) {
        // Logs at warning level with the current state's name, or "Nirvana" when none is set, and
        // returns the same text.
        String newMsg;
        if (mCurrentState == null) {
            newMsg = "###> In \"Nirvana\" " + msg;
        } else {
            newMsg = "###> In \"" + mCurrentState.getName() + "\" " + msg;
        }
        Log.w(getClass(), newMsg);
        return newMsg;
    }

    /**
     * Prints the current state name and the desired action and the target state
     *
     * @param msg          The desired logging
     * @param newStateName Name of the targeted state
     * @return a concatenated version
     */
    public String logActionAndNextState(String msg, String newStateName) {
        String newMsg;
        if (mCurrentState == null) {
            newMsg = "###> In \"Nirvana\" " + msg + " and is going to \"" + newStateName + "\"";
        } else {
            newMsg = "###> In \"" + mCurrentState.getName() + "\" " + msg + " and is going to \"" + newStateName + "\"";
        }
        Log.w(getClass(), newMsg);
        return newMsg;
    }

    /**
     * No StateSwitchAnimations but rather the old views are just removed for the next run of onLayout.
     */
    public final void disableAnimForNextStateSwitch() {
        mNoAnimForNextStateSwitch = true;
    }

    /**
     * @return Whether the StateSwitch animations are enabled
     */
    public final boolean areStateSwitchAnimsEnabled() {
        return !mNoAnimForNextStateSwitch;
    }


    /**
     * Drops the request silently while isSwitching is true. Otherwise it logs the switch and
     * adjusts orientation and fullscreen. It then updates the back stack by direction and releases
     * the old state, and only then makes uis current, notifies the listener and takes focus.
     */
    final void setCurrentUIS(AbsUserInterfaceState<?> uis, UIController<CustomActivity> controller, String logMsg, View... viewThatWantsToDisappear) {

        if (isSwitching())
            return;

        logActionAndNextState(logMsg, uis.getName());

        final AppCompatActivity activity = (AppCompatActivity) getContext();
        // Orientation is only requested when it differs from what the activity currently requests.
        if (activity.getRequestedOrientation() != uis.getScreenOrientation()) {
            final int lastScreenOrientation = activity.getRequestedOrientation();
            final int differentLastScreenOrientation = UtilOrientation.rotationToOrientation(activity.getWindowManager().getDefaultDisplay().getRotation());
            activity.setRequestedOrientation(uis.getScreenOrientation());
            final int newScreenOrientation = UtilOrientation.rotationToOrientation(activity.getWindowManager().getDefaultDisplay().getRotation());
            // Animations are disabled in three cases. One is unlocking from a fixed orientation to
            // SENSOR while the display rotation read before and after the request differs. Another
            // is locking from SENSOR to a fixed orientation with such a difference. The last is
            // moving between two different fixed orientations.
            final int screenOrientation = uis.getScreenOrientation();
            //If we actually perform a lock or open a locked, but suddenly other angle we don't want to have as reference
            if (
                    (lastScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR && screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR && differentLastScreenOrientation != newScreenOrientation)
                            || (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR
                            && lastScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                            && differentLastScreenOrientation != newScreenOrientation)
                            || (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR
                            && screenOrientation != lastScreenOrientation
                            && lastScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR))
                disableAnimForNextStateSwitch();

        }
        // Goes fullscreen when the new state's orientation does not suit a status bar.
        controller.setWindowToFullscreen(!UtilOrientation.isOrientationFittingForStatusBar(uis.getScreenOrientation()));

        if (mCurrentState != null) {
            // The direction comes from setGoingReverse or setGoingForward, which callers must set
            // before this call; it is not reset here.
            if (isGoingForward()) {
                // Liste der Zustaende:
                if (mCurrentState.isBackStateNode())
                    mStackOfStates.add(new StackEntry(mCurrentState.getClass(), mCurrentState.onSaveInstanceState()));
            } else {
                // gehe zurueck bis man einen uebereinstimmenden erwischt
                while (!mStackOfStates.isEmpty()) {
                    // Pops until an entry whose class is the new state's class or a supertype of
                    // it; that entry is popped too. Example: stack A, B, C going back to B pops C,
                    // then B, leaving A. With no match, the stack is emptied.
                    StackEntry entry = mStackOfStates.pop();
                    if (entry.getStateClass().isAssignableFrom(uis.getClass()))
                        break; // dann passt der UIS wieder, falls nicht, wird er entfernt
                }
            }

            // bereite beenden des States vor
            releaseCurrentState(viewThatWantsToDisappear);
        } else
            disableAnimForNextStateSwitch();

        // The released state stays as mLastState so isSwitching still sees its exit animations.
        mLastState = mCurrentState;
        mCurrentState = uis;

        // The listener receives null as the previous class for the first state.
        onSetState(mLastState == null ? null : mLastState.getClass(), mCurrentState.getClass());

        requestFocus();
    }


    /**
     * Single listener; setListener replaces any earlier one.
     */
    private UIViewGroupListener mListener;

    interface UIViewGroupListener {
        void onSetState(Class<? extends AbsUserInterfaceState> lastStateClass, Class<? extends AbsUserInterfaceState> currentStateClass);
    }

    void setListener(UIViewGroupListener listener) {
        mListener = listener;
    }

    private void onSetState(Class<? extends AbsUserInterfaceState> lastStateClass, Class<? extends AbsUserInterfaceState> currentStateClass) {
        if (mListener != null)
            mListener.onSetState(lastStateClass, currentStateClass);
    }


    final void setGoingBackward(AbsUserInterfaceState.OnSwitchState onSwitchState) {
        // Requires a current state; there is no null check here.
        mCurrentState.setGoingBackward(onSwitchState);
    }

    final void setGoingForward(AbsUserInterfaceState.OnSwitchState onSwitchState) {
        // With no current state there is nothing to animate away from, so the new state is created
        // and registered directly; a SwitchingException is rethrown unchecked.
        if (mCurrentState == null) {
            try {
                // falls es der Erste ist, registriere ihn
                onSwitchState.switchState().registerAtUIController();
            } catch (SwitchingException e) {
                throw new IllegalStateException("This should never happen, coz it is the first state!");
            }
        } else {
            mCurrentState.setGoingForward(onSwitchState);
        }
    }

    /**
     * Releases the current active {@link AbsUserInterfaceState}
     */
    protected void releaseCurrentState(View... viewThatWantsToDisappear) {
        if (mCurrentState != null) {
            mCurrentState.dispatchRelease(viewThatWantsToDisappear);
        }
    }

    /**
     * Releases the state without handing over any views, and removes all children, including the
     * toolbar, possibly destroying them recursively. It clears the toolbar and drops the current
     * state; the back stack and mLastState are left as they are.
     */
    public void destroy() {
        if (mCurrentState != null) {
            mCurrentState.dispatchRelease();
        }
        this.removeAllViews();
        mToolBar.clear();
        mCurrentState = null;
    }


    public IFragmentDialog createFragmentDialog(IFragmentDialogContent content) {

        // Each returned dialog shares the one overlay, and content.onCreate runs in the instance
        // initializer. That is before the caller can set animations, listeners or cancel
        // behaviour.
        return new IFragmentDialog() {
            private boolean mAdded;
            private boolean mDismissing;
            IFragmentDialog.ListenerOnDismiss mListenerOnDismiss;

            private DialogInterface.OnCancelListener mListenerOnCancel;

            private boolean mIsCancelOutside = false;

            private View myDialog;
            private Animation mAnimShow;
            private Animation mAnimHide;

            {
                content.onCreate(this);

                // Default show and hide are 300 ms decelerating fades.
                mAnimShow = new AlphaAnimation(0.0f, 1.0f);
                mAnimShow.setDuration(300);
                mAnimShow.setInterpolator(new DecelerateInterpolator());

                mAnimHide = new AlphaAnimation(1.0f, 0.0f);
                mAnimHide.setDuration(300);
                mAnimHide.setInterpolator(new DecelerateInterpolator());
            }

            @Override
            public void show() {
                // Each call raises and shows the overlay, even when this dialog is already added;
                // a second call stops after that.
                mViewFragmentDialog.bringToFront();
                // make it visible
                mViewFragmentDialog.setVisibility(VISIBLE);

                if (mAdded) {
                    return;
                }

                myDialog = content.createContentView(this);
                // Registration here lets dispatchBackButtonClick dismiss the most recently shown
                // dialog first.
                mFragmentDialogs.add(this);
                mViewFragmentDialog.addView(myDialog);
                // The overlay has one click listener, so the dialog shown last decides whether a
                // tap on the backdrop dismisses.
                mViewFragmentDialog.setOnClickListener(view -> {
                    if (mIsCancelOutside) {
                        dismiss();
                    }
                });

                mAdded = true;

                // onBeforeShow runs at once when the show animation was set to null, otherwise
                // when the fade on the overlay ends.
                if (mAnimShow == null) {
                    content.onBeforeShow(this);
                } else {
                    IFragmentDialog dialog = this;
                    mAnimShow.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            content.onBeforeShow(dialog);
                        }
                    });
                    mViewFragmentDialog.startAnimation(mAnimShow);
                }

            }

            @Override
            public void dismissNow() {
                // mDismissing ignores repeat calls until teardown has run; the dismiss listener
                // fires immediately on the caller's thread, before any fade.
                if (mDismissing) {
                    return;
                }
                mDismissing = true;

                if (mListenerOnDismiss != null) {
                    mListenerOnDismiss.onDismiss(this);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                IFragmentDialog dialog = this;
                // Teardown resets mAdded and mDismissing so the same dialog can be shown again. It
                // unregisters the dialog and hides the overlay, then posts onAfterDismiss to run
                // after the current main-thread message.
                Runnable runnable = () -> {
                    mViewFragmentDialog.removeView(myDialog);
                    mAdded = false;
                    mDismissing = false;
                    content.onDestroy(dialog);
                    mFragmentDialogs.remove(dialog);
                    // make it invisible, by leaving this view, means destroying it
                    mViewFragmentDialog.setVisibility(GONE);
                    handler.post(() -> content.onAfterDismiss(dialog));
                };
                handler.post(() -> {
                    // Only whether mAnimHide is null is read here; when it is non-null, a new 300
                    // ms fade is built and teardown runs at its end.
                    if (mAnimHide == null) {
                        runnable.run();
                    } else {
                        AlphaAnimation animHide = new AlphaAnimation(1.0f, 0.0f);
                        animHide.setDuration(300);
                        animHide.setInterpolator(new DecelerateInterpolator());
                        animHide.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                runnable.run();
                            }
                        });
                        mViewFragmentDialog.startAnimation(animHide);
                    }
                });

            }

            @Override
            public void dismiss() {
                // With a cancel listener set, it is called with null and the dialog stays open
                // unless that listener dismisses it.
                if (mListenerOnCancel != null) {
                    mListenerOnCancel.onCancel(null);
                } else {
                    dismissNow();
                }
            }

            @Override
            public Context getContext() {
                return UIViewGroup.this.getContext();
            }

            @Override
            public void setAnimationHide(Animation animation) {
                mAnimHide = animation;
            }

            @Override
            public void setAnimationShow(Animation animation) {
                mAnimShow = animation;
            }

            @Override
            public void setListenerOnDismiss(ListenerOnDismiss listener) {
                mListenerOnDismiss = listener;
            }

            @Override
            public boolean isCanceledOnTouchOutside() {
                return mIsCancelOutside;
            }

            @Override
            public void setCanceledOnTouchOutside(boolean isCancelable) {
                mIsCancelOutside = isCancelable;

            }

            @Override
            public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
                mListenerOnCancel = listener;
            }
        };

    }

    public boolean dispatchBackButtonClick() {
        // Returning false with no state lets the caller handle back itself; while switching or
        // disabled the press is consumed and ignored.
        if (mCurrentState == null)
            return false;

        if (!isSwitching() && isEnabled()) {
            if (mFragmentDialogs.size() > 0) {
                // Wenn es noch Überbleibsel gibt schließe den letzten Dialog
                mFragmentDialogs.get(mFragmentDialogs.size() - 1).dismiss();
            } else {
                return mCurrentState.dispatchBackButtonClick();
            }
        }
        return true;
    }

    public boolean dispatchKeyUpTakePhotoClick() {
        // Same pattern for every key: false with no state, true and ignored while switching or
        // disabled, otherwise the state's own result.
        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyUpTakePhotoClick());
    }

    public boolean dispatchKeyDownTakePhotoClick() {
        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyDownTakePhotoClick());
    }

    public boolean dispatchKeyUpVolumeDownClick() {
        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyUpVolumeDownClick());
    }

    public boolean dispatchKeyDownVolumeDownClick() {
        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyDownVolumeDownClick());
    }

    public boolean dispatchKeyUpVolumeUpClick() {
        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyUpVolumeUpClick());
    }

    public boolean dispatchKeyDownVolumeUpClick() {
        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyDownVolumeUpClick());
    }

    public boolean dispatchMenuButtonClick() {
        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchMenuButtonClick());
    }

    public boolean dispatchOptionsItemSelected(MenuItem item) {
        // Menu callbacks are forwarded even during a switch.
        return mCurrentState != null && mCurrentState.onOptionsItemSelected(item);
    }

    public boolean dispatchContextItemSelected(MenuItem item) {
        return mCurrentState != null && mCurrentState.onContextItemSelected(item);
    }

    public boolean dispatchCreateOptionsMenu(Menu menu) {
        return mCurrentState != null && mCurrentState.onCreateOptionsMenu(menu);
    }

    public void dispatchActivityPostCreate(Bundle savedInstanceState) {
        if (mCurrentState != null)
            mCurrentState.activityOnPostCreate(savedInstanceState);
    }

    public void dispatchOnCrash(Thread th, Throwable ex) {
        if (mCurrentState != null)
            mCurrentState.onCrash(th, ex);
    }

    public void activityOnPause() {
        if (mCurrentState != null) {
            mCurrentState.activityOnPause();
        }
    }

    public void activityOnResume() {
        if (mCurrentState != null) {
            mCurrentState.activityOnResume();
            // Re-requests the state's orientation on every resume, replacing an orientation set by
            // lockOrientation.
            this.getCustomActivity().setRequestedOrientation(mCurrentState.getScreenOrientation());
        }
    }

    /**
     * Wird verwendet, um Callbacks fuer CurrentState zu initiieren, idealer weise sollte das onLastStateDisappeared
     * aber erst am Ende des Callbacks von onEnter getriggert werden, bzw. wenn der Screen komplett uebergeht. Inzwischen
     * kann es aber auch sein, dass der letzte State hart entfernt wird oder bereits vorher abgeraeumt wurde. In diesem Fall
     * darf der oben genannte State einfach nicht mehr den LastState bekommen.
     */
    void notifyCurrentStateLastStateDisappeared() {
        // Cleared first so isSwitching stops considering the old state's animations before the
        // current state is told it has gone.
        mLastState = null;
        if (mCurrentState != null) {
            mCurrentState.onLastStateDisappeared();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (mCurrentState != null) {
            mCurrentState.onConfigurationChanged(newConfig);
        }

        // The toolbar's minimum height is refreshed because actionBarSize can differ per
        // configuration.
        mToolBar.setMinimumHeight(getToolBarHeight());

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mCurrentState != null) {
            mCurrentState.onSizeChanged(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public AbsUserInterfaceState<?> getCurrentUIS() {
        return mCurrentState;
    }

    /**
     * Returns the class of the last state in the stack
     */
    public Class<? extends AbsUserInterfaceState<?>> getLastStateFromHistory() {
        // Reads the top of the stack, the entry reverse navigation checks first; the double cast
        // only widens the generic type.
        if (mStackOfStates.isEmpty()) {
            return null;
        }
        StackEntry entry = mStackOfStates.lastElement();
        return (Class<? extends AbsUserInterfaceState<?>>) (Class<?>) entry.getStateClass();
    }

    /**
     * @return The last saved instanceData of the stack
     */
    public Bundle getLastInstanceFromHistory() {
        if (mStackOfStates.isEmpty()) {
            return null;
        }
        StackEntry entry = mStackOfStates.lastElement();
        return entry.getInstanceData();
    }


    @Override
    public void removeView(View view) {
        // When the feature is active, focus is first moved off the leaving view and its click
        // listener cleared; a failure in either step is only logged and removal still happens.
        if (UIController.FeaturesUIController.FixLeakingFocusViewInToolbar.isActive()) {
            // Simple Workaround for Android-Leak
            try {
                fixLeakingFocusedView();
            } catch (Throwable t) {
                android.util.Log.i(getClass().getSimpleName(), "Cannot fix focus!");
            }

            try {
                view.setOnClickListener(null);
            } catch (Throwable t) {
                android.util.Log.i(getClass().getSimpleName(), "Cannot fix listener!");
            }
        }

        doRemoveView(view);
    }

    private void doRemoveView(View view) {
        // The dialog overlay and toolbar are never removed through removeView.
        if (view == mViewFragmentDialog) {
            return;
        }
        if (view == mToolBar) {
            return;
        }
        super.removeView(view);

        if (UIController.FeaturesUIController.DestroyRecursivly.isActive()) {
            if (view.getAnimation() != null) {
                // Recursive teardown is delayed by the view's animation duration when it has one.
                postDelayed(() -> destroyRecursively(view), view.getAnimation().getDuration());
            } else {
                destroyRecursively(view);
            }
        }
    }

    void fixLeakingFocusedView() {
        // Adds a throwaway focusable view, focuses it and removes it again. doRemoveView is used
        // instead of removeView, which would call back into this method without end.
        View view = new View(getContext());
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        addView(view);
        view.requestFocus();
        doRemoveView(view);
    }

    /**
     * Zerstoere explizit alle Elemente einer ViewGroup.
     */
    private void destroyRecursively(View v) {
        // Children are handled from the last index down so removeViewAt indices stay valid, and
        // each child is destroyed before it is detached. Adapters are cleared and removal failures
        // are ignored.
        v.setScrollContainer(false);

        if (v instanceof AdapterView) {
            ((AdapterView<?>) v).setAdapter(null);
        }

        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                destroyRecursively(viewGroup.getChildAt(i));
                try {
                    viewGroup.removeViewAt(i);
                } catch (Throwable t) {
                }
            }
        }
    }

    @Override
    public void removeAllViews() {

        if (UIController.FeaturesUIController.DestroyRecursivly.isActive()) {
            // Called on this group, recursive teardown also removes the toolbar and overlay, since
            // removeViewAt bypasses the guards in doRemoveView.
            destroyRecursively(this);
        } else {
            super.removeAllViews();
        }
    }

    //-----------------------------------------------------------
    // Checks
    //-----------------------------------------------------------

    public final void setGoingReverse() {
        // Must be called before setCurrentUIS to make it pop the back stack rather than push.
        mIsGoingReverse = true;
    }

    public final void setGoingForward() {
        mIsGoingReverse = false;
    }

    public final boolean isGoingReverse() {
        return mIsGoingReverse;
    }

    public final boolean isGoingForward() {
        return !mIsGoingReverse;
    }

    public int getCurrentOrientation() {
        return UtilOrientation.getCurrentOrientation(getCustomActivity());
    }

    /**
     * Returns the live stack, so changes by the caller affect reverse navigation.
     */
    public Stack<StackEntry> getBackStack() {
        return mStackOfStates;
    }

    public UIToolBar getToolBar() {
        return mToolBar;
    }

    /**
     * Will lock the current orientation.
     * Calling {@link Activity#setRequestedOrientation(int)} with  {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR} after
     * will unlock the screen
     * <p>
     * Will not consider next states.
     */
    public void lockOrientation() {
        CustomActivity act = getCustomActivity();
        // Calling this twice before unlockOrientation stores the already locked value, and
        // unlocking then restores that lock.
        mUnlockedOrienation = act.getRequestedOrientation();

        // I 'manually' set the orientation. I have to use 'getCurrentOrientation' because I have to consider the current rotation.
        act.setRequestedOrientation(getCurrentOrientation());
    }

    /**
     * Will unlock the last remembered orientation.
     * Calling {@link Activity#setRequestedOrientation(int)} with  {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR} after
     * will restore the orientation
     * <p>
     * Will not consider next states.
     */
    public void unlockOrientation() {
        // Restores only the value saved by the last lockOrientation, not the current state's
        // orientation.
        getCustomActivity().setRequestedOrientation(mUnlockedOrienation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A disabled group consumes no touches itself.
        return isEnabled() && super.onTouchEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false while disabled also keeps every child from receiving touch events.
        return isEnabled() && super.dispatchTouchEvent(ev);
    }
}
