/*
 * Builds the views of one start-screen step from a ViewContext: teaser, full, choice, tile and
 * footer views. It also supplies the action bar title, the page title and the disclaimer settings.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

public interface IViewStartConfigurator {
    View createTeaser(ViewContext viewContext, IParentScrollController parentScrollController);
    View createFullView(final ViewContext viewContext);
    View createChoiceView(final ViewContext viewContext);
    /**
     * The tile view receives a listener it can use to switch to the next state.
     */
    View createTileView(final ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState);

    View createFooter(final ViewContext viewContext);
    String getActionBarTitle(final ViewContext viewContext);
    String getPageTitle(final ViewContext viewContext);

    DisclaimerConfig getDisclaimerConfig(ViewContext viewContext);
}
