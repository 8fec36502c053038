/*
 * Stacks a WaitingView and the checkout view in one FrameLayout and passes wait, scroll,
 * buy-button and pause calls on to them. UIS_CheckoutExpress reaches the checkout view through the
 * getter to install its listeners.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.widget.FrameLayout;

import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.cewe.applib.core.ui.UIController;

public class ViewExpressCheckoutParent extends FrameLayout
{

    private ViewExpressCheckout mViewExpressCheckout;
    private WaitingView mWaitingView;

    public ViewExpressCheckoutParent(UIController uiController, ExpressCheckout checkout, boolean reenter)
    {
        super(uiController.getContext());
        mWaitingView = new WaitingView(getContext());
        addView(mWaitingView);

        mViewExpressCheckout = new ViewExpressCheckout(uiController, checkout, reenter);
        addView(mViewExpressCheckout);

        // The waiting view starts hidden. UIS_CheckoutExpress shows it when a background task
        // starts or an order is placed.
        hideWait();
    }

    public ViewExpressCheckout getViewExpressCheckout()
    {
        return mViewExpressCheckout;
    }

    protected void showWait()
    {
        mWaitingView.showWait();
    }

    protected void hideWait()
    {
        mWaitingView.hideWait();
    }

    public void scrollDown(){
        mViewExpressCheckout.scrollDown();
    }

    /**
     * Called after the user declines the mobile-data warning, so the purchase can be started
     * again.
     */
    public void enableBtnBuy(){
        mViewExpressCheckout.enableBtnBuy();
    }

    public void onPause(){
        if(mViewExpressCheckout != null){
            mViewExpressCheckout.onPause();
        }
    }
}
