/*
 * Turns the choice page into a full-screen view. Each time a state is applied, it configures the
 * action bar with that state and routes the action bar's back action to onClickBackButton.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

public class ViewSelStateFullChoicePage extends ViewSelStateChoicePage {
    public ViewSelStateFullChoicePage(ViewContext viewContext, ISelectionState selectionState) {
        super(viewContext, selectionState);
    }

    @Override
    protected void onApplyState() {
        super.onApplyState();

        onConfigureActionbar();
    }

    /**
     * Called from within this class on this state update
     */
    public void onConfigureActionbar() {
        UtilActionbar.configureWithState(getViewContext(), getState(), this::onClickBackButton);
    }

    @Override
    public boolean onClickBackButton() {
        boolean handled = super.onClickBackButton();

        // When the base class does not handle back, the whole view is replaced by a new main start
        // view, and the click is reported as handled.
        if(!handled) {
            // switch back to the main start view
            getViewContext().switchView(new ViewFull_MainStart(getViewContext()));
            handled = true;
        }

        return handled;
    }
}
