/*
 * Lets the user pick between paying in store and paying in the app. The layout is inflated
 * asynchronously, and updateOptions then enables each tile according to what the XTCI service
 * supports. Only after that is mLoaded signalled, so actions set through setChoiceActions are
 * attached to tiles whose state is already set. Service errors go through UtilDSError, and a
 * CodeException also reaches the onError hook.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.OrderAtHomeVariant;
import de.brilaro.cewe.xtci.CodeException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.dsError.UtilDSError;

import std.annotations.NotInMain;

public class ViewChoosePayment extends LoadingFrame {

    ViewDfmChooseTile mTilePayInStore;
    ViewDfmChooseTile mTilePayInApp;

    private TriggerCondition mLoaded = new TriggerCondition(main::runNow);

    View mContent;

    public ViewChoosePayment(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ViewChoosePayment(@NonNull Context context) {
        this(context, null);
    }

    public ViewChoosePayment(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void initView() {

        UIController.asyncViewInitAtRuntime(this, new Runnable() {
            @Override
            public void run() {
                // attachToRoot is false; the content is attached later by switchToView.
                mContent = LayoutInflater.from(getContext()).inflate(R.layout.dfm_choose_pay, ViewChoosePayment.this, false);
                mTilePayInStore = (ViewDfmChooseTile) mContent.findViewById(R.id.tile_pay_at_store);
                mTilePayInApp = (ViewDfmChooseTile) mContent.findViewById(R.id.tile_pay_per_app);

                updateOptions();

                mLoaded.signal();

                switchToView(mContent, null);
            }
        });


    }

    /**
     * Both actions are applied in one step once mLoaded has fired, so the tile fields are set by
     * then.
     */
    public void setChoiceActions(final Runnable clickPayInStore, final Runnable clickPayInApp) {
        mLoaded.then(new Runnable() {
            @Override
            public void run() {
                mTilePayInStore.setAction(clickPayInStore);
                mTilePayInApp.setAction(clickPayInApp);
            }
        });
    }

    /**
     * Hook for subclasses, called from updateOptions with any CodeException that
     * UtilDSError.handleErrors lets through.
     */
    protected void onError(Throwable e) {

    }

    @NotInMain
    protected void updateOptions() {
        try {
            UtilDSError.handleErrors(getContext(), () -> {

                        XTCIService xtciService = AbsApplicationCewe.getXtciService(getContext());
                        boolean isPayInStorePossible = OrderAtHomeVariant.hasSupportedCategory(xtciService, OrderAtHomeVariant.Category.PayInStore);
                        boolean isPayPerInternetPossible = OrderAtHomeVariant.hasSupportedCategory(xtciService, OrderAtHomeVariant.Category.PayPerInternet);
                        // The pay-in-store tile loses its note text when cable transfer with
                        // in-store payment is supported; otherwise the note from the layout stays.
                        if (OrderAtHomeVariant.TransferByCable_PayInStore.isSupported(xtciService)) {
                            mTilePayInStore.setActionNoteText(null);
                        }

                        // Each tile's enabled state follows its category check: PayInStore for the
                        // store tile, PayPerInternet for the app tile.
                        mTilePayInStore.setEnabled(isPayInStorePossible);
                        mTilePayInApp.setEnabled(isPayPerInternetPossible);

                    }


            );
        } catch (InterruptedException e) {

        } catch (CodeException e) {
            onError(e);
        }
    }

}
