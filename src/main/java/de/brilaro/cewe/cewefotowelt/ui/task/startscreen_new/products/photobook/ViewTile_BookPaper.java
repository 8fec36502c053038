/*
 * Provides the paper-choice tile of the photobook selection flow. The image and title come from
 * the state's BookPaper. The subtitle lists the titles of all covers valid for the chosen format
 * and paper. Each part is filled by its own forked task, so the tile is returned before its
 * content is set.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

public class ViewTile_BookPaper extends AbsViewSelStateTile<SelectionStatePhotobook> {

    public ViewTile_BookPaper(ViewContext viewContext, SelectionStatePhotobook state,
                              ViewSelStateChoicePage.ListenerSwitchToNextState goToNextPageListener) {
        super(viewContext, state, goToNextPageListener);
    }

    @Override
    public View initContent() {
        final BookFormat format = getState().getFormat();
        final BookPaper paper = getState().getPaper();
        ViewTileArticle tile = new ViewTileArticle(getContext());

        Forked.fork(() -> {
            tile.setImage(paper.getImageRes());
            tile.setTitle(paper.getTitle());
        });

        // The subtitle depends on both format and paper, so it reflects the cover options
        // available after this paper is chosen.
        Forked.fork(() -> tile.setSubtitle(getSubtitleCovers(format, paper)));
        return tile;
    }


    @NotInMain
    private String getSubtitleCovers(BookFormat format, BookPaper paper) {
        List<String> parts = new ArrayList<>();

        for (BookCover cover : BookCover.getValidValues(getViewContext(), format, paper)) {
            parts.add(cover.getTitle());
        }

        return UtilText.join(parts, " &middot; ");
    }
}
