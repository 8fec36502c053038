/*
 * Provides the cover-choice tile of the photobook selection flow and the hand-off into the next
 * screen. initContent fills the tile from the state's BookCover in two forked tasks, one for image
 * and title and one for the page-range subtitle and price. Once no further choice remains, the
 * tile builds an InfoAssistent from the selected format, paper and cover. It then forwards either
 * to the autogenerator photo selection or to the MAIC events screen.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib_book.AutogeneratorPhotoselection.UIS_AutogeneratorPhotoselection;
import de.brilaro.cewe.applib_book.maic.model.MaicService;
import de.brilaro.cewe.applib_book.maic.task.UIS_MaicEvents;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Forked;

import std.annotations.NotInMain;

public class ViewTile_BookCover extends AbsViewSelStateTile<SelectionStatePhotobook> {
    public ViewTile_BookCover(ViewContext viewContext, SelectionStatePhotobook state,
                              ViewSelStateChoicePage.ListenerSwitchToNextState goToNextPageListener) {
        super(viewContext, state, goToNextPageListener);
    }

    @Override
    public View initContent() {
        // The cover is captured once, so the forked tasks show the cover that was selected when
        // the tile was built.
        final BookCover cover = getState().getCover();
        ViewTileArticle tile = new ViewTileArticle(getContext());

        // do this due we dont want any blocking in the main thread
        Forked.fork(() -> {
            tile.setImage(cover.getImageRes());
            tile.setTitle(cover.getTitle());
        });

        Forked.fork(() -> {
            String subtitle = getSubtitlePages(cover);
            String price = cover.getPrice();

            tile.setSubtitle(subtitle);
            tile.setPrice(price);
        });

        return tile;
    }

    @NotInMain
    private String getSubtitlePages(BookCover cover) {
        try {
            Article article = getViewContext().getArticleProvider().getArticleById(cover.getArticleId());
            int minPages = article.getMinPages();
            int maxPages = article.getMaxPages();
            String numberOfPages = String.format("%d&ndash;%d", minPages, maxPages);
            return getContext().getResources().getString(R.string.as_tooltip_number_page, numberOfPages);
        } catch (EntityNotFoundException e) {
            return null;
        }
    }


    @Override
    public void switchToNextChoice() {
        // A null nextChoice means cover is the last step, so the flow leaves the page chooser for
        // the assistant instead of moving on.
        if (getState().nextChoice() == null) {
            goToAssistant();
        } else {
            super.switchToNextChoice();
        }
    }

    public void goToAssistant() {
        UIController uic = (UIController) UIController.getInstance(getViewContext().getContext());
        // The MAIC setting decides the next screen. When it is off, the autogenerator photo
        // selection gets the settings with null as its second data argument. When it is on, the
        // MAIC events screen gets the same settings.
        if (!MaicService.isMaicEnabled(uic.getContext())) {
            uic.setGoingForward(() ->
            {
                UIS_AutogeneratorPhotoselection scrUis = new UIS_AutogeneratorPhotoselection(uic);
                scrUis.setData(getSettings(), null);
                return scrUis;
            });
        } else {
            uic.setGoingForward(() -> new UIS_MaicEvents(uic, getSettings()));
        }
    }

    /**
     * Reads format, paper and cover from the state, so all three must already be chosen before
     * this runs. The article id comes from the chosen cover, not from a fresh lookup.
     */
    private InfoAssistent getSettings() {
        SelectionStatePhotobook state = getState();
        InfoAssistent info = new InfoAssistent(state.getFormat().getArticleCategory(), state.getFormat().getMetaGroup());
        info.setPaper(state.getPaper().getArticlePaper());
        info.setCover(state.getCover().getArticleCover());
        info.setIdArticle(state.getCover().getArticleId());
        return info;
    }
}
