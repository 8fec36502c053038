/*
 * Shows an order's collection code as text and as a QR image, together with a store address and a
 * close link. Layout inflation is asynchronous, and mLoaded is signalled after the child views are
 * found; the setters defer their work through mLoaded.then. setData builds the QR bitmap on a
 * worker thread that replaces any earlier one. The worker waits for mLoaded and then hands the
 * image to the main thread. fromOrder picks the cable or internet subclass and wires the close
 * link so that it buries the order and returns to the start screen.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

import net.glxn.qrgen.android.QRCode;

public class ViewDfmCode extends LoadingFrame {

    protected TriggerCondition mLoaded = new TriggerCondition(main::runNow);
    private TextView mCollectionCode;
    private ImageView mQrCode;
    private TextView mFilialAddress;
    private TextView mCloseLink;
    /**
     * The current QR worker. Each setData call replaces it, and detaching interrupts and clears
     * it.
     */
    protected Thread mQrGenerator;
    private View mContent;

    public ViewDfmCode(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, @LayoutRes int layout) {
        super(context, attrs, defStyleAttr);
        initView(layout);
    }

    private void initView(@LayoutRes int layout) {
        UIController.asyncViewInitAtRuntime(this, () -> {
            // Not attached here; switchToView in setData shows this content once data arrives.
            mContent = LayoutInflater.from(getContext()).inflate(layout, this, false);
            mCollectionCode = (TextView) mContent.findViewById(R.id.collectionCode);
            mQrCode = (ImageView) mContent.findViewById(R.id.qrCode);
            mFilialAddress = (TextView) mContent.findViewById(R.id.filial);
            mCloseLink = (TextView) mContent.findViewById(R.id.close_link);

            mLoaded.signal();
        });
    }

    /**
     * Synchronized so that concurrent calls swap mQrGenerator one at a time.
     */
    public synchronized void setData(final String collectionCode, final String filialAddress) {
        mQrGenerator = ThreadUtils.switchThread(mQrGenerator, () -> {
            try {
                // The QR image is a 120 dp square, converted to pixels for the current display.
                Bitmap qrCode = QRCode.from(collectionCode)
                        .withSize(UIProperties.dipToPix(120), UIProperties.dipToPix(120))
                        .bitmap();
                // Blocks the worker until the views exist. An interrupt here or during generation
                // ends the task silently through the catch below.
                mLoaded.await();
                main.ran(() -> mQrCode.setImageBitmap(qrCode));
            } catch (InterruptedException ignore) {
            }
        });

        mLoaded.then(() -> {
            mCollectionCode.setText(collectionCode);
            mFilialAddress.setText(filialAddress);
            // The content view is switched to only after both texts are set.
            switchToView(mContent, null);
        });
    }

    public void setCloseLinkListener(OnClickListener closeLinkListener) {
        mLoaded.then(() -> mCloseLink.setOnClickListener(closeLinkListener));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The interrupt lets a worker still blocked in mLoaded.await exit instead of posting to a
        // detached view.
        if (mQrGenerator != null) {
            mQrGenerator.interrupt();
            mQrGenerator = null;
        }
    }

    public static ViewDfmCode fromOrder(Context context, final DfmOrder order) {
        ViewDfmCode viewDfmCode;
        // Online transfer uses the internet layout; anything else uses the cable layout.
        if (order.isTransferOnline())
            viewDfmCode = new ViewDfmCodeInternet(context);
        else
            viewDfmCode = new ViewDfmCodeCable(context);
        viewDfmCode.setData(order.getAccessCode(), order.getStoreAddress());
        viewDfmCode.setCloseLinkListener(view -> {
            // The order is buried before navigating backward to the start state.
            DfmOrderManager.buryOrder(context, order);
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, UIController.getInstance(context));
        });
        return viewDfmCode;
    }
}
