/*
 * Configures the start screen's action bar through the ViewContext's configurator.
 * configureActionbar clears it and sets either an up action or a placeholder side menu. It then
 * runs an inner configurator and applies the result. The real side menu is built in the background
 * and attached on the main thread. The other methods supply inner configurators that set a compact
 * main view or a titled custom view.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.view.MenuItem;
import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarStartScreen;

public class UtilActionbar {

    public static void configureActionbar(ViewContext viewContext, Runnable innerConfigurator, Runnable configureOnClickNavigation) {
        UIController.CWActionbarConfigurator c = viewContext.getActionbarConfigurator();
        c.clear();

        // With a navigation runnable the up action runs it; otherwise an empty View stands in as
        // the side menu until the real one is built.
        if (configureOnClickNavigation!=null){
            c.setHierarchyUpAction(new StandardActionbarConfigurator.OnMenuItemClicked() {

                @Override
                public void onMenuItemClicked(final MenuItem item) {
                    configureOnClickNavigation.run();
                }
            });
        } else {
            c.enableSideMenu(new View(viewContext.getContext()));
        }


        // The inner configurator runs after clear and before apply, so its settings are part of
        // the first apply.
        if (innerConfigurator != null) {
            innerConfigurator.run();
        }
        c.apply();
        // In both branches the built side menu is attached later with a second apply.
        UIController.asyncViewInit(() -> {
            // build the side menu in the background, attach it on the main thread
            final View sideMenuOverlay = viewContext.getStandardSideMenu(true);
            main.run(() -> c.enableSideMenu(sideMenuOverlay).apply());
        });
    }

    public static void setMain(ViewContext viewContext, boolean isCompact) {
        UIController controller = UIController.getInstance(viewContext.getContext());
        viewContext.getActionbarConfigurator().setCustomView(ViewActionbarStartScreen.createMain(controller, isCompact)).apply();
    }

    public static void setTitle(ViewContext viewContext, boolean isCompact, String title) {
        UIController controller = UIController.getInstance(viewContext.getContext());
        viewContext.getActionbarConfigurator().setCustomView(ViewActionbarStartScreen.createWithTitle(controller, isCompact, title)).apply();
    }

    /**
     * afterSetup runs after the custom view is set, so it can override it, and before
     * configureActionbar applies.
     */
    public static void configureMain(final ViewContext viewContext, final boolean isCompact, final Runnable afterSetup, Runnable configureOnClickNavigation) {
        configureActionbar(viewContext, () -> {
            setMain(viewContext, isCompact);
            if (afterSetup != null) {
                afterSetup.run();
            }
        }, configureOnClickNavigation);
    }

    public static void configureWithTitle(final ViewContext viewContext, final boolean isCompact, final String title, final Runnable afterSetup, Runnable configureOnClickNavigation) {
        configureActionbar(viewContext, () -> {
            setTitle(viewContext, isCompact, title);
            if (afterSetup != null) {
                afterSetup.run();
            }
        }, configureOnClickNavigation);

    }

    public static void configureWithState(ViewContext viewContext, ISelectionState iSelectionState, Runnable configureOnClickNavigation){
      // The action bar is always compact here, the title comes from the state, and there is no
      // afterSetup step.
      configureWithTitle(viewContext, true, iSelectionState.getActionBarTitle(viewContext), null, configureOnClickNavigation);
    }
}
