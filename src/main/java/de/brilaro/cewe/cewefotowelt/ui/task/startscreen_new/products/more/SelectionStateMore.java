/*
 * Presents the "more" area as a selection state. A state without a More acts as the list page;
 * getChoices builds one state per shown entry, each a clone holding one More. Entries pass the
 * flavor filter in More.getValidValues and, where required, the blocking service check, so
 * getChoices must run off the main thread. There is no next or previous step, no product, teaser,
 * footer or disclaimer, and tile, choice and full views are built on demand.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateMore implements ISelectionState {

	/**
	 * Null for the list-page state made by the no-argument constructor. Each choice holds one
	 * entry.
	 */
	More mMore;

	public SelectionStateMore() {
	}

	public SelectionStateMore(More more) {
		mMore = more;
	}

	@Override
	public String getActionBarTitle(ViewContext viewContext) {
		return viewContext.getContext().getString(R.string.startscreen_more_page_item_title);
	}

	@Override
	public String getPageTitle(ViewContext viewContext) {
		return viewContext.getContext().getString(R.string.tab_more);
	}

	@Override
	public Product getProduct() {
		// The "more" area is not tied to a Product, so callers get null.
		return null;
	}

	@Override
	public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState tileActionListener) {
		return new ViewTile_More(viewContext, this, tileActionListener);
	}

	@Override
	public View createChoiceView(ViewContext viewContext) {
		return new ViewChoice_More(viewContext, this);
	}

	@Override
	public View createFullView(ViewContext viewContext) {
		return new ViewFull_Products(viewContext, this);
	}

	@Override
	public ISelectionState nextChoice() {
		// Navigation happens through the choices list, not through next or previous steps, so both
		// return null.
		return null;
	}

	@Override
	public ISelectionState prevChoice() {
		return null;
	}

	@Override
	public View createTeaser(ViewContext viewContext, IParentScrollController scrollController) {
		return null;
	}

	public More getMore() {
		return mMore;
	}

	public void setMore(More more) {
		mMore = more;
	}

	@Override
	public SelectionStateMore clone() {
		// The copy shares the same More reference.
		return new SelectionStateMore(mMore);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SelectionStateMore that = (SelectionStateMore) o;
		// Equality follows the wrapped More, which in turn compares only its Config.
		return Objects.equals(mMore, that.mMore);
	}

	@Override
	public List<ISelectionState> getChoices(ViewContext viewContext) {
		List<ISelectionState> list = new ArrayList<>();
		for (More more : More.getValidValues(viewContext)) {
			SelectionStateMore copy = clone();
			copy.setMore(more);
			try {
				// isValidOnService may block on a fetch for each entry. Entries that fail it are
				// left out, while entries that need no check are always added.
				if (more.needsOnServiceValidation() && !more.isValidOnService())
					continue;
				list.add(copy);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, drops the entry being checked and goes on to the
				// rest.
				Thread.currentThread().interrupt();
			}
		}
		return list;
	}

	@Override
	public View createFooter(ViewContext viewContext) {
		return null;
	}

	@Override
	public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
		return null;
	}
}
