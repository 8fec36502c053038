/*
 * Choice page that shows one tile per valid product, built on ViewSelStateChoicePage. Its states
 * follow Product.getValidValues, and the page's own state is reused for its product so that tile
 * keeps its selection. Every other product gets a new state. Each state gets a ViewTile_Product,
 * except the photobook, which gets a dedicated tile unless a resource flag asks for the normal
 * one.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.ArrayList;
import java.util.List;

public class ViewChoice_Products extends ViewSelStateChoicePage implements IActionBarConfigurable {


    public ViewChoice_Products(final ViewContext ctx, final ISelectionState state) {
        super(ctx, state);
    }


    @Override
    protected DisclaimerConfig getDisclaimerConfig() {
        return null;
    }

    @Override
    protected View initTeaserView(final IParentScrollController scrollController) {
        return null;
    }

    @Override
    protected View initTileView(final ISelectionState state) {
        // The resource flag only sends the photobook back to the normal tile; every other product
        // always gets ViewTile_Product. Both tile types get a callback that saves the scroll
        // position.
        if (state.getProduct() == Product.PHOTOBOOK && !(getContext().getResources().getBoolean(R.bool.starscreen_show_photobook_tile_as_normal_product_tile))) {
            return new ViewTile_ProductPhotobook(getViewContext(), state, () -> saveScrollPos());
        }
        return new ViewTile_Product(getViewContext(), state, () -> saveScrollPos());
    }

    @Override
    public List<ISelectionState> initStates() {
        final List<ISelectionState> states = new ArrayList<>();
        for (Product product : Product.getValidValues(getViewContext())) {
            // Reusing the passed state keeps the current product's selection instead of resetting
            // it.
            if (product.equals(getState().getProduct())) {
                states.add(getState());
            } else {
                states.add(product.createSelectionState(getViewContext()));
            }
        }
        return states;
    }

    @Override
    public void enterActionMode() {
        // Entering action mode sets the main action bar.
        UtilActionbar.setMain(getViewContext(), true);
    }

    @Override
    public void exitActionMode() {

    }

}
