/*
 * Tile for one photo format on a selection choice page. Its content is filled by tasks in a
 * private thread group, and onDetachedFromWindow interrupts the whole group at once. The info
 * button opens the product info dialog. Advancing past the last choice either jumps to the instant
 * print page of the current full pager, opens the instant print photo selection, or opens the
 * editor for the format's category.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.util.SparseArray;
import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint.SelectionStateInstantPrint;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullPager;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

public class ViewTile_PhotoFormat extends AbsViewSelStateTile<SelectionStatePhotos> {
	/**
	 * A child of the creating thread's group, named after the class, so every task forked into it
	 * can be interrupted together.
	 */
	ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), getClass().getName());

	public ViewTile_PhotoFormat(ViewContext c, SelectionStatePhotos state, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
		super(c, state, listenerSwitchToNextState);
	}

	@Override public View initContent() {

		PhotoFormat format = getState().getFormat();

		ViewTileArticle viewTileArticle = new ViewTileArticle(getContext());
		// Image, title, subtitle and info action are set in one background task, and the info
		// action is offered only when the format has info text.
		Forked.forkInto(mThreads, () -> {
			viewTileArticle.setImage(format.getImageRes());
			viewTileArticle.setTitle(format.getTitle());
			viewTileArticle.setSubtitle(format.getSubtitle());
			if (format.getInfoText() != null) {
				viewTileArticle.setInfoAction(this::showProductInfo);
			}
		});
		// The price is set in its own task, so it does not wait for the other fields.
		Forked.forkInto(mThreads, () -> viewTileArticle.setPrice(format.getPrice()));
		return viewTileArticle;
	}

	private void showProductInfo() {
		// The selection state is advanced before the info view is built from it.
		handleOnSwitchToNextState();
		Forked.forkInto(mThreads, () -> {
			try {
				// Building the product info view may block, so it runs in the thread group and an
				// interrupt only prints the trace.
				getState().createProductInfoView(getViewContext()).showAsDialog(getViewContext());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		});
	}

	@Override public void switchToNextChoice() {

		if (getState().nextChoice() == null){
			// no next choice means the final destination has been reached
			if (getState().getFormat().getPageType() == PageType.INSTANTPRINT) {
				//Go to instant print Service
				ViewSelStateFullPager currentFullPager = ViewSelStateFullPager.getCurrentPager();
				// With a visible pager, the first state that is a SelectionStateInstantPrint is
				// the target; if there is none, nothing happens.
				if (currentFullPager != null) {
					List<ISelectionState> states = currentFullPager.getStates();
					for (int i = 0; i < states.size(); i++){
						ISelectionState iSelectionState = states.get(i);
						if (iSelectionState instanceof SelectionStateInstantPrint) {
							// The pager state is captured before switching and restored on the
							// main thread afterwards, so the switch does not lose it.
							SparseArray savedState = currentFullPager.saveState();
							currentFullPager.switchToPage(i);
							main.run(()->{
								currentFullPager.setSavedState(savedState);
							});
							return;
						}
					}

				} else {
					// Without a pager, the instant print photo selection is opened directly with
					// no store location.
					UtilPhoto.goToInstantPrintPhotoselection(getContext(), null);
				}
			} else { // PRINT
				// No wall deco selection is passed from this tile.
				UtilPhoto.goToEditor(getContext(), getState().getFormat().getArticleCategory(), null);
			}
		}else
			super.switchToNextChoice();
	}



	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels every pending content and info task once the tile leaves the window.
		mThreads.interrupt();
	}
}
