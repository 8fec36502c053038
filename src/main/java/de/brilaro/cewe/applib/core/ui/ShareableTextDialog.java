/*
 * Shows a message in an always-fullscreen dialog from which it can be shared. The message goes
 * into an HtmlTextView with default padding, and a share icon in a clickable frame becomes the
 * action bar OK button. Both that frame and the next button call AbsUISInfo.sendHtml with the same
 * message and title. The views are created on the calling thread, and only building and showing
 * the dialog is handed to main.runNow.
 */
package de.brilaro.cewe.applib.core.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.AbsUISInfo;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;

public class ShareableTextDialog {

    public static void showShareableText(Context ctx, String title, String msg) {
        HtmlTextView tv = new HtmlTextView(ctx);
        tv.setText(msg);
        int p = ctx.getResources().getDimensionPixelSize(R.dimen.defaultPadding);
        tv.setPadding(p, p, p, p);

        ImageView shareIcon = new ImageView(ctx);
        shareIcon.setImageResource(R.drawable.ic_share_white_48dp);
        FrameLayout frame = new FrameLayout(ctx);
        // The icon stays 24 dp square and centered, while the surrounding frame is later sized to
        // minClickSize, so the tap area is larger than the drawn icon.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(UIProperties.dipToPix(24f), UIProperties.dipToPix(24f));
        flp.gravity = Gravity.CENTER;
        frame.addView(shareIcon, flp);
        frame.setOnClickListener(v -> {
            AbsUISInfo.sendHtml(ctx, msg, title);
        });

        int minClickSize = ctx.getResources().getDimensionPixelSize(R.dimen.minClickSize);
        frame.setLayoutParams(new ViewGroup.LayoutParams(minClickSize, minClickSize));

        main.runNow(() -> {
            // Auto-dismiss is turned off, so sharing leaves the dialog open and closing it is left
            // to the explicit listeners.
            final FullscreenDialogBuilder builder = FullscreenDialogBuilder
                    .buildAlwaysFullscreenDialog(UIController.getInstance(ctx), title, tv, Gravity.CENTER,
                            DialogBuilderContent.SizeSpecDlg.weightWidth(1.0f))
                    .setCancelable(true)
                    .setCancelButtonVisible(true)
                    .setAutoDismiss(false)
                    .setCustomActionBarOkButton(frame)
                    .setNextButtonListener(new OnClickListener() {
                        @Override
                        public void onClick(final Dialog dialog) {
                            // Does the same share action as tapping the icon frame, and the dialog
                            // is not dismissed here.
                            AbsUISInfo.sendHtml(ctx, msg, title);
                        }
                    })
                    .setBackButtonListener(new OnClickListener() {
                        @Override
                        public void onClick(final Dialog dialog) {
                            // With auto-dismiss off, the back button has to dismiss the dialog
                            // itself.
                            dialog.dismiss();
                        }
                    });
            Dialog dialog = builder.create();
            dialog.show();
        });

    }
}
