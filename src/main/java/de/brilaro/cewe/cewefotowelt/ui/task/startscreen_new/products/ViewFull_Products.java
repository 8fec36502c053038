/*
 * Full-screen pager over the valid products. It builds its states the same way as the choice page
 * and sets up the main action bar with this view's back handler. When the pager does not handle
 * back itself, the view falls back to the full-screen main start.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullPager;

import java.util.ArrayList;
import java.util.List;

public class ViewFull_Products extends ViewSelStateFullPager {

    public ViewFull_Products(final ViewContext ctx, final ISelectionState state) {
        super(ctx, state);
    }

    @Override
    public void onConfigureActionbar() {
        UtilActionbar.configureMain(getViewContext(), true, null, () -> onClickBackButton());
    }

    @Override
    public boolean onClickBackButton() {
        boolean result = super.onClickBackButton();
        // The pager did not use the press, so the view switches to the full-screen main start and
        // reports the press as handled.
        if (!result) {
            //Wechsel zum Fullscreen start
            getViewContext().switchView(new ViewFull_MainStart(getViewContext()));
            return true;
        }
        return result;
    }


    @Override
    public List<ISelectionState> initStates() {
        final List<ISelectionState> states = new ArrayList<>();
        for (Product product : Product.getValidValues(getViewContext())) {
            // The current product keeps the passed state; the others get fresh states from their
            // factories.
            if (product.equals(getState().getProduct())) {
                states.add(getState());
            } else {
                states.add(product.createSelectionState(getViewContext()));
            }
        }
        return states;
    }

}
