/*
 * Tile for one wall art paper, built like the material tile but with no info action. initContent
 * returns the ViewTileArticle at once; one forked task sets the image, title and subtitle, and a
 * second sets the price from WallArtPaper.getPrice, which is @NotInMain and caches its first
 * non-null result.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * View for a ArticlePaper, its image, title and price.
 */
public class ViewTile_WallArtPaper extends AbsViewSelStateTile<SelectionStateWallArt> {


	public ViewTile_WallArtPaper(ViewContext viewContext,
	                             SelectionStateWallArt stateModel,
	                             ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
		super(viewContext, stateModel, listener);
	}

	@Override
	public View initContent() {
		WallArtPaper paper = getState().getPaper();
		ViewTileArticle tile = new ViewTileArticle(getContext());
		Forked.fork(() -> {
			tile.setImage(paper.getImageRes());
			tile.setTitle(paper.getTitle());
			tile.setSubtitle("");
		});
		// The price comes from the article ids the paper was built with; no new article lookup
		// happens here.
		Forked.fork(() -> {
			tile.setPrice(paper.getPrice() );
		});
		return tile;
	}
}
