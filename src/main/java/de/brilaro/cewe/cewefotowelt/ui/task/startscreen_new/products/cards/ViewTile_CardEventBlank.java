/*
 * Builds the tile that starts a blank card in the currently selected format and opens the editor
 * when tapped. The constructor passes a null listener, so this tile carries no
 * switch-to-next-state listener, and switchToNextChoice is replaced rather than extended.
 * initContent fills image, title and price through the private getters below, all derived from the
 * state's format or from string resources rather than from an event.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;

import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.Forked;

/**
 * The blank Blank Event Card.
 */
public class ViewTile_CardEventBlank extends AbsViewSelStateTile<SelectionStateCards> {
    public ViewTile_CardEventBlank(ViewContext context, SelectionStateCards selectionState) {
        super(context, selectionState, null);
    }

    @Override
    protected View initContent() {
        final ViewTileArticle viewTileArticle = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            viewTileArticle.setImage(getImageRes());
            viewTileArticle.setTitle(getTitle());
        });
        Forked.fork(() -> {
            viewTileArticle.setPrice(getPrice());
        });
        return viewTileArticle;
    }

    private int getImageRes() {
        // The blank image depends only on the chosen format.
        return getState().getFormat().getBlankImageRes();
    }

    private String getTitle() {
        return getContext().getResources().getString(R.string.st_tile_design_blank_start);
    }

    private String getPrice() {
        // The price is looked up by the format's article id, not taken from the format object.
        return UtilCard.getBlankCardPrice(getViewContext(), getState().getFormat().getArticleId());
    }

    @Override
    public void switchToNextChoice() {
        // The app-level UIController subclass is needed for getCEWE(), which supplies the resource
        // module's factory.
        final UIController controller = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(getContext());
        // The lambda creates an empty card project for the format's article id with the resources
        // factory, handing callbackLine through to createEmpty.
        UtilProject.goToEditor(CWProjectCard.class, getContext(), "clicking on Blank Design",
                (project, callbackLine) -> project.createEmpty(controller.getCEWE().getModule(CWMResources.class).getFactory(), getState().getFormat().getArticleId(), callbackLine));
    }
}
