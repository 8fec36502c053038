/*
 * Tile for a photo paper choice. Its content view is returned at once, and two forked tasks fill
 * in the paper's image and title, and its price, independently.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

public class ViewTile_PhotoPaper extends AbsViewSelStateTile<SelectionStatePhotos> {
	public ViewTile_PhotoPaper(ViewContext context, SelectionStatePhotos state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
		super(context, state, listener);
	}

	@Override public View initContent() {
		PhotoPaper paper = getState().getPaper();
		ViewTileArticle article = new ViewTileArticle(getContext());
		// Image and title share one task, and the price is set in a separate one.
		Forked.fork(() -> {
			article.setImage(paper.getImageId());
			article.setTitle(paper.getTitle());
		});
		Forked.fork(() -> article.setPrice(paper.getPrice()));
		return article;
	}
}
