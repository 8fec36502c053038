/*
 * Describes the instant print product as a selection state with two steps: the product page and,
 * after nextChoice, the branch finder. The isInFilialFinder flag is the only state, and
 * createFullView uses it to pick which full view to build. Navigation never changes the current
 * instance: nextChoice and prevChoice return a fresh copy with the flag flipped, or null when
 * there is no step that way. There are no sub-choices, tile, footer, product info or disclaimer.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateInstantPrint implements ISelectionState {
	/**
	 * False selects the product page and true the branch finder. It is only ever set on the fresh
	 * copies made in nextChoice and prevChoice.
	 */
	private boolean isInFilialFinder = false;

	@Override
	public Product getProduct() {
		return Product.INSTANTPRINT;
	}

	@Override
	public ISelectionState nextChoice() {
		// From the product page the next step is the finder. Inside the finder there is no further
		// step, so callers get null.
		if (!isInFilialFinder) {
			SelectionStateInstantPrint copy = clone();
			copy.isInFilialFinder = true;
			return copy;
		}
		return null;
	}

	@Override
	public ISelectionState prevChoice() {
		// Only the finder has a previous step, which is the product page; from the product page
		// this returns null.
		if (isInFilialFinder) {
			SelectionStateInstantPrint copy = clone();
			copy.isInFilialFinder = false;
			return copy;
		}

		return null;
	}

	@Override
	public SelectionStateInstantPrint clone() {
		// Builds a brand-new instance, so the copy always starts with isInFilialFinder false
		// whatever this instance holds; nextChoice sets the flag on the copy afterwards.
		return new SelectionStateInstantPrint();
	}

	@Override
	public List<ISelectionState> getChoices(ViewContext viewContext) {
		// Instant print has no sub-choices, so callers get an empty, modifiable list rather than
		// null.
		return new ArrayList<>();
	}

	@Override
	public String getActionBarTitle(ViewContext viewContext) {
		return viewContext.getContext().getString(R.string.st_subtop_fotos_immediately);
	}

	@Override
	public String getPageTitle(ViewContext viewContext) {
		return getProduct().getTitle(viewContext);
	}

	@Override
	public View createTeaser(ViewContext viewContext,
							 IParentScrollController scrollController) {
		return new ViewTeaser_InstantPrint(viewContext, this);
	}

	@Override
	public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState tileActionListener) {
		return null;
	}

	@Override
	public View createChoiceView(ViewContext viewContext) {
		return new ViewSelStateChoicePage(viewContext, this);
	}

	@Override
	public View createFullView(ViewContext viewContext) {
		// Builds a new view on each call, according to the step this state is on.
		if (!isInFilialFinder) {
			return new ViewFull_Products(viewContext, this);
		} else {
			return new ViewFull_FindFilial(viewContext, this);
		}
	}

	@Override
	public View createFooter(ViewContext viewContext) {
		return null;
	}

	public ViewProductInfo createProductInfoView(ViewContext viewContext) throws InterruptedException {
		return null;
	}

	@Override
	public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
		return null;
	}
}
