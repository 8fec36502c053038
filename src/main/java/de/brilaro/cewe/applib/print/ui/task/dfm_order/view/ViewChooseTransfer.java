/*
 * Lets the user choose whether the order's data goes to the store by cable or over the internet,
 * and records that choice. On construction the layout is inflated asynchronously, both tiles are
 * enabled according to UIS_DfmChooseTransfer's checks for the current cart and XTCI service, and
 * the layout is added on the main thread. A click sets the cart's input source and stores the
 * transfer mode on the DfmOrder given to setModel. It then goes either to checkout or, for cable
 * transfer with payment at store, to the screen with the transfer code.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmNonStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;

import std.annotations.NotInMain;

/**
 * View to select if debug_print data should be transferred via internet or cable
 */
public class ViewChooseTransfer extends FrameLayout {

    DfmOrder mOrder;

    public ViewChooseTransfer(@NonNull Context context) {
        this(context, null);
    }

    public ViewChooseTransfer(@NonNull final Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewChooseTransfer(@NonNull final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        UIController.asyncViewInit(new Runnable() {
            @Override
            public void run() {
                // Inflated detached from this view; the addView call below attaches it.
                final ViewGroup parent = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dfm_choose_transfer, ViewChooseTransfer.this, false);

                // tilePayInStore is wired to the cable transfer and tilePayInApp to the internet
                // transfer below.
                final ViewDfmChooseTile tilePayInStore = (ViewDfmChooseTile) parent.findViewById(R.id.tile_pay_at_store);
                final ViewDfmChooseTile tilePayInApp = (ViewDfmChooseTile) parent.findViewById(R.id.tile_pay_per_app);

                AbsApplicationCewe application = AbsApplicationCewe.getInstance(context);
                final CWMCart cartModule = application.getCEWEModuleManager().getModule(CWMCart.class);
                try {
                    final XTCIService mXtciService = AbsApplicationCewe.getXtciService(getContext());
                    UtilDSError.handleErrors(getContext(), () -> {
                        boolean isTransferByCablePossible = UIS_DfmChooseTransfer.isCableTransferPossible(getContext(), cartModule, mXtciService);
                        boolean isTransferByInternetPossible = UIS_DfmChooseTransfer.isInternetTransferPossible(cartModule, mXtciService);
                        // When payment at store is already chosen in the cart, the cable tile's
                        // note text is removed.
                        if (PaymentMethod.PAYMENT_AT_STORE == cartModule.getProperties().getPaymentMethod()) {
                            tilePayInStore.setActionNoteText(null);
                        }
                        tilePayInStore.setEnabled(isTransferByCablePossible);
                        tilePayInStore.setAction(ViewChooseTransfer.this::onClickTransferByCable);
                        tilePayInApp.setEnabled(isTransferByInternetPossible);
                        tilePayInApp.setAction(ViewChooseTransfer.this::onClickTransferByInternet);
                    });
                } catch (InterruptedException e) {
                    // If the checks are interrupted, both tiles are disabled so neither transfer
                    // can be chosen.
                    tilePayInStore.setEnabled(false);
                    tilePayInApp.setEnabled(false);
                }
                // Reached after both the normal path and the interrupted path, so the tiles appear
                // either enabled or disabled.
                main.runNow(new Runnable() {
                    @Override
                    public void run() {
                        addView(parent);
                    }
                });
            }
        });

    }

    /**
     * Must be set before a tile is clicked, because both click handlers read mOrder and pass it
     * on.
     */
    public void setModel(DfmOrder order) {
        mOrder = order;
    }

    void onClickTransferByInternet() {
        Log.d(getClass(), "clickTransferByInternet");

        // Order of steps: the input source is set to INTERNET and committed, then the order is
        // marked as an online transfer, and only then does the flow move to checkout.
        Runnable clickToPayment = new Runnable() {
            @Override
            public void run() {

                AbsApplicationCewe application = AbsApplicationCewe.getInstance(getContext());
                final CWMCart cartModule = application.getCEWEModuleManager().getModule(CWMCart.class);
                cartModule.getProperties().setInputSource(InputSource.INTERNET);
                cartModule.commitNow();
                // updateOrder receives mOrder and a lambda that sets its transfer flag to online;
                // the cable path passes the same with false.
                DfmOrderManager.updateOrder(getContext(), mOrder, () -> mOrder.setTransferOnline(true));

                goToCheckout();
            }
        };
        WaitingDialog.forRunnable(getContext(), false, null, clickToPayment);
    }


    void onClickTransferByCable() {
        Log.d(getClass(), "clickTransferByCable");
        Runnable runnableClickToPayment = new Runnable() {
            @Override
            public void run() {
                AbsApplicationCewe application = AbsApplicationCewe.getInstance(getContext());
                final CWMCart cartModule = application.getCEWEModuleManager().getModule(CWMCart.class);
                // KIOSK is the input source recorded for the cable path.
                cartModule.getProperties().setInputSource(InputSource.KIOSK);
                cartModule.commitNow();
                DfmOrderManager.updateOrder(getContext(), mOrder, () -> mOrder.setTransferOnline(false));

                // continue flow with payment
                if (PaymentMethod.PAYMENT_AT_STORE == cartModule.getProperties().getPaymentMethod()) {
                    // next view with sd transfer code
                    UIController controller = UIController.getInstance(getContext());
                    UIStates.setGoing(UIStates.UIDirection.Forward, controller, () -> new UIS_DfmNonStickyCode(controller, mOrder));
                } else {
                    // Any other payment method still goes through checkout after the cable choice.
                    goToCheckout();
                }
            }
        };


        WaitingDialog.forRunnable(getContext(), false, null, runnableClickToPayment);
    }

    @NotInMain
    void goToCheckout() {
        // The state change is handed to the main thread through main.ran, since this method is
        // marked @NotInMain.
        try {
            main.ran(() -> UIStates.setGoing(UIStates.UIDirection.Forward, (AbsActivityCewe) getContext(),
                    () -> new UIS_CheckoutExpress<>(UIController.getInstance(getContext()), true)));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // this thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hook for subclasses; nothing in this class calls it.
     */
    protected void onError(Throwable e) {

    }

}
