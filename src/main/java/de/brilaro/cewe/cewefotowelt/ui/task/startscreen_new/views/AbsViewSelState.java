package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * AbsViewSelState defines the base class for all views which depends on a selection state.
 *
 * The base class ensures that its state will be applied only once its layout has been done.
 */
public abstract class AbsViewSelState<SelectionStateType extends ISelectionState> extends AbsViewStart {
    private SelectionStateType mState;

    /**
     * Set when a state arrives before layout finishes; onLayout then applies it.
     */
    private boolean mApplyStateRequest;

    /**
     * Starts dirty, so a state set in the constructor is held back until the first layout.
     */
    private boolean mIsLayoutDirty = true;

    /**
     * Initializes this view instance with the given state.
     *
     * @param context The view context, which provides common application infrastructure
     *                like OS services and functionality.
     */
    public AbsViewSelState(ViewContext context, SelectionStateType state) {
        super(context);

        mState = state;

        requestApplyState();
    }

    /**
     * Updates the current state and applies the updated state to this view. The update depends on
     * the concrete implementation of the view.
     *
     * @param state The state, which has to be applied.
     */
    public void setState(SelectionStateType state) {
        mState = state;

        requestApplyState();
    }

    /**
     * Returns the internal state, which this view represents.
     *
     * @return The state, which the current view represents.
     */
    public final SelectionStateType getState() {
        return mState;
    }

    /**
     * Requests a switch to the next choice of the current selection state.
     */
    public void switchToNextChoice() {
        UtilSelectionState.switchToNextChoice(getViewContext(), getState());
    }

    /**
     * Handles the event that the back button has been clicked by switching to the previous choice
     * of the current state.
     *
     * @return True if the back button has been "processed" and no further processing has to be
     * done.
     */
    @Override
    public boolean onClickBackButton() {
        return UtilSelectionState.switchToPrevChoice(getViewContext(), getState());
    }

    @Override
    public void requestLayout() {
        // Every layout request delays state application until the next onLayout.
        mIsLayoutDirty = true;
        super.requestLayout();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mIsLayoutDirty = false;

        // The flag is cleared before the pending request is replayed, so onApplyState runs right
        // away instead of being queued again.
        if (mApplyStateRequest) {
            requestApplyState();
        }
    }

    /**
     * Requests an state application of this view. If the view layout is not created, the state
     * application will be queued until the layout has been created.
     */
    protected final void requestApplyState() {
        // If a request is queued more than once before layout, onApplyState still runs only once,
        // with the latest state.
        if (mIsLayoutDirty) {
            mApplyStateRequest = true;
        } else {
            mApplyStateRequest = false;
            onApplyState();
        }
    }

    /**
     * Handles the application of the selection state to this view.
     *
     * Important: This function will be called only if the view has no pending layout request.
     */
    protected void onApplyState() {

    }
}
