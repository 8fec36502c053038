package de.brilaro.cewe.applib.print.ui.task.prjcheck;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.UtilIssue;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.PrintLowResolutionIssue;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.collections.Collections;

import java.util.List;

import javax.annotation.Nullable;

import std.Procedure;

public class ProjectCheckDialogPrints
{
    /**
     * The button dismisses the dialog before running its action. The cancel handler only runs when
     * the dialog was dismissed as cancelled, not after a button press.
     */
    private static void showMessage(Context ctx, String text, String bt, @Nullable final Runnable neutralOnClick, @Nullable final Runnable cancelHandler)
    {
        DialogBuilderMessage dbm = Dlg.buildMessage(ctx);
        dbm.setCancelable(true).setMessage(text).addButton(bt, dlg -> {
            dlg.dismiss();
            if (neutralOnClick != null)
            {
                neutralOnClick.run();
            }
        }).setOnDismissListener((dialog, cancelled) -> {
            if (cancelled && cancelHandler != null)
            {
                cancelHandler.run();
            }
        });
        dbm.create().show();
    }

    /**
     * Shows a dialog with information from the given issue list
     * @param controller the controller for which to show the dialog
     * @param project the checked project
     * @param issues the list of issues which will be displayed
     * @param neutralClickWithIssueList receives the issues to be handled
     * @param neutralClickHandler handler which will get called when the user clicks the dialog button or automatically if no meaningful action can be taken
     * @param canceledHandler handler which _might_ get called if the user cancels the dialog
     */
    public static void showIssues(UIController controller, CWProject project, List<Issue> issues, final Procedure<List<Issue>> neutralClickWithIssueList, final Runnable neutralClickHandler, final Runnable canceledHandler)
    {
        final Context ctx = controller.getContext();


        // All dialog work is posted to the main thread, so the handlers run there even if
        // showIssues is called elsewhere.
        main.run(() -> {
            // Only the first matching issue kind is reported, in this order: empty project, access
            // denied, file not found, low resolution. Later kinds are ignored until the check runs
            // again.
            if (Collections.any(issues, UtilIssue::isIssueEmptyProject))
            {
                // An empty project offers no way to go on: both the button and cancelling run the
                // cancel handler.
                showMessage(ctx, ctx.getString(R.string.check_empty_project), ctx.getString(R.string.button_okay), canceledHandler, canceledHandler);
            }
            else if (Collections.any(issues, UtilIssue::isIssueAccessDeniedError))
            {
                List<Issue> issues_accessDenied = Collections.filter(issues, input -> UtilIssue.isIssueAccessDeniedError(input));
                // The count is passed twice, once to pick the plural form and once as the format
                // argument.
                String text = ctx.getResources().getQuantityString(R.plurals.pb_check_files_could_not_access, issues_accessDenied.size(), issues_accessDenied.size());
                showMessage(ctx, text, ctx.getString(R.string.button_ok), () -> neutralClickWithIssueList.apply(issues_accessDenied), canceledHandler);
            }
            else if (Collections.any(issues, UtilIssue::isIssueFileNotFoundError))
            {
                List<Issue> issues_fileNotFound = Collections.filter(issues, UtilIssue::isIssueFileNotFoundError);
                String text = ctx.getString(R.string.check_missing_remove_nocount);

                showMessage(ctx, text, ctx.getString(R.string.button_okay),
                            () -> neutralClickWithIssueList.apply(issues_fileNotFound),
                            canceledHandler);
            }
            else if (Collections.any(issues, input -> input instanceof PrintLowResolutionIssue))
            {
                // hands the low resolution issues on before asking the user whether to ignore them
                neutralClickWithIssueList.apply(Collections.filter(issues, input -> input instanceof PrintLowResolutionIssue));
                // Unlike the branches above, here the button runs the plain neutral handler,
                // meaning the user chose to ignore the low resolution.
                String text = ctx.getString(R.string.pb_text_image_low_dpi);
                showMessage(ctx,
                            text,
                            ctx.getString(R.string.dlg_ignore_message),
                            neutralClickHandler,
                            canceledHandler);
            }
            else
            {
                // With no reportable issue no dialog appears and the neutral handler runs straight
                // away, if one was given.
                if (neutralClickHandler != null)
                {
                    neutralClickHandler.run();
                }
            }
        });
    }
}
