/*
 * Provides the format-choice tile of the photobook selection flow. It fills a ViewTileArticle from
 * the state's BookFormat on a forked thread and attaches an info action. That action builds a
 * ViewProductInfo_BookFormat for the same format and shows it as a dialog.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

public class ViewTile_BookFormat extends AbsViewSelStateTile<SelectionStatePhotobook> {
    public ViewTile_BookFormat(ViewContext viewContext, SelectionStatePhotobook state,
                               ViewSelStateChoicePage.ListenerSwitchToNextState goToNextPageListener) {
        super(viewContext, state, goToNextPageListener);
    }

    @Override
    public View initContent() {
        final BookFormat format = getState().getFormat();
        ViewTileArticle tile = new ViewTileArticle(getContext());

        Forked.fork(() -> {
            tile.setImage(format.getImageRes());
            tile.setTitle(format.getTitle());
            tile.setSubtitle(format.getSubtitle());
            // The info action reads the format from the state when tapped, not the format captured
            // above.
            tile.setInfoAction(() -> showProductInfo());
        });
        return tile;
    }

    private void showProductInfo() {
        // setBookFormat can block, so the dialog view is built and filled on a forked thread, and
        // showAsDialog is called only after it has been filled. An interruption skips showing the
        // dialog.
        Forked.fork(() -> {
            ViewProductInfo_BookFormat viewProductInfo = new ViewProductInfo_BookFormat(getContext());

            try {
                viewProductInfo.setBookFormat(getViewContext(), getState().getFormat());
                viewProductInfo.showAsDialog(getViewContext());
            } catch (InterruptedException e) {
                // we get canceled
            }
        });
    }
}
