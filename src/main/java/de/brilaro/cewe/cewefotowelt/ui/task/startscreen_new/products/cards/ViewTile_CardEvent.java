/*
 * Builds the start-screen tile for one card event and decides what tapping it does. initContent
 * creates a ViewTileArticle and fills its image, title and price from the selection state's event
 * inside two Forked.fork blocks, then returns the view. switchToNextChoice asks the state for a
 * further choice; when there is none it goes straight to the design chooser for the event's design
 * category and article id, otherwise the base tile handles the switch.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * An event card
 */
class ViewTile_CardEvent extends AbsViewSelStateTile<SelectionStateCards> {
	public ViewTile_CardEvent(ViewContext context, SelectionStateCards selectionState, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
		super(context, selectionState, listener);
	}

	@Override
	public View initContent() {
		final CardEvent cardEvent = getState().getEvent();
		final ViewTileArticle viewTileArticle = new ViewTileArticle(getContext());

		Forked.fork(() -> {
			// The same 20 dip value, converted to pixels, pads all four sides of the image.
			int padding = UIProperties.dipToPix(20.0F);
			viewTileArticle.setImagePadding(padding, padding, padding, padding);
			viewTileArticle.setImage(SM.getDSP(), cardEvent.getImageId());
			viewTileArticle.setTitle(cardEvent.getTitle());
		});
		Forked.fork(() -> {
			// The price is set in its own fork, apart from the image and title block.
			viewTileArticle.setPrice(cardEvent.getPrice());
		});
		return viewTileArticle;
	}

	@Override
	public void switchToNextChoice() {
		// A null next choice means the choice flow ends at this event.
		if (getState().nextChoice() == null) {
			// no further choice: open the design chooser for the event
			CardEvent cardEvent = getState().getEvent();
			UtilCard.goToDesignChooser(getContext(), cardEvent.getDesignCategory(), cardEvent.getArticleId());
		} else {
			super.switchToNextChoice();
		}
	}
}
