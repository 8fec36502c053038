/*
 * Tile for one wall art material on a selection-state choice page. initContent returns a
 * ViewTileArticle at once and fills it from two forked tasks: one sets the image, title, subtitle
 * and info action, and the other sets the price. Keeping the price in its own task means the price
 * lookup, which may first load article ids, does not hold back the texts. The info action calls
 * showProductInfo, which forks, builds a ViewProductInfo_WallArtMaterial through setMaterial and
 * shows it as a dialog.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * View for a WallArtMaterial, its image, title, subtitle, price and a info button which opens the
 * product info. The info view is generated with the ViewProductInfo_WallArtMaterial class.
 */
public class ViewTile_WallArtMaterial extends AbsViewSelStateTile<SelectionStateWallArt> {

	public ViewTile_WallArtMaterial(ViewContext viewContext,
	                                SelectionStateWallArt stateModel,
	                                ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
		super(viewContext, stateModel, listener);
	}

	@Override
	public View initContent() {
		WallArtMaterial wallArtMaterial = getState().getMaterial();
		ViewTileArticle tile = new ViewTileArticle(getContext());
		Forked.fork(() -> {
			tile.setImage(wallArtMaterial.getImageRes());
			tile.setTitle(wallArtMaterial.getTitle());
			tile.setSubtitle(wallArtMaterial.getSubtitle());
			tile.setInfoAction(() -> {
				showProductInfo();
			});
		});
		// WallArtMaterial.getPrice is @NotInMain and synchronized, and it computes the lowest
		// price once per material instance, so only the first call does the work.
		Forked.fork(() -> {
			tile.setPrice(wallArtMaterial.getPrice());
		});

		return tile;
	}

	/**
	 * Creates the product info for the wallArtMaterial.
	 */
	private void showProductInfo() {
		// setMaterial loads data and can throw InterruptedException; if it is interrupted, no
		// dialog is shown.
		Forked.fork(() -> {
			ViewProductInfo_WallArtMaterial productInfo = new ViewProductInfo_WallArtMaterial(getContext());
			try {
				// The material is read from the state again when the action runs, rather than
				// reusing the instance captured in initContent.
				productInfo.setMaterial(getViewContext(), getState().getMaterial());
				productInfo.showAsDialog(getViewContext());
			} catch (InterruptedException ignore) {
			}
		});

	}
}
