/*
 * Shows the delete-account panel, which holds an explanatory text and a delete button. Pressing
 * the button opens a yes/no confirmation that names the current login. Choosing yes puts the
 * button into its loading state and starts the XTCI delete request. The outcome goes to
 * DeleteAccountCallback together with the button, the still-open confirmation dialog and the
 * caller's success and error hooks. That callback is what re-enables the button and closes the
 * dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.FutureManager;

public class ViewMyAccountDeleteAccount extends FrameLayout {
    private FutureManager mFutureManager;

    public ViewMyAccountDeleteAccount(final UIController controller, final XTCIService xtci, final Runnable onError, final Runnable onOK) {
        super(controller.getContext());
        final View root = LayoutInflater.from(controller.getContext()).inflate(R.layout.my_account_delete_account, null);
        addView(root);

        // The request below is prepared through this manager rather than the controller's own.
        mFutureManager = new SilentFutureManager();

        HtmlTextView infoText = (HtmlTextView) root.findViewById(R.id.description);

        // The two text parts are joined by two HTML line breaks, so a blank line separates them.
        infoText.setText(String.format("%s<br><br>%s",
                getContext().getString(R.string.my_account_delete_account_info_text_part_1),
                getContext().getString(R.string.my_account_delete_account_info_text_part_2)));

        ButtonWithLoadingIndicator buttonDelete = (ButtonWithLoadingIndicator) root.findViewById(R.id.btn_delete);
        buttonDelete.setText(getContext().getString(R.string.my_account_delete_account_button_text));
        buttonDelete.setOnClickListener(v -> {
            DialogBuilderMessage message = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
            message.setTitle(R.string.message_title_hint);
            // Stays empty when the XTCI lookup throws IllegalStateException because no one is
            // logged in. The warning is then formatted with an empty name.
            String loginName = "";
            try {
                loginName = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().getLoginName();
            } catch (IllegalStateException e) {
                //we just got no login
            }

            message.setMessage(getContext().getString(R.string.my_account_delete_account_dialog_warning_text, loginName));
            message.addButton(R.string.no, dialog -> {
                dialog.dismiss();
            });

            message.addButton(R.string.yes, dialog -> {

                // The button stays in loading state until DeleteAccountCallback sets it back to
                // ENABLED on either outcome.
                buttonDelete.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);

                // The confirmation dialog is passed in unclosed, and the callback dismisses it
                // once the request finishes.
                mFutureManager.prepare(xtci.deleteUserAsync()).attach()
                        .addCallback(
                                new DeleteAccountCallback(this, controller, buttonDelete, onOK, dialog, onError));
            });

            message.create().show();
        });
    }

}
