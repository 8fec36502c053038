package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.log.Log;

/**
 * &lt;pre&gt;
 * <p/>
 * Implementiert einen Zustand der Benutzerschnittstelle.
 * <p/>
 * Entsprechend des Designpatterns State ist es zwingend notwendig,
 * dass innerhalb eines Konstruktors <b>kein</b> setState() aufgerufen wird.
 * <p/>
 * Es ist notwendig, sich auf die Implementation eines Zustandes vollkommen zu konzentrieren.
 * Daher sollten z.B. Button-Klicks keine setState()-Methoden aufrufen.
 * <p/>
 * Stattdessen ist es um so wichtiger dass unterliegendes Modell (z.B. in einem Interactor)
 * die Korrektheit einer neuen Aktion und den tatsächlichen Übergang in einen neuen Zusatnd zu garantieren.
 * Knöpfe layouten ein Model, aber sie invalidieren es nicht.
 * <p/>
 * Jede konkrete Implementation eines daraus abgeleiteten Zustandes muss mit oberster
 * Priorität syntaktisch und logisch korrekte Zugriffe vom Modell halten.
 * Ist dies garantiert ausgeführt, wird so stellenweise auf eine höhere Sicherheit durch ein
 * Messaging-Patter verzichtet, zugunsten eines erheblich geringerem Implementationsaufwandes.
 * Treten Inkonsistenzen in der Datenhaltung durch Klick-Produktivitätssteigerungen auf,
 * so ist dies weniger schlimm als Korruptionen und IllegalState-Exceptions innerhalb der Ausführung.
 * <p/>
 * Soll im UI einen Fehler angezeigt werden, so sollte dieser idealerweise über eine Exception
 * und deren spezielle/generische Behandlung erfolgen. Sollte nicht direkt ein Fehler vorliegen,
 * aber dennoch einer dem Benutzer angezeigt werden, so muss sichergestellt sein, dass
 * das Modell diesen Error verifiziert und in einem Fall und bestimmten Status der
 * Anwendung diesen direkt in einem Parameter des Modells geladen wird.
 *
 *
 */
public abstract class AbsUserInterfaceState<Controller extends UIController<?>> {
    public static final int ANIMATION_DURATION = 500;
    /**
     * Der aktuell verwendete Controller
     */
    public final        Controller       mController;

    public final Context mContext;

    private final String mSwitchingMessage;
    /**
     * Views, die beim Registrieren dieses Zustandes an den Controller übergeben werden.
     */
    private final View[]  mViewsToExclude;
    /**
     * true, sobald dieser State erschienen ist
     */
    private       boolean mThisStateAppeared           = false;
    /**
     * true, sobald der Zustand disappeared ist, also release getriggert wurde
     */
    private       boolean mThisStateDisappeared        = false;
    /**
     * Screen wird gerade entfernt
     */
    private boolean       mIsDisappearing        = false;
    private View[]  mViewsToRemove;
    /**
     * Eine Runnable, welche gespeichert wird,
     * falls zeitgleich ein Statewechsel angefordert wird.
     * Dieser wird dann nachdem der aktuelle Statuswechsel fertig rendered wurde
     * ausgeführt
     */
    private Runnable mNextStateToSwitchTo;
    private Integer       mColorBackground;

    private Runnable mRunDisappear = null;
    private Runnable mRunAppear    = null;

    private boolean mIsAppearAnimEnabled    = true;
    private boolean mIsDisappearAnimEnabled = true;

    private boolean mIsBackStackNode = true;
    private boolean mIsExecutingStateSwitch;

    Boolean mReleasePriorStateChangeAsync;

    private int mOrientation;

    /**
     * Erzeugt einen neuen Zustand
     *
     * @param controller is the controller to which this state will be registered.
     * @param switchMessage to identify the purpose of this state
     * @param viewsToExclude Views, die beim Registrieren an den Controller übergeben werden.
     */
   public AbsUserInterfaceState(Controller controller, String switchMessage, View... viewsToExclude)
                throws SwitchingException {
        // A state cannot be built while the controller is still switching. This keeps a second
        // transition from starting before the current one has finished.
        if (controller.isSwitching()) throw SwitchingException.AlreadySwitching(controller.getCurrentUIS(), this);
        // Switching to a new instance of the class that is already on screen is refused. A state
        // can therefore never replace itself with the same type.
        if (controller.getCurrentUIS() != null && controller.getCurrentUIS().getClass() == getClass()) throw SwitchingException.SameState(this);
        // The orientation is captured at construction time and kept up to date by
        // onConfigurationChanged.
        mOrientation = controller.getContentView().getResources().getConfiguration().orientation;
        mSwitchingMessage = switchMessage;
        mController = controller;
        mContext = mController.getContext();
        mViewsToExclude = viewsToExclude;
        mController.clearActionBar();
        // Fragment back-stack clearing happens only while that controller feature is active.
        if(UIController.FeaturesUIController.ClearFragmentsBackstackOnNewUIS.isActive()) mController.clearFragmentsBackstack();
    }

    public Bundle onSaveInstanceState(){
        return new Bundle();
    }

    void registerAtUIController() {
        // The state only becomes current here, not in the constructor. The appear timer is posted
        // so that it starts after registration has completed.
        mController.setCurrentUIS(this, mSwitchingMessage, mViewsToExclude);
        mController.post(this::startTimerAppear);
    }

    /**
     * Sets the background.
     *
     * @param color the color to use as background
     * @param earliest true to set the color delay until this state appeared
     */
    protected final void setBackgroundColor(Integer color, boolean earliest) {
        // The colour is stored even when it is deferred, so dispatchOnAppear can apply it later.
        // Passing null clears the background drawable.
        mColorBackground = color;
        if (earliest && !isAppearead()) return;
        if (color == null) {
            mController.setBackgroundDrawable(null);
        } else {
            mController.setBackgroundColor(color);
        }
    }

    /**
     * Returns a name which uniquely identifies this {@link AbsUserInterfaceState}
     * within the UIController. <b>The implementation is only suitable fo (Debugging) purposes.</b>
     * @return a name which uniquely identifies this {@link AbsUserInterfaceState}
     * within the UIController.
     */
    public String getName(){
        return getClass().getName();
    }

    /**
     * See UIController.saveData
     * @param data data to save
     */
    public ListenableFuture<Void> savePropertiesTransient(Object data){
        // All property data for a state shares this fixed key. Repeated saves overwrite the
        // previous value for the same state.
        return mController.saveDataTransient("UIStateProperties", this, data);
    }

    /**
     * See UIController.loadData
     */
    public ListenableFuture<Object> loadPropertiesTransient(){
        return mController.loadDataTransient("UIStateProperties", this);
    }

    /**
     * See UIController.saveData
     * @param data data to save
     */
    public ListenableFuture<Void> saveDataTransient(String key, Object data){
        return mController.saveDataTransient(key, this, data);
    }

    /**
     * See UIController.loadData
     */
    public ListenableFuture<Object> loadDataTransient(String key){
        return mController.loadDataTransient(key, this);
    }


    /**
     * Entfernt alle Views im UI und ruft dann release() auf.
     *
     * @param vs Alle View-Instanzen die sich in dieser Liste befinden, dürfen <b>nicht</b> aus dem UI entfernt werden.
     */
    public void dispatchRelease(View... vs) {
        removeUI(vs);
        startTimerDisappear();
    }

    final void switchToNewState(OnSwitchState state_){
        // The current children are captured before the new state registers. Views the new state
        // adds are then not part of the set that gets removed later.
        setCurrentViewsToRemove();
        // The flag stays false until a new state actually exists, so a failed or null switch does
        // not mark this state as disappearing.
        mIsDisappearing = false;
        AbsUserInterfaceState newState = null;
        try {
            // A SwitchingException only gets logged. newState then stays null and the controller
            // is re-enabled below.
            newState = state_.switchState();
        } catch (SwitchingException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
            // The throwable is rethrown only when the controller's critical-error handler does not
            // take it. In that case input is re-enabled and the switch flag is cleared first, so
            // the UI is not left locked.
            if (!mController.dispatchCriticalErrorSwitch(t)) {
                mController.setEnabled(true);
                if (!mController.isSwitching()) mController.setEnabled(true);
                mIsExecutingStateSwitch = false;
                throw new RuntimeException(t);
            }
        }
        // zuerst den neuen screen erzeugen
        if (newState != null) {
            newState.registerAtUIController();
            // The disappearing state is entered only when a replacement was registered. After
            // that, addView refuses new views.
            mIsDisappearing = true;
        }else{
            // Returning null just dismisses the switch. Input has to be re-enabled here because no
            // new state will appear to do it.
            mController.setEnabled(true);
        }
        if (!mController.isSwitching()) mController.setEnabled(true);
        mIsExecutingStateSwitch = false;
    }
    /**
     * Führt einen Statewechsel zu dem neuen State durch,
     * welcher sich innerhalb von {@link OnSwitchState#switchState()} definiert.
     * <p/>
     * Hinweis: Wurde bereits in dem aktuellen Renderzyklus ein Statewechsel durchgeführt,
     * wird der Statewechsel verzögert durchgeführt (d.h. es wird bis zum nächsten Renderzyklus
     * gewartet und dann einfach der Aufruf nochmals durchgeführt!). D.h. Übergabeteter
     * Code sollte aufgrund dessen grundsätzlich nicht irgendwelche lokalen Referenzen
     * enthalten, sondern sich auf den aktuellen Controller-State verlassen.
     * <p/>
     * Auch wenn der Angabe sehr allgemein gehalten ist, sollte dieser Methoden nur
     * mit Absicht und bewusst eingesetzt werden. Sie tärgt dazu bei die Implemetation
     * erheblich zu vereinfachen.
     *
     * @param state_
     */
    protected final void setGoingBackward(final OnSwitchState state_) {
        if (mController.isSwitching()) {
            // While a switch is in progress, the request is parked and replayed after this state
            // has appeared. Only the most recent request survives, so an earlier parked one is
            // overwritten.
            mNextStateToSwitchTo = () -> setGoingBackward(state_);
        } else {
            mIsExecutingStateSwitch = true;
            final boolean hasFilterLevel2 = mController.setGoingReverse();
            final Runnable r = () -> {
                mController.setEnabled(false);
                FullscreenDialog.closeAllFullscreenDialogs();
                RunnableOnce runnableOnce = new RunnableOnce() {
                    @Override public void runOnce() {
                        switchToNewState(state_);
                    }
                };
                closeKeyboard();
                // When the release hook takes ownership of the runnable, it must call it later.
                // Otherwise the switch is started here. RunnableOnce lets the body execute only
                // once even if both paths fire.
                if(!releasePriorStateChange(runnableOnce)) runnableOnce.run();
            };
            // With filter level 2 active, the switch is delayed by 250 ms instead of running
            // immediately.
            if (hasFilterLevel2) {
                mController.postDelayed(r, 250);
            } else {
                // On the main thread the switch runs synchronously. From any other thread it is
                // posted, so view changes always happen on the UI thread.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    r.run();
                } else {
                    mController.post(r);
                }
            }
        }
    }

    /**
     * Führt einen Statewechsel vorwärts zu dem in {@link OnSwitchState#switchState()} definierten State durch.
     *
     * @param state_
     */
    protected final void setGoingForward(final OnSwitchState state_) {
        if (mController.isSwitching()) {
            // The same parking rule applies as for going backward. A later request replaces an
            // earlier one that has not run yet.
            mNextStateToSwitchTo = () -> setGoingForward(state_);
        } else {
            mIsExecutingStateSwitch = true;
            final boolean hasFilterLevel2 = mController.setGoingForward();
            final Runnable r = () -> {
                mController.setEnabled(false);
                FullscreenDialog.closeAllFullscreenDialogs();
                RunnableOnce runnableOnce = new RunnableOnce() {
                    @Override public void runOnce() {
                        // Going forward resolves the current state at run time instead of using
                        // this. The state that called setGoingForward may no longer be the current
                        // one when the runnable fires.
                        mController.getCurrentUIS().switchToNewState(state_);
                    }
                };
                closeKeyboard();
                // The result is kept so other code can tell whether the previous state resumes the
                // switch asynchronously.
                mReleasePriorStateChangeAsync = releasePriorStateChange(runnableOnce);
                // This runs only when releasePriorStateChange reported that it will not resume the
                // switch itself. Otherwise the switch would happen twice.
                if(!mReleasePriorStateChangeAsync) mController.getCurrentUIS().switchToNewState(state_);
            };
            if (hasFilterLevel2) {
                mController.postDelayed(r, 250);
            } else {
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    r.run();
                } else {
                    mController.post(r);
                }
            }
        }
    }

    /**
     * Gibt true zurück, wenn der Statewechsel später über das übergebene Runnable fortgesetzt wird.
     *
     */
    protected abstract boolean releasePriorStateChange(Runnable priorStateChangeRunnable);

    protected abstract void release();

    /**
     * Dieser Befehl triggert den Aufbau des aktuellen Layouts.
     * Er muss via View-Methoden nach Belieben angewandt werden,
     * sobald irgendein Wert das Layout ändern soll.
     *
     * @see View#onLayout(boolean, int, int, int, int)
     */
    public abstract void onLayout(boolean changed, int l, int t, int r, int b);

    /**
     * Nimmt die Messung des aktuellen Layouts vor.
     * Ist dies einmal korrekt implementiert kann es mit requestLayout einfach neu ausgeführt werden.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     * @see View#onMeasure(int, int)
     */
    public abstract void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

    /**
     * Entspereched des gleichannten Methoden in der Activity/View.
     *
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * Entspereched des gleichannten Methoden in der Activity. Wird nur dispatcht, wenn onCreateOptionsMenu
     * true zurück gibt, also dem overflow Menü mindestensein Item hinzugefügt wurde. Wie das Ergebnis dieser retrun Methode gerendert wird,
     * hängt vom Android-Device ab.
     *
     * @param item
     * @return true, um zu indizieren, dass dieses Event gehandhabt wurde.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Entspereched des gleichannten Methoden in der Activity. Wird nur dispatcht, wenn onCreateOptionsMenu
     * true zurück gibt, also dem overflow Menü mindestensein Item hinzugefügt wurde. Wie das Ergebnis dieser retrun Methode gerendert wird,
     * hängt vom Android-Device ab.
     *
     * @param item
     * @return true, um zu indizieren, dass dieses Event gehandhabt wurde.
     */
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Entspereched des gleichannten Methoden in der Activity
     *
     * @param menu
     * @return true, um zu indizieren, dass dieses Event gehandhabt wurde.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    /**
     * Entspereched des gleichannten Methoden in der Activity
     */
    public void activityOnResume() {
    }

    /**
     * Entspereched des gleichannten Methoden in der Activity
     */
    public void activityOnPause() {

    }
    /**
     * Entspereched des gleichannten Methoden in der Activity
     */
    /**
     * Called when the app crashes while this state is shown.
     */
    public void onCrash(Thread thread, Throwable throwable) {
    }

    public void activityOnPostCreate(Bundle savedInstanceState) {
    }

    /**
     * Entspereched des gleichannten Methoden in der Activity
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
    /**
     * @see Activity#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean dispatchKeyDownVolumeUpClick() {
        return false;
    }
    /**
     * @see Activity#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean dispatchKeyDownVolumeDownClick() {
        return false;
    }
    /**
     * @see Activity#onKeyUp(int, android.view.KeyEvent)
     */
    public boolean dispatchKeyUpVolumeUpClick() {
        return false;
    }

    /**
     * @see Activity#onKeyUp(int, android.view.KeyEvent)
     */
    public boolean dispatchKeyUpVolumeDownClick() {
        return false;
    }

    /**
     * @see Activity#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean dispatchKeyDownTakePhotoClick() {
        return false;
    }

    /**
     * @see Activity#onKeyUp(int, android.view.KeyEvent)
     */
    public boolean dispatchKeyUpTakePhotoClick() {
        return false;
    }

    /**
     * @see Activity#onBackPressed()
     * @return true, um zu indizieren, dass dieses Event gehandhabt wurde.
     */
    public boolean dispatchBackButtonClick() {
        return false;
    }

    /**
     * @see Activity#onPanelClosed(int, android.view.Menu)
     * @return true, um zu indizieren, dass dieses Event gehandhabt wurde.
     */
    public boolean dispatchMenuButtonClick() {
        return false;
    }

    public boolean isExecutingStateSwitch(){
        return mIsExecutingStateSwitch;
    }

    /**
     * Returns true if this state has been appeared
     * and the disappear animations are still running.
     *
     * @return true if animation are still running.
     */
    public boolean areAnimationsRunning() {
        // Animations count as running until this state has appeared. They also count as running
        // between the start of disappearing and the end of release.
        return !mThisStateAppeared || mIsDisappearing && !mThisStateDisappeared;
    }
    /**
     * Veraltet, wirft immer eine RuntimeException.
     * Stattdessen setGoingBackward oder setGoingForward verwenden.
     *
     */
    @Deprecated
    protected void setTaskToExecuteAfterAnimation(Runnable runnable){
        // The exception is logged before it is thrown, so every call appears in the log even if a
        // caller catches it.
        RuntimeException e = new RuntimeException("This method is deprecated. Use setGoingBackward or setGoingForward instead");
        Log.e(getClass(), e);
        throw e;

    }

    public boolean isAppearead() {
        return mThisStateAppeared;
    }

    public boolean isDisappeared() {
        return mThisStateDisappeared;
    }

    public boolean isDisappearingOrDisappeared(){
        return mIsDisappearing;
    }

    /**
     * Die derzeitig aufgeführten Views werden kopiert und für später gesichert.
     */
    private void setCurrentViewsToRemove() {
        int childCount = mController.getChildCount();
        mViewsToRemove = new View[childCount];
        for (int i = 0; i < childCount; i++) {
            mViewsToRemove[i] = mController.getChildAt(i);
        }
    }

    /**
     * Entfernt alle Views vom UI, die im Array übergeben wurden.
     *
     * @param vs Alle View-Instanzen die sich in dieser Liste befinden, dürfen <b>nicht</b> aus dem UI entfernt werden.
     */
    private void removeUI(View... vs) {
        // A null exclusion array removes nothing. An empty array, for example from removeUI() with
        // no arguments, removes every stored view.
        if (vs == null) return;
        if (mViewsToRemove == null) return;
        for (View v : mViewsToRemove) {
            boolean skip = false;
            for (View vol : vs) {
                if (v == vol) {
                    skip = true;
                    break;
                }
            }
            if (skip) continue;
            // Views that are not VISIBLE, or cases with animations disabled, are removed
            // immediately without an animation.
            if(mIsDisappearAnimEnabled && mController.areStateSwitchAnimsEnabled() && v.getVisibility() == View.VISIBLE){
                if (v instanceof CustomSwitchingAnimation) {
                    Animation a = ((CustomSwitchingAnimation) v).getDisappearAnimation(mContext, mController.isGoingReverse());
                    // The view is removed right after its animation starts. A null custom
                    // animation means it is removed without any animation.
                    if (a != null) v.startAnimation(a);
                    mController.removeView(v);
                }else{
                    v.startAnimation(createAnimationDisappear());
                    mController.removeView(v);
                }
            }else{
                mController.removeView(v);
            }
        }
    }

    /**
     * This returns true when the view is currently a direct child of the controller. Views that
     * are merely nested inside a child are not found.
     */
    protected final boolean isViewExcluded(View view) {
        int size = mController.getChildCount();
        for(int  i = 0; i < size; i++) if(mController.getChildAt(i) == view) return true;
        return false;
    }
    /**
     * Diese Methode sollte idealerweise für die lokale Initialisierung der Daten benutzt werden.
     * Beachte, dass am Anfang de Paramters noch nichts angeziegt wird.
     */
    protected void onAppear() {
    }

    /**
     * Wird aufgerufen, bevor release() ausgeführt wird.
     */
    protected void onDisappear() {
    }
    /**
     * Nachdem das Disappear durchgeführt wurde, kann dies nochmals erfassen werden
     **/
    void onLastStateDisappeared() {
    }

    public void onConfigurationChanged(Configuration newConfig){
        mOrientation = newConfig.orientation;
        // Fullscreen mode is recomputed on every configuration change, because whether a status
        // bar fits depends on the new orientation.
        mController.setWindowToFullscreen(!UtilOrientation.isOrientationFittingForStatusBar(mController.getContext()));
    }

    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    public boolean isOrientationPortrait(){
        return mOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isOrientationLandscape(){
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isOrientationSquare(){
        return mOrientation == Configuration.ORIENTATION_SQUARE;
    }

    /**
     * There is a little delay between finish() and isFinish.
     *
     */
    protected void finish() {
        mController.getActivity().finish();
    }

    /**
     * Closes the keyboard immediately.
     */
    protected final void closeKeyboard() {
        if(mController == null) return;
        UtilsAndroid.closeKeyboard(mController.getContext(), mController.getWindowToken());
    }
    /**
     * Wird dieser Zeitpunkt erreicht, ist die Appear-Animation beendet
     */
    private void dispatchOnAppear() {
        if (mThisStateAppeared) return;
        mThisStateAppeared = true;
        // Input is re-enabled once appear completes. This restores the controller after
        // setEnabled(false) during the switch.
        mController.setEnabled(true); // for the case, we disabled the controller otherwise, we dont change anything
        onAppear();
        // A background colour that was deferred with earliest=true is applied here, now that the
        // state has appeared.
        setBackgroundColor(mColorBackground, true);
        // A switch requested during the transition is posted only once the appear step has
        // finished. At that point isSwitching should no longer block it.
        if(mNextStateToSwitchTo != null){
            // The request is posted rather than run directly, so the rest of this appear dispatch
            // finishes first. The field is cleared right after so the parked request runs only
            // once.
            mController.post(mNextStateToSwitchTo);
            mNextStateToSwitchTo = null;
        }
    }

    private void startTimerDisappear() {
        // Disappearing is scheduled at most once per state, so onDisappear and release never run
        // twice.
        if (mRunDisappear != null) return;
        mRunDisappear = () -> {
            onDisappear();
            release();
            mThisStateDisappeared = true;
            // release runs before the controller is told, so the next state sees this one fully
            // released.
            mController.notifyCurrentStateLastStateDisappeared(); // the state's release method is called first
        };
        // The 650 ms delay is longer than ANIMATION_DURATION (500 ms), so release happens after
        // the slide-out animation has finished.
        if(mIsDisappearAnimEnabled && mController.areStateSwitchAnimsEnabled()) mController.postDelayed(mRunDisappear, 650);
        else mController.post(mRunDisappear);
    }

    void startTimerAppear() {
        // Appearing is scheduled at most once, and dispatchOnAppear additionally guards with
        // mThisStateAppeared.
        if (mRunAppear != null) return;
        mRunAppear = () -> dispatchOnAppear();
        // The same 650 ms delay as for disappearing, so onAppear runs after the 500 ms slide-in
        // has ended.
        if(mIsAppearAnimEnabled && mController.areStateSwitchAnimsEnabled()) mController.postDelayed(mRunAppear, 650);
        else {
            mController.post(mRunAppear);
        }
    }

    /**
     * Dieses Interface entspricht einen einzelnen Statewechsel
     */
    public interface OnSwitchState {
        /**
         * Führt eine Konfiguration der UI durch. Dazu wird i.d.R. einfach ein
         * neues Layout erzeugt. Die UI wird später automatisch entfernt werden.
         * Beispielimplementation:
         * <p/>
         * </pre>
         * <code>
         * setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
         *
         * public AbsUserInterfaceState switchState() throws SwitchingException{
         *  return new SomeOtherState(mController);
         * }
         *
         *});
         * </code>
         * <pre>
         *
         * @return the new state to switch to or null to just dismiss this ui state
         * @throws SwitchingException
         */
        AbsUserInterfaceState switchState() throws SwitchingException;
    }
    /**
     * Creates an animation for an appearing view, slided from left to right
     * @param width
     * @return the animation
     */
    public static Animation createAnimAppear(int width){
        // The view starts offset by the full width and slides to 0. For example, with width 1080
        // it moves from x=1080 to x=0 over 500 ms.
        Animation ac = new TranslateAnimation(width, 0, 0, 0);
        ac.setDuration(ANIMATION_DURATION);
        ac.setInterpolator(new DecelerateInterpolator());
        return ac;
    }

    /**
     * Creates an animation for an appearing view, slided from left to right
     * @return the animation
     */
    private Animation createAnimationAppear(){
        // The direction follows the controller's reverse flag, so going backward slides in the
        // opposite direction.
        if(mController.isGoingReverse()){
            return createAnimationAppearReverse();
        }else{
            return createAnimAppear(mController.getWidth());
        }
    }

    /**
     * Creates an animation for an appearing view, slided from right to left
     * @param width
     * @return the animation
     */
    public static Animation createAnimAppearReverse(int width){
        // This mirrors the forward appear animation. With width 1080 the view moves from x=-1080
        // to x=0.
        TranslateAnimation anim = new TranslateAnimation(-width, 0, 0, 0);
        anim.setDuration(ANIMATION_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        return anim;
    }

    /**
     * Creates an animation for an appearing view, slided from right to left
     *
     * @return the animation
     */
    private Animation createAnimationAppearReverse(){
        return createAnimAppearReverse(mController.getWidth());
    }
    /**
     * Creates an animation for an disappearing view, slided from left to right
     * @param width
     * @return the animation
     */
    public static Animation createAnimDisappear(int width){
        // The view slides from 0 to -width. With width 1080 it ends at x=-1080, fully off screen.
        Animation ac = new TranslateAnimation(0, -width, 0, 0);
        ac.setDuration(ANIMATION_DURATION);
        ac.setInterpolator(new DecelerateInterpolator());
        return ac;
    }
    /**
     * Erzeugt die Animation für den Absprung EINES der zustände,
     * die gerade überlagert werden
     */
    private Animation createAnimationDisappear(){
        if(mController.isGoingReverse()){
            return createAnimationDisappearReverse();
        }else{
            return createAnimDisappear(mController.getWidth());
        }
    }
    /**
     * Creates an animation for an disappearing view, slided from right to left
     * @param width
     * @return the animation
     */
    public static Animation createAnimDisappearReverse(int width){
        // This is the reverse of the disappear animation. With width 1080 the view moves from x=0
        // to x=1080.
        Animation ac = new TranslateAnimation(0, width, 0, 0);
        ac.setDuration(ANIMATION_DURATION);
        ac.setInterpolator(new DecelerateInterpolator());
        return ac;
    }

    /**
     * Erzeugt die Animation für den Absprung EINES der zustände,
     * die gerade überlagert werden
     */
    private Animation createAnimationDisappearReverse(){
        return createAnimDisappearReverse(mController.getWidth());
    }

    protected boolean addView(View v, int index) {
        // Once this state is disappearing, its views are no longer added and false is returned,
        // because the snapshot for removal has already been taken.
        if(isDisappearingOrDisappeared()) return false;
        mController.addView(v, index);
        // Only visible views animate in. A custom animation may return null to appear without one.
        if(mIsAppearAnimEnabled && mController.areStateSwitchAnimsEnabled() && v.getVisibility() == View.VISIBLE){
            if (v instanceof CustomSwitchingAnimation) {
                Animation a = ((CustomSwitchingAnimation) v).getAppearAnimation(mContext, mController.isGoingReverse());
                if (a != null) v.startAnimation(a);
            }else{
                v.startAnimation(createAnimationAppear());
            }
        }
        return true;
    }

    protected final void disableSwitchAnimationsAppear(){
        mIsAppearAnimEnabled = false;
    }

    protected final void disableSwitchAnimationsDisappear(){
        mIsDisappearAnimEnabled = false;
    }
    protected boolean removeView(View view, boolean withAnimation) {
        if(withAnimation){
            // Removing with animation replaces the stored snapshot with this single view and
            // passes no exclusions, so the view is always removed.
            mViewsToRemove = new View[] {view};
            removeUI();
        }else{
            mController.removeView(view);
        }
        return true;
    }

    protected boolean addView(View rootView) {
        if(isDisappearingOrDisappeared()) return false;
        // Root views always fill the controller in both dimensions.
        mController.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if(mIsAppearAnimEnabled && mController.areStateSwitchAnimsEnabled() && rootView.getVisibility() == View.VISIBLE){
            if (rootView instanceof CustomSwitchingAnimation) {
                Animation a = ((CustomSwitchingAnimation) rootView).getAppearAnimation(mContext, mController.isGoingReverse());
                if (a != null) rootView.startAnimation(a);
            }else{
                rootView.startAnimation(createAnimationAppear());
            }
        }
        return true;
    }

    public final void disableAnimForNextStateSwitch() {
        mController.disableAnimForNextStateSwitch();
    }

    protected UIToolBar getToolBar(){
        return mController.getToolBar();
    }

    protected final void bringToolBarToFront(){
        mController.bringToolBarToFront();
    }

    public boolean isBackStateNode() {
        return mIsBackStackNode;
    }

    public void setIsBackStackNode(boolean isBackStackNode) {
        mIsBackStackNode = isBackStackNode;
    }

    /**
     * Returns the String for the specified resourceID specified in the local Values.xml
     * <p/>
     * This method uses full qualified Resources IDs to find the an Resource
     * within this Context.
     *
     * @param resourcesID Resources ID in the local Values.xml
     *
     * @return String
     */
    public String getRString(int resourcesID, Object... parameters) {
        // Without parameters the plain string is returned, so a literal '%' is not treated as a
        // format specifier. With parameters, String.format is applied to the resource text.
        if (parameters == null || parameters.length == 0) return mContext.getString(resourcesID);
        return String.format(mContext.getString(resourcesID), parameters);
    }
}
