/*
 * Builds a start-screen tile for the product in the selection state. initContent returns the tile
 * view at once, while a forked thread fills in the product image and then either a brand flag or a
 * title. Detaching from the window interrupts that thread. switchToNextChoice hands the state to
 * UtilSelectionState.switchToChoice.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileProduct;
import de.brilaro.core.concurrent.Forked;

public class ViewTile_Product extends AbsViewSelStateTile<ISelectionState> {
	/**
	 * Filler thread started in initContent and kept so onDetachedFromWindow can interrupt it; it
	 * stays null until initContent runs.
	 */
	Thread mSetter;

	public ViewTile_Product(ViewContext ctx, ISelectionState state, ViewSelStateChoicePage.ListenerSwitchToNextState sti) {
		super(ctx, state, sti);
	}

	@Override
	protected View initContent() {
		final ViewContext ctx = getViewContext();
		final Product product = getState().getProduct();
		final ViewTileProduct tileProduct = new ViewTileProduct(getContext());
		mSetter = Forked.fork(() -> {
			tileProduct.setImage(product.getImageRes(ctx));

			final int brand;
			if (product.showBrandFlagIfAvailable(getContext())) {
				brand = product.getBrandFlagRes();
			} else {
				brand = 0;
			}
			// A brand of 0 means no flag, either because showBrandFlagIfAvailable declined or
			// because getBrandFlagRes returned 0. The title is then shown instead, so each tile
			// gets exactly one of title and flag.
			if (brand == 0) {
				tileProduct.setTitle(product.getTileTitle(ctx));
			} else {
				tileProduct.setBrandFlag(brand);
			}
		});
		return tileProduct;
	}


	@Override
	public void switchToNextChoice() {
		UtilSelectionState.switchToChoice(getViewContext(), getState());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mSetter != null) {
			mSetter.interrupt();
		}
	}


}
