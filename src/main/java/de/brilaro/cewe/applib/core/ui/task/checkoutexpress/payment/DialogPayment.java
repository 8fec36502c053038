/*
 * Shows the payment selection in a fullscreen dialog and, when the user confirms a choice, writes
 * it into the cart properties and reports back. The next button validates the selection, saves the
 * method, card type and transfer method, calls onValid, and schedules dismissal. The back button
 * reports cancel and dismisses, but only when dismissing is allowed. A shared reference holds the
 * action to run on dismiss: it defaults to onCancel and both buttons clear it, so the listener is
 * not told twice.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.core.math.Vec2i;

import java.util.concurrent.atomic.AtomicReference;

public class DialogPayment {

    public interface ListenerPayment {
        void onCancel();

        void onValid();
    }

    /**
     * Show dialog
     *
     * @param controller        mandatory controller
     * @param cartState         mandatory cartstate
     * @param selectedPayment   preferred selected payment method
     * @param listener          mandatory listener
     * @param canBeDismissed    whether the dialog can be cancelled or left with the back button
     * @param expressCheckout   mandatory expressCheckout
     */
    public static void show(final UIController controller, final CartState cartState, final Payment selectedPayment, final ListenerPayment listener, final boolean canBeDismissed, final ExpressCheckout expressCheckout) {

        final ViewPayment view = new ViewPayment(controller, cartState, selectedPayment, expressCheckout);

        // The size spec fills the offered space and keeps the content between 300x200 and 350x700
        // dp.
        final FullscreenDialogBuilder builder = UtilDialog.createOptionalFullscreenWrapped(controller, view, controller.getResources().getString(R.string.payment), 0.8f, new DialogBuilderContent.SizeSpec() {
            @Override
            public Vec2i getSpec(Context context, final int maxWidth, int maxHeight) {
                return new Vec2i(maxWidth, maxHeight);
            }

            @Override
            public Integer getContentMinWidth() {
                return UIProperties.dipToPix(300);
            }

            @Override
            public Integer getContentMinHeight() {
                return UIProperties.dipToPix(200);
            }

            @Override
            public Integer getContentMaxWidth() {
                return UIProperties.dipToPix(350);
            }

            @Override
            public Integer getContentMaxHeight() {
                return UIProperties.dipToPix(700);
            }
        });

        // The default dismiss action reports cancel; the button handlers null it before dismissing
        // so that the dismiss listener adds no second outcome.
        final AtomicReference<Runnable> onDismiss = new AtomicReference<>(() -> listener.onCancel());

        // Auto dismiss is off so the dialog stays open when validation fails.
        builder.setAutoDismiss(false);
        builder.setNextButtonListener(dialog -> {
            if (checkPayment(view)) {
                Payment payment = view.getPaymentSelected();
                CEWECartProperties cartproperties = controller.getCEWE().getModule(CWMCart.class).getProperties();
                cartproperties.setPaymentMethod(payment.getMethod());
                cartproperties.setCreditCardType(payment.getCreditCard());
                cartproperties.setOnlineTransferMethod(payment.getOnlineTransferMethod());
                listener.onValid();
                // Cleared before dismissal so the dismiss listener does not also call onCancel.
                onDismiss.set(null);
                // The dismissal is posted through postIn with a delay of 10 instead of being run
                // inside the click handler.
                controller.postIn(10, dialog::dismiss);
            }
        });

        builder.setBackButtonListener(dialog -> {
            // When dismissing is not allowed, the back button does nothing and the dialog stays
            // open.
            if (canBeDismissed) {
                listener.onCancel();
                onDismiss.set(null);
                controller.postIn(10, dialog::dismiss);
            }
        });

        // Runs whatever action is left, so a dismissal not caused by the buttons, such as a cancel
        // when that is allowed, reports onCancel.
        builder.setOnDismissListener((dialog, wasDialogCanceled) -> Runnables.runIfNotNull(onDismiss.get()));

        builder.setCancelable(canBeDismissed);

        builder.create().show();
    }

    /**
     * Checks if something has been selected
     */
    private static boolean checkPayment(ViewPayment view) {
        // With nothing selected, shows an alert and keeps the dialog open.
        if (view.getPaymentSelected() == null) {
            DialogBuilderFactory.showMessageDialog(view.getContext(), null, TextRes.from(R.string.alert_choose_payment)).show();
            return false;
        }
        return true;
    }

}
