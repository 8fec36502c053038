/*
 * Handles the outcome of the asynchronous account-deletion request started from the delete-account
 * view. On success it clears the saved password and the remembered login in the cart module,
 * re-enables the delete button, shows a confirmation snackbar and runs the optional success hook.
 * On failure it re-enables the button and shows either a dedicated message for XTCI error code 20
 * or the shared exception dialog, then runs the optional error hook. In both outcomes the
 * confirmation dialog that started the request is dismissed last.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.concurrent.PostFutureCallback;

class DeleteAccountCallback extends PostFutureCallback<Void> {
    /**
     * Supplies the context used to resolve the localized success and error texts.
     */
    final ViewMyAccountDeleteAccount account;
    final UIController controller;
    final ButtonWithLoadingIndicator deleteButton;
    /**
     * Optional; null skips it. onError below follows the same rule.
     */
    final Runnable onSuccess;
    final Dialog dialog;
    final Runnable onError;

    DeleteAccountCallback(ViewMyAccountDeleteAccount account, UIController controller, ButtonWithLoadingIndicator deleteButton, Runnable onSuccess, Dialog dialog, Runnable onError) {
        this.account = account;
        this.controller = controller;
        this.deleteButton = deleteButton;
        this.onSuccess = onSuccess;
        this.dialog = dialog;
        this.onError = onError;
    }

    @Override
    protected void onCompleted(Void result) {

        // The deleted account's saved password and remembered login are dropped, so they are not
        // kept for a later login.
        controller.getCEWE().getModule(CWMCart.class).clearPassword();
        controller.getCEWE().getModule(CWMCart.class).rememberLogin(null);

        // The button was put into DISABLED_LOADING when the request started, and both outcomes
        // restore ENABLED here.
        deleteButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
        // LENGTH_INDEFINITE keeps the snackbar on screen until its OK action dismisses it.
        Snackbar snackbar =
                Snackbar.make(controller.getContentView(),
                        account.getContext().getString(R.string.my_account_delete_account_success_text),
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.button_ok, v -> {
            snackbar.dismiss();
        });

        snackbar.show();

        if (onSuccess != null) {
            onSuccess.run();
        }
        // The yes/no dialog stays open during the request and is closed only here, after the hook
        // has run.
        dialog.dismiss();
    }

    @Override
    protected void onFailed(Throwable e) {
        deleteButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);

        // Error code 20 gets its own titled message whose OK button only closes that message.
        // Every other error goes to the shared exception dialog.
        if (XTCIException.isException(e, 20)) {
            DialogBuilderMessage message = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
            message.setTitle(R.string.say_error);
            message.setMessage(account.getContext().getString(R.string.error_message_xtci_20));
            message.addButtonOk(new DeleteAccountErrorOkListener(this));
            message.create().show();
        } else {
            DefaultFutureManager.showExceptionDialog(account.getContext(), e, null, null, null);
        }

        if (onError != null) {
            onError.run();
        }
        dialog.dismiss();
    }
}
