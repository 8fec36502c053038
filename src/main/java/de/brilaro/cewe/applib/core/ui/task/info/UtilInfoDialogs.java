/*
 * Opens the terms and the privacy policy as full-screen dialogs whose body can be shared. Both
 * public methods pass a title and a body factory to one helper. The helper builds the body and the
 * dialog builder inside UIController.asyncViewInit, then creates and shows the dialog through
 * main.run.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;

import std.Callable;

public class UtilInfoDialogs {

    //todo move to SpecialBuilder
    private static void showShareableInfoDialog(final Context context, final String title, final Callable<AbsInfoShareableView> bodyFactory) {
        UIController.asyncViewInit(() -> {
            UIController controller = UIController.getInstance(context);

            // The factory runs here, so the body view is built inside asyncViewInit rather than by
            // the caller.
            final AbsInfoShareableView body = bodyFactory.call();
            // Auto-dismiss is off, so the next button, which shares, leaves the dialog open; the
            // back button dismisses it explicitly.
            final FullscreenDialogBuilder builder = UtilDialog.createFullscreen(controller, body, title)
                    .setAutoDismiss(false)
                    .setCustomActionBarOkButton(body.createShareButton())
                    .setNextButtonListener(dialog -> body.share())
                    .setBackButtonListener(Dialog::dismiss);

            main.run(() -> {
                FullscreenDialog dialog = builder.create();
                dialog.setPersistent(true);
                dialog.show();
            });
        });
    }

    public static void showTermsDialog(final Context context) {
        showShareableInfoDialog(context, context.getString(R.string.tabs_agb), () -> new ViewTerms(context));
    }

    public static void showPrivacyPolicyDialog(final Context context) {
        showShareableInfoDialog(context, context.getString(R.string.tabs_privacy_policy), () -> new ViewPrivacyPolicy(context));
    }

}
