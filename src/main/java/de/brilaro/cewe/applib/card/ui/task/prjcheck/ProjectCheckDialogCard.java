/*
 * Creates a card-specific project check view from the controller's context. It passes that view,
 * with the project, the issues and the three callbacks, to
 * ProjectCheckDialogPPM.showIssuesInCustomView, which shows the issues inside it.
 */
package de.brilaro.cewe.applib.card.ui.task.prjcheck;

import de.brilaro.cewe.applib.card.ui.task.prjcheck.view.ViewProjectCheckCard;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;

import java.util.List;

import std.Procedure;

public class ProjectCheckDialogCard {

    /**
     * The view is created anew on each call, so its card editor lookup also starts fresh every
     * time the dialog is shown.
     */
    public static void showIssues(UIController controller, CWProject project, List<Issue> issues, Procedure<List<Issue>> callback, Runnable onCancel, final Runnable onFinish) {
        ViewProjectCheckCard viewProjectCheckCard = new ViewProjectCheckCard(controller.getContext());
        ProjectCheckDialogPPM.showIssuesInCustomView(controller, viewProjectCheckCard, project, issues, callback, onCancel, onFinish);
    }
}
