/*
 * Logs a user in for express checkout, either silently with credentials remembered in the cart
 * module or through a fullscreen login/register dialog. show runs the stored-credential attempt
 * inside a waiting dialog. When that attempt is skipped or yields false, it opens the dialog via
 * main.run. The caller learns every outcome only through the ListenerLogin callbacks. Successful
 * logins are also reported to the campaign tracker, where true marks a fresh registration.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

public class DialogLogin {

    public interface ListenerLogin {
        void onLoggedIn();

        void onLoggedOut();

        void onRegisteredAndLoggedIn();

        void onCancel();
    }

    /**
     * Returns false without contacting the server when either remembered value is null; true means
     * the XTCI login call returned without throwing. A caught throwable is handed to
     * Interrupt.rethrow, and if that returns, false is reported so the caller falls back to the
     * dialog.
     */
    protected static boolean tryLoginWithStoredData(UIController ctrl) throws InterruptedException {
        try {
            String login;
            String password;

            CWMCart cart = ctrl.getCEWE().getModule(CWMCart.class);
            login = cart.getRememberedLogin();
            password = cart.getRememberedPassword();

            if (login == null || password == null) {
                return false;
            }

            CWMXTCIService cwmxtciService = ctrl.getCEWE().getModule(CWMXTCIService.class);
            cwmxtciService.getXTCI().login(login, password);
            CampaignManager.getInstance(ctrl.getContext()).track().login(false);

            return true;
        } catch (Throwable t) {
            Interrupt.rethrow(t);
        }
        return false;
    }

    public static void show(final UIController ctrl, final ListenerLogin listener) {
        show(ctrl, true, listener);
    }

    /**
     * With tryAutologin false the stored credentials are ignored and the dialog opens directly. An
     * interruption of the runnable becomes onCancel; any other throwable is only logged, so the
     * listener receives no callback in that case.
     */
    public static void show(final UIController ctrl, final boolean tryAutologin, final ListenerLogin listener) {
        WaitingDialog.forRunnable(ctrl.getContext(), true, null, () -> {
            try {
                boolean success = tryAutologin;
                if (success) {
                    success = tryLoginWithStoredData(ctrl);
                }
                if (success) {
                    main.run(() -> {
                        listener.onLoggedIn();
                    });
                } else {
                    main.run(() -> {
                        showLoginDialog(ctrl, listener);
                    });
                }
            } catch (Throwable t) {
                    if (Interrupt.isInterrupt(t)) {
                        main.run(() -> listener.onCancel());
                    } else {
                        Log.e(DialogLogin.class, t);
                    }
                }
        });
    }

    /**
     * The login/register view is created before the dialog so its listener can later dismiss the
     * dialog it sits in. The back button reports onCancel and then dismisses after a postIn delay
     * of 10 rather than immediately.
     */
    protected static void showLoginDialog(final UIController ctrl, final ListenerLogin listener) {
        final ViewLoginRegister vlr = new ViewLoginRegister(ctrl);
        final FullscreenDialog dlg =
                UtilDialog.createFullscreen(ctrl, vlr, ctrl.getContext().getString(R.string.login))
                        .setBackButtonListener(dialog -> {
                            listener.onCancel();
                            ctrl.postIn(10, () -> dialog.dismiss());
                        }).create();

        vlr.setListener(new ViewLoginRegister.IViewLoginRegister() {
            @Override
            public void onLoggedOut() {
                listener.onLoggedOut();
                ctrl.postIn(10, () -> dlg.dismiss());
            }

            @Override
            public void onRegisteredUserAndLoggedIn() {
                // Unlike logout and login, registration leaves the dialog open, and the tracker
                // records this login with true.
                CampaignManager.getInstance(ctrl.getContext()).track().login(true);
                listener.onRegisteredAndLoggedIn();
            }

            @Override
            public void onFinishedLogin() {
                CampaignManager.getInstance(ctrl.getContext()).track().login(false);
                listener.onLoggedIn();
                ctrl.postIn(10, () -> dlg.dismiss());
            }
        });
        dlg.show();
    }
}
