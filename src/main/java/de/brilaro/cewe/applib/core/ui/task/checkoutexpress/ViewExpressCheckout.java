/*
 * Shows the express checkout screen: an overview of login, addresses, payment and delivery placed
 * beside or above the shopping cart, with a buy bar at the bottom. Each setModel call rebuilds the
 * layout for the current screen shape. It then reads the cart state's recommendations and acts on
 * the first one that matches, either by writing the cart module's properties and calling
 * ExpressCheckout.update(), or by opening a login, address, delivery, payment or loyalty dialog
 * whose callbacks end in update() or in leaving the checkout. The mDialogDelivery and
 * mDialogShipping fields track the open dialogs so that only one delivery dialog and one address
 * dialog exist at a time, and per-session flags stop untrusted-address prompts from reopening. The
 * shipping address is loaded on a worker thread inside a retry loop that asks the user on failure,
 * and the dialog is then shown on the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address.DialogAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CouponRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderCalculationRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewExpressCheckoutShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewTotalNTerms;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogLogin;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty.DialogLoyalty;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ViewExpressOverview;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment.DialogPayment;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.CartChanges;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.DialogDelivery;
import de.brilaro.cewe.applib.core.ui.views.ObservableScrollView;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.DTStoreLocation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Implements TermsAndBuyListener so the cart's totals view can ask whether an order is possible,
 * start the buy and request a scroll down to the terms.
 */
public class ViewExpressCheckout extends RelativeLayout implements ViewTotalNTerms.TermsAndBuyListener {
    /**
     * Compared with the display's widthPixels in setModel, so a landscape screen narrower than 800
     * pixels still gets the vertical layout.
     */
    public static final int MIN_SCREEN_WIDTH_FOR_HORIZONTAL_LAYOUT = 800;
    private UIController mController;
    private LinearLayout mContentView;
    private ObservableScrollView mCartScrollView;
    private ViewExpressCheckoutShoppingCart mViewCheckoutCart;
    private ViewExpressOverview mViewOverview;
    private ModelExpressCheckout mModel;
    private ViewExpressCheckoutListener mListener;
    /**
     * Set when a delivery step has just finished. setModel passes it to editPayment so that
     * cancelling the payment dialog returns to the delivery next step, and then clears it.
     */
    private boolean mDeliveryDialogStarted;
    /**
     * Whether UtilCheckout treats the cart state as a DFM cart; the pay-at-store checks in
     * setModel are made only in that case.
     */
    private boolean mIsDfmCart;
    private boolean mIsDfmCartPayAtStore;
    /**
     * Latest vertical offset of mCartScrollView, recorded by the scroll listener and compared with
     * getMaxCartScroll() in scrollDown().
     */
    private int scrollPositionY;
    /**
     * True while a scroll started by scrollDown() is running. It is cleared when that scroll
     * reaches the bottom or when the user touches the scroll view.
     */
    private boolean isAutoScrolling;
    private BuyListener mBuyListener;
    /**
     * Non-null while the delivery dialog is open. editDeliveryMethod opens no second dialog while
     * it is set, and editPayment returns early.
     */
    private Dialog mDialogDelivery;
    /**
     * Guard shared by the billing and the shipping address dialogs, so at most one address dialog
     * is shown at a time. editPayment also waits until it is cleared.
     */
    private Dialog mDialogShipping;
    private ExpressCheckout mExpressCheckout;
    private ViewRaisedButtonBottomBar mViewBottomActionBar;
    /**
     * When true, setModel restores the last used payment and shipping settings once, on the first
     * pass that has any recommendation.
     */
    private boolean mFirstStart = true;
    /**
     * Once true, an EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS recommendation no longer opens
     * the billing dialog by itself.
     */
    private boolean mBillingAlreadyEditedPerSession = false;
    private boolean mShippingAlreadyEditedPerSession = false;
    /**
     * Worker thread that loads the shipping address. editShipping starts a new one only when this
     * is null or has finished.
     */
    Thread mEditShipping;

    /**
     * With startScenario false, both addresses count as already edited and the restore of last
     * used settings is skipped. Reentering the checkout therefore does not reopen the
     * untrusted-address dialogs.
     */
    public ViewExpressCheckout(UIController controller,
            ExpressCheckout checkout,
            boolean startScenario) {
        super(controller.getContext());

        mController = controller;
        mExpressCheckout = checkout;
        //disables automatic switches to other views
        mBillingAlreadyEditedPerSession = !startScenario;
        mShippingAlreadyEditedPerSession = !startScenario;
        mFirstStart = startScenario;
    }

    /**
     * Replaces child views, so it belongs on the main thread. The recommendation branches below
     * are tested in order and only the first match acts. The order is first-start restore, login,
     * billing address, delivery, shipment method, payment, removals, shipping address and
     * point-of-sales location. Coupons, articles, transfer coupons and the crash dialog are
     * handled only when none of these apply.
     */
    public void setModel(ModelExpressCheckout model) {
        mModel = model;
        // mModel is dereferenced unconditionally further down, so a null model only skips this log
        // line.
        if (mModel != null) {
            Logger logger = LoggerFactory.getLogger(ViewExpressCheckout.class);
            logger.debug("cartState is {}", mModel.getCartState());
        }

        // Old children are dropped. Passing true to the layout methods also discards the cached
        // overview and cart views, so they are built again for the new model.
        removeAllViews();
        // Example: 1280x720 is landscape and at least 800 wide, so it gets the horizontal layout.
        // 780x480 is landscape but narrower than 800, so it gets the vertical layout. Any portrait
        // screen is vertical.
        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
            if (getResources().getDisplayMetrics().widthPixels < MIN_SCREEN_WIDTH_FOR_HORIZONTAL_LAYOUT) {
                setLayoutVertical(model, true);
            } else {
                setLayoutHorizontal(model, true);
            }
        } else {
            setLayoutVertical(model, true);
        }
        //Variables for option edit payment/delivery options
        CEWECartProperties properties = new CEWECartProperties(mController.getCEWE().getModule(CWMCart.class).getProperties()
                .getProperties());
        // Snapshot of the current payment, address, delivery, location and shipment values. The
        // dialogs opened below edit this object, and their callbacks call applyChanges() on it.
        final CartChanges changes = new CartChanges(mController,properties.getPaymentMethod(), properties.getCreditCardType(), properties.getOnlineTransferMethod(), properties.getShippingAddress(), properties.getDeliveryType(), properties.getPointOfSalesLocationId(), properties.getShipmentMethod(), properties.getShipmentMethodUserId(), properties.getShipmentMethodMobilePhone(), properties.getShipmentMethodPickupPointId());

        // mFirstStart is cleared when pay at store is either the current method or the last used
        // one, which skips the restore branch below.
        mIsDfmCart = UtilCheckout.isDfmCart(mModel.getCartState());
        if (mIsDfmCart) {
            //With payment at store the last used settings are not restored
            if (mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .getPaymentMethod() == PaymentMethod.PAYMENT_AT_STORE) {
                mIsDfmCartPayAtStore = true;
                mFirstStart = false;
            } else {
                mIsDfmCartPayAtStore = false;
                if (mModel.getLastUsed().getPaymentMethod() == PaymentMethod.PAYMENT_AT_STORE) {
                    mFirstStart = false;
                }
            }
        }

        // Runs at most once per view because mFirstStart is cleared here. The last used payment
        // method and card are restored only if the cart still offers that method. The online
        // transfer method and the shipping address are copied over without any check.
        if (recommendations() > 0 && mFirstStart) {
            mFirstStart = false;
            if (mModel.getLastUsed()
                    .getPaymentMethod() != null && mModel.getCartState().hasPaymentMethodAvailable(mModel.getLastUsed()
                    .getPaymentMethod())) {
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setPaymentMethod(mModel.getLastUsed()
                                .getPaymentMethod());
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setCreditCardType(mModel.getLastUsed()
                                .getCreditCard());
            }
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setOnlineTransferMethod(mModel.getLastUsed()
                            .getOnlineTransferMethod());
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShippingAddress(mModel.getLastUsed()
                            .getShippingAddress());
            // The last used point-of-sales location is taken only when the cart has none and the
            // delivery type is not ON_SITE. For ON_SITE the location is derived from the projects
            // instead.
            if (mModel.getCartState().getSettings().getPointOfSalesLocationId() == null) {
                if (mModel.getCartState().getSettings().getDeliveryType() != DeliveryType.ON_SITE) {
                    mController.getCEWE().getModule(CWMCart.class).getProperties()
                            .setPointOfSalesLocationId(mModel.getLastUsed()
                                    .getPointOfSalesLocationId());
                }
            }
            // No dialog opens on this pass; the changed properties are handed back through
            // update().
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.LOGIN_USER)) {
            //login in dialog for users without login
            editLogin();
        } else if (recommends(RecommendationType.ADD_BILLING_ADDRESS)) {
            //User without valid billing Address occured
            editBillingAddress();
        } else if (recommends(RecommendationType.SET_BILLING_ADDRESS)) {
            //set the available address as billingAddress
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setBillingAddress(mModel.getCartState()
                            .getAvailableBillingAddress()
                            .getId());
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS) && !mBillingAlreadyEditedPerSession) {
            editBillingAddress();
        } else if (recommends(RecommendationType.SET_DELIVERY)) {
            // With the isCustCardiety customization, no delivery choice is offered and mail order
            // is set directly.
            if (mController.getCEWE().getModule(CWMCustomization.class).isCustCardiety()) {
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setDeliveryType(DeliveryType.MAIL_ORDER);
                mExpressCheckout.update();
            } else {
                editDeliveryMethod(changes);
            }
        } else if (recommends(RecommendationType.SET_DELIVERY_TO_MAIL)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setDeliveryType(DeliveryType.MAIL_ORDER);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.SET_DELIVERY_TO_POS)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setDeliveryType(DeliveryType.POINT_OF_SALES);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.SET_SHIPPING_METHOD_TO_STANDARD_DELIVERY)) {
            // Standard delivery needs no pickup point, phone or user id, so those three shipment
            // fields are cleared together with it.
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShipmentMethod(ShipmentMethod.STANDARD_DELIVERY);
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShipmentMethodPickupPointId(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShipmentMethodMobilePhone(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShipmentMethodUserId(null);

            mExpressCheckout.update();
        } else if (recommends(RecommendationType.REMOVE_SHIPPING_METHOD)) {
            // Removing the shipment method clears the same three dependent fields, so no stale
            // pickup point stays behind.
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShipmentMethod(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShipmentMethodPickupPointId(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShipmentMethodMobilePhone(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShipmentMethodUserId(null);

            mExpressCheckout.update();
        } else if (recommends(RecommendationType.SET_SHIPPING_METHOD)) {
            editDeliveryMethod(changes);
        } else if (recommends(RecommendationType.SET_PAYMENT) || recommends(RecommendationType.SET_CREDIT_CARD) || recommends(RecommendationType.SET_ONLINE_TRANSFER_METHOD)) {
            // A last used credit card is restored only if both its payment method and its card
            // type are still available. The online transfer method is cleared at the same time.
            if (recommends(RecommendationType.SET_CREDIT_CARD) && mModel.getLastUsed()
                    .getPaymentMethod() != null && mModel.getCartState().hasPaymentMethodAvailable(mModel.getLastUsed()
                    .getPaymentMethod()) && mModel.getLastUsed()
                    .getCreditCard() != null && mModel.getCartState()
                    .hasCreditCardAvailable(mModel.getLastUsed().getCreditCard())) {
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setPaymentMethod(mModel.getLastUsed()
                                .getPaymentMethod());
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setCreditCardType(mModel.getLastUsed().getCreditCard());
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setOnlineTransferMethod(null);

                mExpressCheckout.update();
            } else if (recommends(RecommendationType.SET_ONLINE_TRANSFER_METHOD) && mModel.getLastUsed()
                    .getPaymentMethod() != null && mModel.getCartState()
                    .hasPaymentMethodAvailable(mModel.getLastUsed()
                            .getPaymentMethod()) && mModel.getLastUsed()
                    .getOnlineTransferMethod() != null && mModel.getCartState()
                    .hasOnlineTransferMethodAvailable(mModel.getLastUsed()
                            .getOnlineTransferMethod())) {
                // Mirrors the credit card case: the last used transfer method is restored and the
                // card type is cleared.
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setPaymentMethod(mModel.getLastUsed()
                                .getPaymentMethod());
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setCreditCardType(null);
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setOnlineTransferMethod(mModel.getLastUsed()
                                .getOnlineTransferMethod());
                mExpressCheckout.update();
            } else if (mModel.getCartState().getAvailablePayments().size() == 1) {
                //Auto set the only payment avalailable
                Payment payment = mModel.getCartState()
                        .getAvailablePayments()
                        .iterator()
                        .next();
                // With a single available payment, BILL for a user whose defaulting flag is set
                // makes setModel throw. The inner RuntimeException is caught and rethrown wrapped,
                // as is any exception from reading the user, so no property is written and
                // update() is not called.
                try {
                    if (payment.getMethod() == PaymentMethod.BILL && mController.getCEWE().getModule(CWMXTCIService.class).getXTCI()
                            .getUser()
                            .getContent()
                            .getDefaultingUser()
                            .isValue()) {
                        throw new RuntimeException();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // The only payment is copied whole, so the card type and the transfer method come
                // from it and may be null.
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setPaymentMethod(payment.getMethod());

                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setCreditCardType(payment.getCreditCard());
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setOnlineTransferMethod(payment.getOnlineTransferMethod());
                mExpressCheckout.update();

            } else {
                // When the total gross is 0 and credit card is offered, the first available
                // payment that carries a card type is chosen without asking. If no payment carries
                // one, the method stays set to credit card and the payment dialog still opens
                // below.
                if (mModel.getModelCart() != null && mModel.getModelCart()
                        .getCalculatedCart()
                        .getCost(CostType.TOTAL)
                        .getGross()
                        .getValue() == 0 && mModel.getCartState()
                        .hasPaymentMethodAvailable(PaymentMethod.CREDIT_CARD)) {
                    mController.getCEWE().getModule(CWMCart.class).getProperties()
                            .setPaymentMethod(PaymentMethod.CREDIT_CARD);
                    for (Payment payment : mModel.getCartState()
                            .getAvailablePayments()) {
                        if (payment.getCreditCard() != null) {
                            mController.getCEWE().getModule(CWMCart.class).getProperties()
                                    .setCreditCardType(payment.getCreditCard());
                            mExpressCheckout.update();
                            return;
                        }
                    }
                }
                // Opened non-cancelable. Cancelling it leaves the checkout, unless a delivery step
                // has just finished; in that case mDeliveryDialogStarted routes the user back to
                // the delivery next step.
                editPayment(false, mDeliveryDialogStarted, changes);
                mDeliveryDialogStarted = false;
            }
        } else if (recommends(RecommendationType.REMOVE_CREDIT_CARD)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setCreditCardType(null);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.REMOVE_ONLINE_TRANSFER_METHOD)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setOnlineTransferMethod(null);
            mExpressCheckout.update();

        } else if (recommends(RecommendationType.REMOVE_SHIPPING_ADDRESS)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setShippingAddress(null);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS) && !mShippingAlreadyEditedPerSession) {
            // Opened non-cancelable and with no way back to the delivery dialog. Once an address
            // is chosen, mShippingAlreadyEditedPerSession keeps this branch from firing again.
            editShipping(false, false, changes);
        } else if (recommends(RecommendationType.SET_POINT_OF_SALES_LOCATION)) {
            // For on-site delivery, the location is derived from the projects instead of being
            // asked for. Every project must be in the on-site shipping group and carry a store
            // location id, and all ids must match. Example: ids 42 and 42 give posId 42, while ids
            // 42 and 17 throw.
            if (properties.getDeliveryType() == DeliveryType.ON_SITE) {
                DataSource source = mController.getCEWE().getModule(CWMWorkspace.class)
                        .getWorkspace().getIndex().get();
                // 0 stands for not yet set. An empty project list therefore yields posId 0, and a
                // project whose id is 0 lets the next project set the value.
                long locationId = 0;
                for (ModelProject p : mModel.getModelCart().getProjects()) {
                    if (!("" + ShippingGroup.ON_SITE.getId()).equals(p.getShippingGroup())) {
                        throw new RuntimeException("bad shipping group for delivery 'on-site'");
                    }

                    // Each project's stored StoreLocation is read from the workspace index by
                    // project id, falling back to a new StoreLocation when none is stored.
                    StoreLocation sl = DS.get(source, Id.create(source.getId(), p.getProjectId())).get()
                            .get(DTStoreLocation.class).get(new StoreLocation());
                    if (sl.getLocId() == null) {
                        throw new RuntimeException("no locid set in project");
                    }
                    if (locationId == 0) {
                        locationId = sl.getLocId().getValue();
                    } else {
                        if (locationId != sl.getLocId().getValue()) {
                            throw new RuntimeException("found differing StoreLocations in projects");
                        }
                    }
                }

                changes.setPosId(locationId);
                // The derived location is written back at once and update() follows, with no
                // dialog shown.
                changes.applyChanges();

                mExpressCheckout.update();
                // The listener is optional here, unlike in the login and billing callbacks.
                if (mListener != null) {
                    mListener.onActionBarNeedsReset();
                }
                return;
            }
            // Otherwise the user picks the location in the delivery next step. An address edit
            // from there opens the cancelable shipping dialog.
            DialogDelivery.goToNextStep(mController, new DialogDelivery.ListenerDeliveryNextStep() {
                @Override
                public void onEditAdress() {
                    if (changes != null) {
                        changes.setShipmentMethodPickupPointId(null);
                    }
                    // Passing null changes means onShippingAddressChanged writes no address
                    // through CartChanges and only calls update().
                    editShipping(true, false, null);
                    if (mListener != null) {
                        mListener.onActionBarNeedsReset();
                    }
                }

                @Override
                public void onUpdateCheckout(final long locationId, final String storeId) {
                    if (changes != null) {
                        changes.setPosId(locationId);
                        changes.setShipmentMethodPickupPointId(storeId);
                        changes.applyChanges();
                    }
                    mExpressCheckout.update();
                    if (mListener != null) {
                        mListener.onActionBarNeedsReset();
                    }
                }
            }, (result, back) -> {
                // In this path, dismissing the next step always leaves the checkout, whatever the
                // result holds.
                mController.switchToPriorState(UIStates.UIDirection.Backward);
            }, changes, mModel.getCartState().getAvailableShipmentMethods(), mModel.getAddressBilling().getAddress());
        } else if (recommends(RecommendationType.REMOVE_POINT_OF_SALES_LOCATION)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .setPointOfSalesLocationId(null);
            mExpressCheckout.update();
        } else {
            // Coupon removals are handled first in this fallback branch, with update() as the
            // callback. The article and transfer coupon steps below may call update() again in the
            // same pass.
            handleCouponRecommendation(() -> mExpressCheckout.update());
            if (recommends(RecommendationType.REMOVE_ARTICLE)) {
                // All REMOVE_ARTICLE recommendations are gathered first, so several articles are
                // removed in one pass. The cast assumes each of them is an OrderRecommendation.
                Iterator<Recommendation> it = mModel.getCartState().getRecommendations().iterator();
                List<Long> removeOrderIds = new ArrayList<>();
                while (it.hasNext()) {
                    Recommendation next = it.next();
                    if (next.getRecommendationType() == RecommendationType.REMOVE_ARTICLE) {
                        OrderRecommendation r = (OrderRecommendation) next;
                        removeOrderIds.add(r.getOrderId());
                    }
                }
                Cart cart = mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();
                // The cart's order list is copy-on-write: the for-each walks a snapshot, so removing
                // matching orders from the list as it goes is safe.
                for (Order o : cart.getOrders()) {
                    if (removeOrderIds.contains(o.getId())) {
                        cart.getOrders().remove(o);
                        try {
                            // The cart is committed after each removal. A failing commit is only
                            // logged, and the loop goes on with the next order.
                            cart.commit();
                        } catch (IOException exception) {
                            Log.d(getClass(), exception.getMessage());
                        }
                    }
                }
                mExpressCheckout.update();
                // Returning here skips the transfer coupon, crash dialog and empty-cart checks
                // until the next setModel call.
                return;
            }
            if (recommends(RecommendationType.SET_TRANSFER_COUPON)) {
                // Only the first OrderCalculationRecommendation supplies the hashes of the orders
                // that the transfer coupon applies to.
                for (Recommendation r : mModel.getCartState().getRecommendations()) {
                    if (r instanceof OrderCalculationRecommendation) {
                        mController.getCEWE().getModule(CWMCart.class).getProperties()
                                .setOrdersApplicableForTransferCoupon(((OrderCalculationRecommendation) r).getOrderCalculationHashes());
                        mExpressCheckout.update();
                        return;
                    }
                }
            }
            if (recommends(RecommendationType.REMOVE_TRANSFER_COUPON)) {
                mController.getCEWE().getModule(CWMCart.class).getProperties()
                        .setOrdersApplicableForTransferCoupon(null);
                mExpressCheckout.update();
            }
            // The first MisconfigurationRecommendation's description is shown as an exception
            // dialog, and closing that dialog leaves the checkout.
            if (recommends(RecommendationType.SHOW_CRASH_DIALOG)) {
                for (Recommendation r : mModel.getCartState().getRecommendations()) {
                    if (r instanceof MisconfigurationRecommendation) {
                        DefaultFutureManager.showExceptionDialog(getContext(),
                                new RuntimeException(((MisconfigurationRecommendation) r).getDescription()), null, null,
                                (dialog, coverup) -> {
                            mController.switchToPriorState(UIStates.UIDirection.Backward);
                        });
                        return;
                    }
                }
            }
            // Without a cart model there is nothing to order, so the checkout is left.
            if (mModel.getModelCart() == null) {
                mController.switchToPriorState(UIStates.UIDirection.Backward);
            }
            mDeliveryDialogStarted = false;
        }
    }

    /**
     * Does nothing unless some recommendation type name starts with REMOVE_COUPON, compared
     * case-insensitively. Otherwise it takes the coupon code and the allowed coupon count from the
     * first such recommendation and shows one message chosen by the first reason that matches. It
     * then drops that coupon from the cart properties and runs callback.
     */
    private void handleCouponRecommendation(Runnable callback) {
        if (recommendsStartsWith("REMOVE_COUPON")) {
            final CEWECartProperties props = mController.getCEWE().getModule(CWMCart.class).getProperties();
            String code = null;
            Integer limit = null;
            for (Recommendation r : mModel.getCartState().getRecommendations()) {
                // The cast assumes that every REMOVE_COUPON type is carried by a
                // CouponRecommendation.
                if (r.getRecommendationType().name().toLowerCase().startsWith("REMOVE_COUPON".toLowerCase())) {
                    code = ((CouponRecommendation) r).getCouponCode();
                    limit = ((CouponRecommendation) r).getMaxAllowedDiscountCoupons();
                    //this assumes that there is only one recommendation at a time of this type
                    break;
                }
            }

            // If none of the listed reasons is present, message stays null and the dialog is still
            // shown with it.
            TextRes message = null;
            if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD)) {
                message = TextRes.from(R.string.libcewe_error_xtci_66);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_CLIENT)) {
                message = TextRes.from(R.string.libcewe_error_xtci_67);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE)) {
                message = TextRes.from(R.string.libcewe_error_xtci_70);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_QUANTITY)) {
                message = TextRes.from(R.string.libcewe_error_xtci_71);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED)) {
                message = TextRes.from(R.string.libcewe_error_xtci_72);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_VALUE)) {
                message = TextRes.from(R.string.libcewe_error_xtci_73);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_ARTICLES)) {
                message = TextRes.from(R.string.libcewe_error_xtci_74);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_NEW_CUSTOMERS)) {
                message = TextRes.from(R.string.libcewe_error_xtci_75);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE)) {
                message = TextRes.from(R.string.libcewe_error_xtci_77);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_EXISTING_CUSTOMERS)) {
                message = TextRes.from(R.string.libcewe_error_xtci_78);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_CASHED)) {
                message = TextRes.from(R.string.libcewe_error_xtci_79);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_COUPONS_CANNOT_BE_COMBINED)) {
                // The plural form and the inserted number both use limit. Example: limit 3 selects
                // the plural for 3 and formats 3, while a missing limit uses 1 for both.
                if (limit != null) {
                    message = TextRes.from(getContext().getResources()
                            .getQuantityString(R.plurals.libcewe_error_xtci_65, limit,
                                    limit));
                } else {
                    message = TextRes.from(getContext().getResources()
                            .getQuantityString(R.plurals.libcewe_error_xtci_65, 1,
                                    1));
                }
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_ENTERED)) {
                message = TextRes.from(R.string.libcewe_error_xtci_79);
            }

            // The message dialog is shown before the coupon data changes and before the callback
            // runs.
            DialogBuilderFactory.showMessageDialog(getContext(), null, message).show();

            // A recommendation without a code clears all coupon data. Otherwise only the first
            // stored coupon whose campaign code equals it is removed, and nothing changes when no
            // stored coupon matches.
            if (code == null) {
                props.setCouponData(null);
            } else if (props.getCouponData() != null) {
                for (CouponData iv : props.getCouponData()) {
                    if (iv.getCampaign().getCode().equals(code)) {
                        ArrayList<CouponData> copy = props.getCouponData();
                        copy.remove(iv);
                        props.setCouponData(copy);
                        // Stopping at the first match removes a single entry and does not keep
                        // iterating the list after it has changed.
                        break;
                    }
                }
            }
            if (callback != null) {
                callback.run();
            }
        }

    }

    /**
     * Exact membership test in the cart state's type set, so a type carried by several
     * recommendations still counts once.
     */
    private boolean recommends(final RecommendationType t) {
        return mModel.getCartState().getRecommendationTypes().contains(t);
    }

    /**
     * Case-insensitive prefix test over all type names. Example: the prefix REMOVE_COUPON matches
     * REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED.
     */
    private boolean recommendsStartsWith(final String prefix) {
        for (RecommendationType t : mModel.getCartState().getRecommendationTypes()) {
            if (t.name().toLowerCase().startsWith(prefix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts distinct recommendation types, not recommendations, so two REMOVE_ARTICLE entries
     * give 1.
     */
    private int recommendations() {
        return mModel.getCartState().getRecommendationTypes().size();
    }

    /**
     * Rebuilds the views on rotation but keeps the cached overview and cart: false makes the
     * layout methods reattach them rather than create new ones. Here only the aspect decides, so
     * any landscape screen, whatever its width, gets the horizontal layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the first setModel call there is nothing to lay out.
        if (mModel == null) {
            return;
        }
        removeAllViews();
        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
            setLayoutHorizontal(mModel, false);
        } else {
            setLayoutVertical(mModel, false);
        }
    }

    /**
     * Builds the cart view once per cleared layout and binds it to model only at that point. A
     * reused view is first detached from its old container, because removeAllViews only removed
     * the top-level content and a View may have only one parent.
     */
    private ViewExpressCheckoutShoppingCart getViewCart(ModelExpressCheckout model) {
        if (mViewCheckoutCart == null) {
            mViewCheckoutCart = new ViewExpressCheckoutShoppingCart(mController,mExpressCheckout);
            mViewCheckoutCart.setModel(model.getModelCart(), ViewExpressCheckout.this);
        } else {
            ((ViewGroup) mViewCheckoutCart.getParent()).removeView(mViewCheckoutCart);
        }
        return mViewCheckoutCart;
    }

    /**
     * Creates and binds the overview once per cleared layout and detaches a reused one from its
     * old parent. The listener is replaced on every call with one that captures a fresh
     * CartChanges snapshot, so the payment and delivery dialogs start from the property values
     * present at layout time.
     */
    private View getViewOverview(ModelExpressCheckout model) {
        if (mViewOverview == null) {
            mViewOverview = new ViewExpressOverview(mController);
            mViewOverview.setModel(model, mController.getCEWE().getModule(
                    CWMResources.class).getFactory(), mController.getCEWE().getModule(
                    CWMCustomization.class).isSingleCustomer());
        } else {
            ((ViewGroup) mViewOverview.getParent()).removeView(mViewOverview);
        }

        //Store current changes for delivery option
        CEWECartProperties properties = new CEWECartProperties(mController.getCEWE().getModule(CWMCart.class).getProperties()
                .getProperties());
        final CartChanges changes = new CartChanges(mController, properties.getPaymentMethod(),
                properties.getCreditCardType(), properties.getOnlineTransferMethod(),
                properties.getShippingAddress(), properties.getDeliveryType(),
                properties.getPointOfSalesLocationId(), properties.getShipmentMethod(),
                properties.getShipmentMethodUserId(), properties.getShipmentMethodMobilePhone(),
                properties.getShipmentMethodPickupPointId());
        mViewOverview.setListener(new ViewExpressOverview.OverviewListener() {
            @Override
            public void onClickPerson() {
                editLogin();
            }

            @Override
            public void onClickAddressBilling() {
                editBillingAddress();
            }

            @Override
            public void onClickPayment() {
                editPayment(true, false, changes);
            }

            @Override
            public void onClickAddressShipping() {
                editDeliveryMethod(changes);
            }

            // The new properties object wraps the cart's live map, so this edits the cart itself, and
            // update() then recalculates.
            @Override
            public void onInvalidPickupLocation() {
                CEWECartProperties properties = new CEWECartProperties(mController.getCEWE().getModule(
                        CWMCart.class).getProperties().getProperties());
                properties.setShipmentMethodPickupPointId(null);
                mExpressCheckout.update();
            }

            @Override
            public void onClickPayback() {
                editLoyaltyData();
            }
        });
        return mViewOverview;
    }

    /**
     * The user update runs as a background task shown in a non-cancelable progress dialog, and
     * update() follows on the main thread once the task is done. The selection dialog's cancel
     * callback does nothing.
     */
    private void editLoyaltyData() {
        DialogLoyalty.showLoyaltySelection(mController, mModel.getModelLoyaltyProgram(), data -> {
            Task task = Task
                    .create(Exec.inBackground(), () -> {
                        try {
                            if (data.getType() != null) { //if this is null, it means User removed loyalty data
                                mController.getCEWE().getModule(CWMXTCIService.class).getXTCI()
                                        .updateUser(data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure is returned as the task's error result instead of being
                            // thrown.
                            return AsyncErr.failed(new Err<>(Throwable.class, e));
                        }
                        return Result.none();
                    }).whenDone(Exec.inMain(), result -> {
                        mExpressCheckout.update();
                        return Result.none();
                    });

            Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);

        }, () -> {
        });
    }

    /**
     * Returns without showing anything while a delivery or address dialog is open. cancelable
     * decides whether dismissing the dialog may simply close it. goBackToLastDialog sends a cancel
     * back to the delivery next step.
     */
    private void editPayment(boolean cancelable, boolean goBackToLastDialog, CartChanges changes) {
        if (mDialogDelivery != null || mDialogShipping != null) {
            return;
        }
        // The dialog preselects the model's current payment, or nothing when the model has none.
        Payment currentPayment = mModel.getPayment() != null ? mModel.getPayment().getPayment() : null;

        mController.getCEWE().getModule(CWMAnalytics.class)
                .getAnalytics()
                .eventOrder(OrderAction.PAYMETHOD_STARTED);
        DialogPayment.show(mController, mModel.getCartState(), currentPayment, new DialogPayment.ListenerPayment() {
            @Override
            public void onValid() {
                // The success event is recorded before update(), once the dialog reports a valid
                // payment.
                mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                        .eventOrder(OrderAction.PAYMETHOD_SUCCESSFUL);
                mExpressCheckout.update();
            }

            @Override
            public void onCancel() {
                // Reopens the delivery next step so the user can revisit the location or the
                // address instead of leaving.
                if (goBackToLastDialog) {
                    DialogDelivery.goToNextStep(mController, new DialogDelivery.ListenerDeliveryNextStep() {
                        @Override
                        public void onEditAdress() {
                            // Carts holding postcards only skip the address dialog and go straight
                            // to onShippingAddressChanged with no address id.
                            if (ViewExpressOverview.onlyPostcards(mModel)) {
                                onShippingAddressChanged(null, changes);
                            } else {
                                editShipping(true, true, changes);
                            }
                            if (mListener != null) {
                                mListener.onActionBarNeedsReset();
                            }
                        }

                        @Override
                        public void onUpdateCheckout(long locationId, String storeId) {
                            if (changes != null) {
                                changes.setPosId(locationId);
                                changes.setShipmentMethodPickupPointId(storeId);
                                changes.applyChanges();
                            }
                            mExpressCheckout.update();
                            if (mListener != null) {
                                mListener.onActionBarNeedsReset();
                            }
                        }
                    }, (result, back) -> {
                        // An empty result means the next step was dismissed, so the delivery
                        // dialog is opened again.
                        if (!result.isPresent()) {
                            editDeliveryMethod(changes);
                            if (mListener != null) {
                                mListener.onActionBarNeedsReset();
                            }
                        }
                    }, changes, mModel.getCartState().getAvailableShipmentMethods(), mModel.getAddressBilling().getAddress());
                } else {
                    // A non-cancelable payment dialog that is dismissed leaves the checkout. A
                    // cancelable one, opened from the overview, just closes.
                    if (!cancelable) {
                        mController.switchToPriorState(UIStates.UIDirection.Backward);
                    }
                }
            }
        }, true, mExpressCheckout);
    }

    /**
     * mListener must be set before any of these callbacks fire, since they use it without a null
     * check. A cancel leaves the checkout only if the user is still not logged in.
     */
    private void editLogin() {
        DialogLogin.show(mController, false, new DialogLogin.ListenerLogin() {
            @Override
            public void onCancel() {
                if (!mExpressCheckout.isLoggedIn()) {
                    LoggerFactory.getLogger(getClass().getSimpleName()).info("Cancel: User is not logged in!");
                    mListener.onCancelLogin();
                } else {
                    LoggerFactory.getLogger(getClass().getSimpleName()).info("Cancel: User is still logged in!");
                }
            }

            @Override
            public void onLoggedOut() {
                mListener.onCancelLogin();
            }

            @Override
            public void onRegisteredAndLoggedIn() {
                // A new registration restarts the whole express checkout through the listener
                // instead of calling update().
                mListener.reenterExpressCheckout();
            }

            @Override
            public void onLoggedIn() {
                mExpressCheckout.update();
            }
        });
    }

    /**
     * True unless the cart state asks for a billing address to be added; canHideWait relies on
     * this.
     */
    private boolean hasUserBillingAddress() {
        return !recommends(RecommendationType.ADD_BILLING_ADDRESS);
    }

    /**
     * Shows at most one delivery dialog. Each callback clears mDialogDelivery before acting, so
     * the dialog can be opened again later. Only onOk continues to the location or address step.
     */
    private void editDeliveryMethod(final CartChanges changes) {
        if (mDialogDelivery == null) {
            mDialogDelivery = DialogDelivery.showDelivery(mController,
                    mController.getServicePermissions(), changes,
                    new DialogDelivery.ListenerDeliveryDialog() {
                        @Override
                        public void onError(Dialog dialog, CartChanges deliveryChanges) {
                            mDialogDelivery = null;
                            if (dialog != null) {
                                // The dismiss is posted through the controller with a delay of 10
                                // rather than run inside the dialog's own callback.
                                mController.postIn(10, () -> {
                                    dialog.dismiss();
                                });
                            }
                            mExpressCheckout.update();
                        }

                        @Override
                        public void onCancel(Dialog dialog, CartChanges deliveryChanges) {
                            // These recommendations mean the cart still lacks a delivery type or a
                            // shipment method, so a cancel cannot leave the cart incomplete and
                            // the checkout is left instead.
                            if (recommends(RecommendationType.SET_DELIVERY) || recommends(
                                    RecommendationType.SET_SHIPPING_METHOD)) {
                                //Cancelling is not allowed, so leave the checkout
                                mDialogDelivery = null;
                                if (dialog != null) {
                                    mController.postIn(10, () -> {
                                        dialog.dismiss();
                                    });
                                }

                                mController.switchToPriorState(UIStates.UIDirection.Backward);
                            } else {
                                mDialogDelivery = null;
                                if (dialog != null) {
                                    mController.postIn(10, () -> {
                                        dialog.dismiss();
                                    });
                                }
                                mExpressCheckout.update();
                            }
                        }

                        @Override
                        public void onOk(Dialog dialog, CartChanges deliveryChanges) {
                            // The reference is cleared before the next step opens, so
                            // editDeliveryMethod calls from its callbacks can show the dialog
                            // again.
                            mDialogDelivery = null;
                            if (dialog != null) {
                                mController.postIn(10, () -> {
                                    dialog.dismiss();
                                });
                            }

                            DialogDelivery.goToNextStep(mController,
                                    new DialogDelivery.ListenerDeliveryNextStep() {
                                        @Override
                                        public void onEditAdress() {
                                            //reset the pickup point explicitly
                                            if (deliveryChanges != null) {
                                                deliveryChanges.setShipmentMethodPickupPointId(null);
                                            }
                                            if (ViewExpressOverview.onlyPostcards(mModel)) {
                                                onShippingAddressChanged(null,
                                                        deliveryChanges);
                                            } else {
                                                editShipping(true,
                                                        true,
                                                        deliveryChanges);
                                            }

                                            if (mListener != null) {
                                                mListener.onActionBarNeedsReset();
                                            }
                                        }

                                        @Override
                                        public void onUpdateCheckout(long locationId,
                                                String storeId) {
                                            // Marks that a delivery step has finished, so a
                                            // payment dialog that setModel opens next can return
                                            // here on cancel.
                                            mDeliveryDialogStarted = true;
                                            if (deliveryChanges != null) {
                                                deliveryChanges.setPosId(locationId);
                                                deliveryChanges.setShipmentMethodPickupPointId(storeId);
                                                deliveryChanges.applyChanges();
                                            }
                                            mExpressCheckout.update();
                                            if (mListener != null) {
                                                mListener.onActionBarNeedsReset();
                                            }
                                        }
                                    },
                                    (result, back) -> {
                                        // An empty result means the next step was dismissed, so
                                        // the delivery dialog opens again with the same changes.
                                        if (!result.isPresent()) {
                                            editDeliveryMethod(deliveryChanges);
                                            if (mListener != null) {
                                                mListener.onActionBarNeedsReset();
                                            }
                                        }
                                    },
                                    deliveryChanges, mModel.getCartState().getAvailableShipmentMethods(), mModel.getAddressBilling().getAddress());
                        }
                    });
        }
    }

    /**
     * Uses one of two sources. If the cart neither asks for a billing address nor has an unedited
     * untrusted one, the user's stored billing address is loaded asynchronously and shown with
     * goBack false. Otherwise the cart state's available billing address is shown, and cancelling
     * leaves the checkout. A failed load only calls update().
     */
    private void editBillingAddress() {
        Set<RecommendationType> rec = mModel.getCartState().getRecommendationTypes();
        if (!rec.contains(RecommendationType.ADD_BILLING_ADDRESS) && (!rec.contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS) || mBillingAlreadyEditedPerSession)) {
            mController.getCEWE().getModule(CWMXTCIService.class).getXTCI()
                    .getBillingAddressAsync()
                    .addCallback(new PostFutureCallback<Address>() {
                        @Override
                        protected void onCompleted(Address address) {
                            showBillingDialog(address, false);
                        }

                        @Override
                        protected void onFailed(Throwable t) {
                            mExpressCheckout.update();
                        }
                    });
        } else {
            Address address = mModel.getCartState().getAvailableBillingAddress() != null ? mModel.getCartState()
                    .getAvailableBillingAddress() : null;
            showBillingDialog(address, true);
        }

    }

    /**
     * Opens nothing while mDialogShipping is set, so the billing and shipping dialogs never
     * overlap.
     */
    private void showBillingDialog(Address address, boolean goBack) {
        if (mDialogShipping == null) {
            mController.getCEWE().getModule(CWMAnalytics.class)
                    .getAnalytics()
                    .eventOrder(OrderAction.BILLING_STARTED);
            mDialogShipping = DialogAddress.showBilling(mController, address, new DialogAddress.ListenerAddress() {
                @Override
                public void onAddressChanged(Long addressId) {
                    mController.getCEWE().getModule(CWMAnalytics.class)
                            .getAnalytics()
                            .eventOrder(OrderAction.BILLING_SUCCESSFULL);
                    // The session flag is set only on success. A cancel leaves it unset, so the
                    // untrusted-address prompt can come back.
                    mExpressCheckout.update();
                    mDialogShipping = null;
                    //Disable editing of billing address twice - especially unstrusted ones
                    mBillingAlreadyEditedPerSession = true;
                }

                @Override
                public void onCancel(Dialog dialog) {
                    if (goBack) {
                        // goBack is true when the cart state forced this dialog, and cancelling
                        // then ends the checkout through the listener.
                        mListener.onCancelLogin();
                    }
                    mDialogShipping = null;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onDelete(Address address, Dialog dialog) {
                }
            }, true);
        }
    }

    /**
     * Unit of work for doWithRetry that may throw any exception.
     */
    interface Retryable {
        void run() throws Exception;
    }

    /**
     * Runs r until it returns normally, and an InterruptedException from r just starts another
     * attempt. Any other exception shows an error dialog on the main thread, and the calling
     * thread then reads the user's choice from cb. Retry sets it to true and loops; dismissing
     * without retry sets it to false and passes the exception to onCritFail on the main thread.
     * Meant for a worker thread, as editShipping uses it.
     */
    private void doWithRetry(Retryable r) {
        while (true) {
            try {

                r.run();

                return;

            } catch (InterruptedException e) {
                //interrupted: try again
            } catch (Exception e) {


                ConditionalBoolean cb = new ConditionalBoolean();
                AtomicReference<Dialog> dialogAtomicReference = new AtomicReference<>();
                main.run(() -> {
                    Dialog dialog =
                            Dlg.fixShowError(getContext(), DSErr.auto(e), () -> cb.set(true),
                                    (callMeTwice) -> {
                                        // The dismiss callback may fire after retry was chosen,
                                        // and checking isSet keeps a retry from being overwritten
                                        // with false.
                                        if (!cb.isSet()) {
                                            cb.set(false);
                                        }
                                    }, Optional.none());

                    dialogAtomicReference.set(dialog);
                });
                try {
                    if (!cb.get()) {
                        main.run(() -> {
                            mExpressCheckout.onCritFail(e);
                        });
                        return;
                    }
                } catch (InterruptedException x) {
                    if (dialogAtomicReference.get() != null) {
                        dialogAtomicReference.get().dismiss();
                    }
                    return;
                }
            }
        }
    }

    /**
     * synchronized so that two calls cannot both find no live worker and start two. The address is
     * fetched off the main thread, and the dialog is then shown on the main thread.
     */
    private synchronized void editShipping(final boolean cancelable, final boolean goBackToLastDialog, final CartChanges changes) {

        if (mEditShipping == null || !mEditShipping.isAlive()) {


            // The returned thread is stored so the alive check above sees it on the next call.
            mEditShipping = ThreadUtils.switchThread(mEditShipping, () -> {
                doWithRetry(() -> {
                    // get() waits here for the address. A failure reaches doWithRetry, which asks
                    // the user whether to retry.
                    Address shippingAddress =
                            mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().getShippingAddressAsync().get();
                    main.run(() -> {
                        showShippingDialog(shippingAddress, cancelable, goBackToLastDialog, changes);
                    });
                });
            });


        }
    }

    /**
     * Opens nothing while another address dialog is open. cancelable and goBackToLastDialog decide
     * what a cancel does, and changes receives the chosen address.
     */
    private void showShippingDialog(Address address, final boolean cancelable, final boolean goBackToLastDialog, final CartChanges changes) {

        if (mDialogShipping == null) {
            // Tells the dialog whether the cart already has a shipping address.
            boolean addressSet = mController.getCEWE().getModule(CWMCart.class).getProperties()
                    .getShippingAddress() != null;
            mController.getCEWE().getModule(CWMAnalytics.class)
                    .getAnalytics()
                    .eventOrder(OrderAction.SHIPPING_STARTED);
            mDialogShipping = DialogAddress.showShipping(mController, changes, address, new DialogAddress.ListenerAddress() {
                @Override
                public void onAddressChanged(Long addressId) {
                    onShippingAddressChanged(addressId, changes);
                }

                @Override
                public void onCancel(Dialog dialog) {
                    mDialogShipping = null;
                    // When reached from the delivery flow, cancelling returns to the delivery
                    // dialog.
                    if (goBackToLastDialog) {
                        editDeliveryMethod(changes);
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onDelete(Address address, Dialog dialog) {
                    // Deleting the address also clears it from the cart properties before
                    // update().
                    mDialogShipping = null;
                    dialog.dismiss();

                    mController.getCEWE().getModule(CWMCart.class).getProperties()
                            .setShippingAddress(null);
                    mExpressCheckout.update();
                }
            }, addressSet, cancelable);
        }

    }

    /**
     * addressId is null on the postcards-only path. With changes, the address is applied through
     * CartChanges; without, only update() runs.
     */
    private void onShippingAddressChanged(final Long addressId, CartChanges changes) {
        mDialogShipping = null;
        // Setting this lets the payment dialog that may follow lead back to the delivery next
        // step.
        mDeliveryDialogStarted = true;
        mController.getCEWE().getModule(CWMAnalytics.class)
                .getAnalytics()
                .eventOrder(OrderAction.SHIPPING_SUCCESSFULL);
        if (changes != null) {
            changes.setAddress(addressId);
            changes.applyChanges();
        }
        mExpressCheckout.update();
        //Disable editing of shipping address twice - especially unstrusted ones
        mShippingAlreadyEditedPerSession = true;
    }

    /**
     * Add all the stuff to the view
     */
    private void setLayoutVertical(ModelExpressCheckout model, final boolean clearViews) {
        // The overview sits above the cart in one ObservableScrollView, so scroll tracking and
        // scrollDown cover the whole page.
        makeContentView(LinearLayout.VERTICAL);
        // drop old views so they are recreated with fresh listeners
        if (clearViews) {
            mViewOverview = null;
            mViewCheckoutCart = null;
        }

        mCartScrollView = new ObservableScrollView(getContext());

        LinearLayout linLayout = new LinearLayout(getContext());
        linLayout.setOrientation(LinearLayout.VERTICAL);
        mCartScrollView.addView(linLayout);

        ViewExpressCheckoutShoppingCart cart = getViewCart(model);
        View overview = getViewOverview(model);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        linLayout.addView(overview, params);

        linLayout.addView(cart, params);

        // The scroll view fills the content width and wraps its height inside the area above the
        // bottom bar.
        mContentView.addView(mCartScrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addListeners();
    }

    /**
     * Add all the stuff to the view
     */
    private void setLayoutHorizontal(ModelExpressCheckout model, final boolean clearViews) {
        // Overview and cart sit side by side, each in its own scroll view. Only the cart's scroll
        // view is observable, so scroll tracking follows the cart pane.
        makeContentView(LinearLayout.HORIZONTAL);

        // drop old views so they are recreated with fresh listeners
        if (clearViews) {
            mViewOverview = null;
            mViewCheckoutCart = null;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(getViewOverview(model), params);

        LinearLayout.LayoutParams paramsOverview;
        paramsOverview = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The weights split the row between overview and cart: 0.66 against 0.33 on tablets, and
        // 0.5 each otherwise.
        if (UIProperties.IsScreenTablet()) {
            paramsOverview.weight = (float) 0.66;
        } else {
            paramsOverview.weight = 0.5f;
        }

        ScrollView overviewScroll = new ScrollView(getContext());
        overviewScroll.addView(layout);
        mContentView.addView(overviewScroll, paramsOverview);

        View vetricalDivider = new View(getContext());
        // A 1 dp wide divider fills the row height between the two panes.
        vetricalDivider.setBackgroundColor(0xaaaaaaaa);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                UIProperties.dipToPix(1),
                LinearLayout.LayoutParams.MATCH_PARENT);
        mContentView.addView(vetricalDivider, dividerParams);

        LinearLayout.LayoutParams paramsCart = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        if (UIProperties.IsScreenTablet()) {
            paramsCart.weight = (float) 0.33;
        } else {
            paramsCart.weight = 0.5f;
        }

        mCartScrollView = new ObservableScrollView(getContext());

        // The cart goes into the observable scroll view that addListeners then hooks.
        ViewExpressCheckoutShoppingCart cart = getViewCart(model);
        mCartScrollView.addView(cart);
        mContentView.addView(mCartScrollView, paramsCart);

        addListeners();
    }

    /**
     * Only delegates to RelativeLayout's own measuring.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Adds a new content container and a fresh bottom buy bar to this layout. The content is
     * anchored above the bar, so the bar's generated id must be set before the ABOVE rule is
     * added.
     */
    private void makeContentView(int linearLayoutOrientation) {
        mContentView = new LinearLayout(getContext());
        mContentView.setOrientation(linearLayoutOrientation);
        mContentView.setId(Compat.generateViewId());

        mViewBottomActionBar = new ViewRaisedButtonBottomBar(getContext());
        mViewBottomActionBar.setNextButtonText(getContext().getString(R.string.button_buy));
        mViewBottomActionBar.show();
        mViewBottomActionBar.setId(Compat.generateViewId());

        // Deferred with post because mViewCheckoutCart is created by getViewCart only after this
        // method returns. The totals view then drives the new bottom bar.
        post(() -> {
            if (mViewCheckoutCart.getViewTotal() != null) {
                mViewCheckoutCart.getViewTotal().setBottomActionBar(mViewBottomActionBar);
            }
        });

        //content above the bottom bar
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ABOVE, mViewBottomActionBar.getId());

        addView(mContentView, lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mViewBottomActionBar, lp);
    }

    /**
     * Hooks the current mCartScrollView and resets the scroll state, since every layout pass
     * creates a new scroll view that starts at the top.
     */
    private void addListeners() {
        mCartScrollView.setScrollListener((view, l, t, oldl, oldt) -> {
            scrollPositionY = t;
            // Only a scroll started by scrollDown shakes the checkboxes, once, when it reaches the
            // bottom. Example: content 2400 high in a 1600 viewport gives a maximum of 800.
            if (t >= getMaxCartScroll() && isAutoScrolling) {
                mViewCheckoutCart.getViewTotal().shakeCheckBoxes();
                isAutoScrolling = false;
            }
        });

        mCartScrollView.setOnTouchListener((v, event) -> {
            isAutoScrolling = false;
            // Returning false leaves the touch to the scroll view, so manual scrolling still
            // works.
            return false;
        });
        scrollPositionY = 0;
        isAutoScrolling = false;
    }

    /**
     * True only with a model, a cart model and a calculated cart, plus either no recommendations
     * at all or only the untrusted-address ones that the user may accept.
     */
    @Override
    public boolean readyToOrder() {
        return mModel == null ? false :
                ((mModel.getCartState()
                        .getRecommendations()
                        .size() == 0) || addressesAreNotVerifiedAndNotTrustedButRestIsOk()) && mModel.getModelCart() != null && mModel.getModelCart()
                        .getCalculatedCart() != null;
    }

    /**
     * Counts recommendations, not types: either one recommendation of either untrusted-address
     * type, or exactly two that cover both types. Example: billing untrusted plus shipping
     * untrusted gives true, while billing untrusted plus SET_PAYMENT gives false.
     */
    public boolean addressesAreNotVerifiedAndNotTrustedButRestIsOk() {
        return mModel == null ? false :
                ((mModel.getCartState()
                        .getRecommendations()
                        .size() == 1) && (mModel.getCartState()
                        .getRecommendationTypes()
                        .contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS) || mModel.getCartState()
                        .getRecommendationTypes()
                        .contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS)) || (mModel.getCartState()
                        .getRecommendations()
                        .size() == 2) && (mModel.getCartState()
                        .getRecommendationTypes()
                        .contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS) && mModel.getCartState()
                        .getRecommendationTypes()
                        .contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS)));
    }

    /**
     * Called by the totals view. It hands the calculated cart to the buy listener and does nothing
     * if no listener is set.
     */
    @Override
    public void onBuy() {
        if (mBuyListener != null) {
            mBuyListener.onBuyNow(mModel.getModelCart().getCalculatedCart());
        }
    }

    public void setOnBuyNowClickListener(BuyListener listener) {
        mBuyListener = listener;
    }

    /**
     * Example with a maximum scroll of 800: at 800 or beyond, the checkboxes shake at once. At 300
     * the view scrolls fully down, and the scroll listener shakes them on arrival. A second call
     * during the auto-scroll is ignored.
     */
    @Override
    public void scrollDown() {
        if (scrollPositionY >= getMaxCartScroll()) { // If already scrolled to the bottom, only play the shake animation
            mViewCheckoutCart.getViewTotal().shakeCheckBoxes();
        } else {
            if (mCartScrollView != null && !isAutoScrolling) {
                mCartScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                isAutoScrolling = true;
            }
        }
    }

    /**
     * How far the content can scroll: the height of the scroll view's only child minus the scroll
     * view's own height. It is 0 or negative when everything fits.
     */
    private int getMaxCartScroll() {
        return mCartScrollView.getChildAt(0).getHeight() - mCartScrollView.getHeight();
    }

    public void setListener(ViewExpressCheckoutListener listener) {
        mListener = listener;
    }

    /**
     * The wait indicator may go once the cart no longer asks for a billing address to be added.
     */
    public boolean canHideWait() {
        return hasUserBillingAddress();
    }

    /**
     * Delegates to the cart view, so a layout must already exist.
     */
    public void enableBtnBuy() {
        mViewCheckoutCart.enableBtnBuy();
    }

    /**
     * Receives the calculated cart when the user confirms the buy.
     */
    public interface BuyListener {
        void onBuyNow(CartOrderpartsCalculations orderCalculation);
    }

    /**
     * Drops the dialog references so the guards in editPayment, editDeliveryMethod and the address
     * dialogs let dialogs open again after resume. The dialogs themselves are not dismissed here.
     */
    void onPause() {
        mDialogDelivery = null;
        mDialogShipping = null;
    }

    /**
     * Host callbacks: leaving after a cancelled login or forced dialog, restarting after
     * registration, and resetting the action bar after delivery steps.
     */
    public interface ViewExpressCheckoutListener {
        void onCancelLogin();

        void reenterExpressCheckout();
        
        void onUpdate();

        void onActionBarNeedsReset();
    }
}
