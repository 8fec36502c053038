/*
 * Builds the tile for one card format, showing its image, title, a reformatted subtitle, an info
 * action and the price. The price is set in a separate Forked.fork from the other fields.
 * switchToNextChoice is not overridden, so a tap goes to the base tile with the listener passed to
 * the constructor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * A format card.
 */
class ViewTile_CardFormat extends AbsViewSelStateTile<SelectionStateCards> {
	public ViewTile_CardFormat(ViewContext context, SelectionStateCards selectionState, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
		super(context, selectionState, listener);
	}

	@Override
	public View initContent() {
		final CardFormat cardFormat = getState().getFormat();

		final ViewTileArticle viewTileArticle = new ViewTileArticle(getContext());
		Forked.fork(() -> {
			viewTileArticle.setImage(cardFormat.getImageRes());
			viewTileArticle.setTitle(cardFormat.getTitle());
			// Only the last comma becomes " |"; earlier commas stay.
			viewTileArticle.setSubtitle(replaceLast(cardFormat.getSubtitle(), ",", " |"));
			// The info action opens a product info dialog for the format held by the state when it
			// is clicked.
			viewTileArticle.setInfoAction(() -> showProductInfo());
		});
		Forked.fork(() -> {
			viewTileArticle.setPrice(cardFormat.getPrice());
		});

		return viewTileArticle;


	}

	/**
	 * Replaces the last occurrence of substring in string with replacement.
	 */
	private String replaceLast(String string, String substring, String replacement) {
		// A null subtitle passes through as null.
		if (string == null) {
			return null;
		}
		int idx = string.lastIndexOf(substring);
		if (idx == -1) {
			// With no occurrence the string comes back unchanged.
			return string;
		}
		// For "A, B, C" the last comma is at index 4, giving "A, B" + " |" + " C" = "A, B | C".
		return string.substring(0, idx) + replacement + string.substring(idx + substring.length());
	}

	private void showProductInfo() {
		Forked.fork(() -> {
			// The dialog view is built fresh on each click and filled with the state's current
			// format.
			ViewProductInfo_CardFormat v = new ViewProductInfo_CardFormat(getContext());
			try {
				v.setCardFormat(getViewContext(), getState().getFormat());
				v.showAsDialog(getViewContext());
			} catch (InterruptedException e) {
			}
		});
	}

}
