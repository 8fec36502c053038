/*
 * Shows a logout button. A click clears the saved password in the cart module, puts the button
 * into its loading state and starts the XTCI logout through the controller's future manager.
 * Success re-enables the button and runs the optional OK hook. Failure re-enables it, shows the
 * shared exception dialog and runs the optional error hook.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountLogout extends FrameLayout {
    private FutureManager mFutureManager;

    public ViewMyAccountLogout(final UIController controller, final XTCIService xtci, final Runnable onError, final Runnable onOK) {
        super(controller.getContext());
        final View root = LayoutInflater.from(controller.getContext()).inflate(R.layout.my_account_logout, null);
        addView(root);

        mFutureManager = new SilentFutureManager();
        ButtonWithLoadingIndicator buttonLogout = (ButtonWithLoadingIndicator) root.findViewById(R.id.button_logout);
        buttonLogout.setText(getContext().getString(R.string.my_account_logout_button_text));
        buttonLogout.setOnClickListener(v -> {
            // The password is cleared before the request starts, so it is gone even when the
            // logout fails.
            controller.getCEWE().getModule(CWMCart.class).clearPassword();
            // Both callbacks below set the button back to ENABLED.
            buttonLogout.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
            controller.getFutureManager().prepare(xtci.logoutAsync()).attach().addCallback(new PostFutureCallback<Void>() {
                @Override
                protected void onCompleted(Void result) {
                    buttonLogout.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                    if (onOK != null) {
                        onOK.run();
                    }
                }

                @Override
                protected void onFailed(Throwable error) {
                    buttonLogout.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                    DefaultFutureManager.showExceptionDialog(getContext(), error, null, null, null);
                    if (onError != null) {
                        onError.run();
                    }
                }
            });
        });

    }
}
