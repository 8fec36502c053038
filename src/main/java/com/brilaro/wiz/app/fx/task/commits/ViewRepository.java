/*
 * Presents one repository as two fixed tabs: the commit list of the master branch and the working
 * directory. When the tab changes, the working-directory view refreshes lazily, only the first
 * time it is shown, while the commit list reloads every time. A gain of window focus is passed on
 * to the working-directory view only while its tab is selected.
 */
package com.brilaro.wiz.app.fx.task.commits;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.app.fx.WizApp;
import com.brilaro.wiz.app.fx.task.workingdir.ViewWorkingDirectory;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class ViewRepository extends TabPane {
    private final WizApp app;
    private final Wiz wiz;
    private final ViewCommits viewCommits;
    private final ViewWorkingDirectory viewWorkingDirectory;

    public ViewRepository(WizApp app, Wiz wiz) {
        this.app = app;
        this.wiz = wiz;

        Tab tabCommits = new Tab("Commits");
        tabCommits.setClosable(false);
        // The commit tab is always bound to the "master" branch.
        viewCommits = new ViewCommits(app, wiz, "master");
        tabCommits.setContent(viewCommits);
        getTabs().add(tabCommits);

        Tab tabWorking = new Tab("Working Directory");
        tabWorking.setClosable(false);
        viewWorkingDirectory = new ViewWorkingDirectory(app, wiz);
        tabWorking.setContent(viewWorkingDirectory);
        getTabs().add(tabWorking);


        // newValue is the new tab index, and the tab's content decides what to reload.
        getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            Tab tab = getTabs().get(newValue.intValue());
            Node node = tab.getContent();
            if (node instanceof ViewWorkingDirectory) {
                ViewWorkingDirectory vwd = (ViewWorkingDirectory) node;
                if (!vwd.hasEverRefreshed()) {
                    vwd.refresh();
                }
            }

            if (node instanceof ViewCommits) {
                ViewCommits vvv = (ViewCommits) node;
                // Commits reload on every selection, so new commits show up when the user returns
                // to this tab.
                vvv.refresh();
            }
        });


    }

    /**
     * Only a gain of focus (true) is acted on; a loss is ignored.
     */
    public void onStageFocusChanged(boolean focusState) {
        if (focusState) {
            // Relies on a tab being selected; TabPane selects the first tab by default, and
            // neither tab can be closed.
            int idx = getSelectionModel().getSelectedIndex();
            Tab tab = getTabs().get(idx);
            Node node = tab.getContent();
            if (node instanceof ViewWorkingDirectory) {
                ViewWorkingDirectory vwd = (ViewWorkingDirectory) node;
                vwd.onStageFocusChanged(focusState);

            }
        }
    }
}
