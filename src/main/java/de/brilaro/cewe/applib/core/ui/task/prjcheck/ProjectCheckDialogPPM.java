/*
 * Opens a fullscreen dialog that lists a project's issues in a ViewProjectCheck and connects the
 * view's two actions. showIssues creates a new view, while showIssuesInCustomView takes one from
 * the caller. The dialog is built inside main.run and the issues are handed to the view in a
 * forked task. Both actions run their optional callback and then dismiss the dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.ViewProjectCheck;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

import std.Procedure;

public class ProjectCheckDialogPPM {

    public static void showIssues(UIController c,
                                  CWProject project,
                                  List<Issue> issues,
                                  Procedure<List<Issue>> editPage,
                                  Runnable onNext,
                                  Runnable backKey) {
        showIssuesInCustomView(c, new ViewProjectCheck(c.getContext()), project, issues, editPage, onNext, backKey);
    }

    public static void showIssuesInCustomView(
            final UIController controller,
            final ViewProjectCheck view,
            final CWProject project,
            final List<Issue> issues,
            final Procedure<List<Issue>> editPage,
            final Runnable onNext,
            final Runnable backKey) {
        main.run(() -> {


            final Dialog dialog = UtilDialog.createFullscreen(controller, view, controller.getContext().getString(R.string.project_issues_title)).
                    setBackButtonListener(backKey == null ? null : dialog1 -> backKey.run()).create().show();

            // Forked after show(), so the dialog is on screen before the view receives its issues.
            Forked.fork(() -> view.setIssues(project, issues));

            view.setOnEditPage(() -> {
                if (editPage != null) {
                    // Passes the issues selected at the moment of the click.
                    editPage.apply(view.getSelectedIssues());
                }
                dialog.dismiss();
            });

            view.setOnNext(() -> {
                if (onNext != null) {
                    onNext.run();
                }
                dialog.dismiss();
            });
        });
    }
}
