/*
 * Represents the gifts entry of the start screen as a selection state without sub-choices. It
 * reports Product.GIFTS and creates the teaser, choice page and full view, the last two receiving
 * this state. Action bar and page title read the same string resource, and no tile, footer or
 * price disclaimer is provided.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.gifts;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateGifts implements ISelectionState {
    @Override
    public Product getProduct() {
        return Product.GIFTS;
    }

    @Override
    public String getActionBarTitle(ViewContext ctx) {
        return ctx.getContext().getString(R.string.startscreen_more_title);
    }

    @Override
    public ISelectionState clone() {
        return new SelectionStateGifts();
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext ctx) {
        return new ArrayList<>();
    }

    @Override
    public ISelectionState nextChoice() {
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return null;
    }

    @Override
    public String getPageTitle(ViewContext ctx) {
        return ctx.getContext().getString(R.string.startscreen_more_title);
    }

    @Override
    public View createTeaser(ViewContext ctx, IParentScrollController parentScrollController) {
        return new ViewTeaser_Gifts(ctx);
    }

    @Override
    public View createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerGoToNextState) {
        return null;
    }

    @Override
    public View createChoiceView(ViewContext ctx) {
        return new ViewSelStateChoicePage(ctx, this);
    }

    @Override
    public View createFullView(ViewContext ctx) {
        return new ViewFull_Products(ctx, this);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NONE, null, null);
    }

    @Override
    public View createFooter(ViewContext ctx) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return ((o == this));
    }
}
