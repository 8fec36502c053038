/*
 * Builds the express-checkout view of the current cart in the background and hands it to an
 * ExpressCheckoutListener. update runs on the main thread. It either asks the listener for a
 * login, or passes a copy of the cart to createModel on a dedicated executor. The future's
 * callbacks post the finished ModelExpressCheckout or the failure through the default handler.
 * createModel derives a CartState, calculates the cart and builds models for login, payment,
 * addresses, store, pickup point, last-used values and loyalty program. mBackgroundTaskRunning
 * pairs the listener's start and stop notices, and destroy shuts the executor down before
 * releasing the registered futures.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address.DialogAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartIndicator;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.UtilUpload;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLastUsed;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLogin;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelPayment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelPickupPoint;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelStore;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic.UtilCartModel;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CreditCard;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.lang.Objects;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.concurrent.Task;

/**
 * Encapsulates the logic behind express checkout. Finds eligible fields for express checkout, or returns states
 * 'logon necessary' and forwards changes to the UI-Thread via a listener interface.
 */
public class ExpressCheckout implements Destroyable {

    /**
     * Set true to perform the calculations request with full check.
     */
    public static final boolean XTCI_CALC_REQ_FULLCHECK = false;

    private Context mContext;
    private CWModuleManager mCewe;
    private ExpressCheckoutListener mListener;
    /**
     * Runs the model builds submitted by update on threads named "expressCheckout"; once destroy
     * has shut it down, update logs a warning and returns without submitting.
     */
    private ListeningExecutorService mExecutor;
    /**
     * Collects every future submitted by update so that destroy can release them together.
     */
    private Destroyables mDestroyables = new Destroyables();

    /**
     * Advanced only by setXY on the main thread.
     */
    private int mGeneration;
    /**
     * Derives the CartState and the cart calculations used by createModel; built once in the
     * constructor from the workspace and the resource factory.
     */
    private CEWECartManager mCartManager;
    /**
     * True while a login prompt or a model build is pending. update reads it so that
     * onStartBackgroundTask is raised only when moving from idle to busy. The login Runnable or
     * the build callbacks set it back to false.
     */
    private boolean mBackgroundTaskRunning;
    private UIController mController;


    public ExpressCheckout(UIController ctrl, CWModuleManager cewe) {

        mCewe = cewe;
        mContext = ctrl.getContext();
        mController = ctrl;
        // Executor and cart manager are created here because update relies on both from its first
        // call on.
        NamedThreadFactory factory = new NamedThreadFactory("expressCheckout", Thread.NORM_PRIORITY);
        mExecutor = MoreExecutors.listeningDecorator(new SingleTaskExecutor(factory));
        mCartManager = new CEWECartManager(cewe.getModule(AbsCWMWorkspace.class).getWorkspace(), cewe.getModule(CWMResources.class).getFactory());

    }

    /**
     * Computes the upload size of the given cart on GCD instead of the caller's thread; any
     * Exception is logged at info level and replaced by an empty FileSizeUploadInfo, so the future
     * completes with a value rather than failing for it.
     */
    public Future getMegaBytesToUpload(final Cart cart) {
        return GCD.submit("get Bytes to Upload", new Callable<UtilUpload.FileSizeUploadInfo>() {

            @Override
            public UtilUpload.FileSizeUploadInfo call() throws Exception {
                try {
                    return UtilUpload.getMegaBytesToUpload(mCewe.getModule(CWMWorkspace.class).getWorkspace(), cart);
                } catch (Exception e) {
                    Log.i(getClass().getSimpleName(), String.valueOf(e.getMessage()));
                    return new UtilUpload.FileSizeUploadInfo();
                }
            }

        });
    }

    /**
     * The listener will get call with generated models
     *
     * @param expressCheckoutListener
     */
    public void setExpressCheckoutListener(ExpressCheckoutListener expressCheckoutListener) {
        // The listener may be replaced only on the main thread, the thread from which update reads
        // it.
        checkThread();
        mListener = expressCheckoutListener;
    }

    /**
     * Increments the generation counter. Must be called from the ui-thread.
     */
    public void setXY() {
        checkThread();

        mGeneration++;
    }

    /**
     * Throws IllegalStateException unless the caller runs on the main Looper's thread; guards the
     * listener, the generation counter and the start of update.
     */
    private void checkThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("must get called from the ui-thread");
        }
    }

    /**
     * Triggers the processing of the current cart. MUST! be called from main thread
     */
    public void update() {
        checkThread();
        // Not logged in: no build is started. The flag stays true until the listener runs the
        // Runnable it was given, so any update before that skips onStartBackgroundTask.
        if (!isLoggedIn()) {
            mBackgroundTaskRunning = true;
            if (mListener != null) {
                mListener.onNeedLogin(new Runnable() {
                    @Override
                    public void run() {
                        mBackgroundTaskRunning = false;
                    }
                });
            }
        } else {
            // Start is announced only when no task was pending, so overlapping updates share one
            // start notice, while each finished build posts its own onStopBackgroundTask.
            if (!mBackgroundTaskRunning) {
                main.run(mListener::onStartBackgroundTask);
            }
            mBackgroundTaskRunning = true;

            // The cart is passed through the Cart constructor here on the main thread, and that
            // instance, not the cart manager's live cart, goes to createModel.
            final Cart copy = new Cart(mCewe.getModule(CWMCart.class).getCartmanager().getCart());
            if (mExecutor.isShutdown()) {
                LoggerFactory.getLogger(getClass()).warn("cannot update, already shutdown");
                return;
            }
            // The future is registered with mDestroyables before callbacks are attached, so
            // destroy reaches builds still in flight.
            mDestroyables.addFuture(mExecutor.submit(new Callable<ModelExpressCheckout>() {
                @Override
                public ModelExpressCheckout call() throws Exception {
                    return createModel(copy);
                }
            })).addCallback(new PostFutureCallback<ModelExpressCheckout>() {
                @Override
                protected void onCancelled(ModelExpressCheckout result) {
                    onCompleted(result);
                }

                @Override
                protected void onCompleted(final ModelExpressCheckout result) {
                    // Listener calls go through a post to the default handler. A null result posts
                    // nothing, so neither onCheckoutChanged nor onStopBackgroundTask fires for it.
                    if (mListener != null) {

                        if (result != null) {
                            HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onCheckoutChanged(result);
                                    mListener.onStopBackgroundTask();
                                }
                            });
                        }
                    }
                    // Cleared in the callback itself, before the posted Runnable runs.
                    mBackgroundTaskRunning = false;
                }

                @Override
                protected void onFailed(final Throwable t) {
                    // Reached for anything createModel throws, including a ConnectException
                    // rethrown from the calculation step.
                    if (mListener != null) {

                        HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFailed(t);
                                mListener.onStopBackgroundTask();
                            }
                        });
                    }
                    mBackgroundTaskRunning = false;
                }
            });
        }
    }

    /**
     * Forwards straight to the listener, with neither a thread check nor a post to a handler.
     */
    public void onCritFail(Throwable e) {
        mListener.onCriticalFail(e);
    }

    /**
     * Read from the XTCI service at call time, so each update sees the current login state.
     */
    boolean isLoggedIn() {
        return mCewe.getModule(CWMXTCIService.class).getXTCI().isLoggedIn();
    }

    /**
     * Runs on the background executor and builds the checkout model for the given cart.
     */
    private ModelExpressCheckout createModel(Cart cart) throws Exception {

        CWMXTCIService cxsrv = mCewe.getModule(CWMXTCIService.class);
        CWMResources res = mCewe.getModule(CWMResources.class);
        AbsCWMWorkspace cwmws = mCewe.getModule(AbsCWMWorkspace.class);


        CEWECartProperties cartProps = new CEWECartProperties(cart.getProperties());


        // Blocks this background thread on the state future; a failure here leaves createModel and
        // ends in onFailed.
        final CartState cartState = mCartManager.createState(cart, cxsrv.getXTCI()).get();
        // the calculation (and the order made from it) takes the state's settings: input source,
        // currency and defaults
        mCartManager.updateCart(cartState, cart);

        UserResponse userResp = null;
        ModelCart modelCart = null;

        // When LOGIN_USER is recommended, the result carries only the state and, if the
        // calculation succeeds, the cart model; every other section is null.
        if (cartState.getRecommendationTypes().contains(RecommendationType.LOGIN_USER)) {
            // Not logged in: only the calculated cart is provided, or just the state if the cart cannot be calculated
            try {
                CartOrderpartsCalculations calculations = mCartManager.calculate(cart, cxsrv.getXTCI(), XTCI_CALC_REQ_FULLCHECK).get();
                modelCart = UtilCartModel.createModel(mContext, res.getFactory(), cwmws.getWorkspace(), calculations, null, false);

                return new ModelExpressCheckout(cartState, modelCart, null, null, null, null, null, null, null, null);

            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).error("failed to calculate cart while not logged in - expecting a cart configuration problem.", e);
                return new ModelExpressCheckout(cartState, null, null, null, null, null, null, null, null, null);
            }
        }


        try {

            // Logged-in path. A calculation or model failure is logged and leaves modelCart null
            // so the remaining sections are still built, unless a ConnectException is in the cause
            // chain, which is rethrown to reach onFailed.
            CartOrderpartsCalculations calculations = mCartManager.calculate(cart, cxsrv
                    .getXTCI(), XTCI_CALC_REQ_FULLCHECK).get();
            try {
                // A failed user fetch only leaves userResp null, and the cart model is built
                // without it.
                userResp = cxsrv.getXTCI().getUser();
            } catch (XTCIException | XTCIServiceException e) {
                LoggerFactory.getLogger(getClass()).error("Could not get user for photopacks");
            }

            modelCart = UtilCartModel.createModel(mContext, res.getFactory(), cwmws.getWorkspace(), calculations,
                    userResp, false);
        } catch (Exception e) {
            if (Objects.traceContains(e, ConnectException.class)) {
                throw e;
            }
            LoggerFactory.getLogger(getClass()).error("failed to build cart-calculation or its model with full check", e);
        }


        // Stays empty when the key account entity cannot be found.
        String accountName = "";
        try {
            accountName = res.getFactory().getServiceProvider().getKeyaccountName();

        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(getClass()).warn("not able to get name", e);

        }
        final ModelLogin login = new ModelLogin(cxsrv.getXTCI().getLoginName(), accountName);

        // Example: available payments {PAYMENT_AT_STORE} give true; {PAYMENT_AT_STORE,
        // CREDIT_CARD} or an empty set give false.
        boolean isOnlyPaymentAtStore = false;
        if (cartState.getAvailablePayments().size() == 1) {
            if (cartState.getAvailablePayments().iterator().next().getMethod() == PaymentMethod.PAYMENT_AT_STORE) {
                isOnlyPaymentAtStore = true;
            }
        }


        final Payment selectedPayment = new Payment(cartProps.getPaymentMethod(), cartProps.getCreditCardType(),
                cartProps.getOnlineTransferMethod());

        final ModelPayment modelPayment;

        // Called before the null check; a missing method yields "no payment", while ordering
        // details without pay methods throw and fail the whole build.
        String xtciName = getXTCIPaymentTranslation(cxsrv.getXTCI(), selectedPayment);
        if (selectedPayment.getMethod() == null) {
            modelPayment = null;
        } else {


            // A credit card payment with a chosen card passes true as the third argument; every
            // other method passes isOnlyPaymentAtStore.
            if (selectedPayment.getMethod() == PaymentMethod.CREDIT_CARD && selectedPayment
                    .getCreditCard() != null) {
                modelPayment = new ModelPayment(selectedPayment, res.getFactory()
                        .getArticleProvider()
                        .getPaymentPrice(cartProps.getPaymentMethod()), true,
                        xtciName);
            } else {
                modelPayment = new ModelPayment(selectedPayment, res.getFactory()
                        .getArticleProvider()
                        .getPaymentPrice(cartProps.getPaymentMethod()), isOnlyPaymentAtStore,
                        xtciName);
            }
        }


        // Second getUser call; unlike the one above it is not caught, so a failure here fails the
        // build.
        UserResponseContent uapiUserInfo = cxsrv.getXTCI().getUser().getContent();

        Address beAddressBilling = null;
        // Address ids from the cart properties are resolved against the user's stored addresses; a
        // null id leaves the address null.
        if (cartProps.getBillingAddress() != null) {

            beAddressBilling = uapiUserInfo.getAddresses().getById(cartProps.getBillingAddress());

        }

        Address beAddressShipping = null;
        if (cartProps.getShippingAddress() != null) {

            beAddressShipping = uapiUserInfo.getAddresses().getById(cartProps.getShippingAddress());

        }

        // The last argument is true only when the billing id resolved to an address.
        final ModelAddress modelAddressBilling = new ModelAddress(beAddressBilling, flattenAddress(beAddressBilling,
                AddressType.BILLING_PRIVATE_MAIL), true, beAddressBilling != null);
        final ModelAddress modelAddressShipping = getShippingAddress(cartState, beAddressShipping);
        final ModelStore ModelStore = getStore(cartState, cxsrv.getXTCI());
        final ModelPickupPoint ModelPickup = getPickupPoint(cartState, cxsrv.getXTCI());

        // Example: a last location value "42" becomes 42L; a null wrapper, null value or ""
        // becomes null.
        final ModelLastUsed lastUsed = new ModelLastUsed(uapiUserInfo.getLastCreditCard(), (uapiUserInfo
                .getLastLocationId() != null
                && uapiUserInfo.getLastLocationId().getValue() != null
                && !uapiUserInfo.getLastLocationId().getValue().isEmpty())
                ? Long.valueOf
                (uapiUserInfo
                        .getLastLocationId().getValue())
                : null, uapiUserInfo.getLastPaymentMethod(), uapiUserInfo.getLastShippingAddressId(), uapiUserInfo
                .getLastOnlineTransferMethod());

        // Missing loyalty partners in the ordering details become an empty list.
        final ModelLoyaltyProgram ModelLoyaltyProgram = new ModelLoyaltyProgram(cxsrv.getXTCI().getOrderingDetails()
                .getContent().getLoyaltyPartners() != null ? cxsrv.getXTCI()
                .getOrderingDetails().getContent().getLoyaltyPartners()
                .getLoyaltyPartners() : new ArrayList<>(), uapiUserInfo.getLoyaltyPartnerData());

        return new ModelExpressCheckout(cartState, modelCart, login, modelAddressBilling, modelPayment,
                modelAddressShipping, ModelStore, ModelPickup, lastUsed, ModelLoyaltyProgram);

    }

    /**
     * Three cases: no shipment method or standard delivery gives empty text with flags false,
     * true. A non-standard method without a pickup id gives empty text with flags true, false.
     * Otherwise the pickup point is looked up, and the last flag tells whether that lookup
     * returned a location.
     */
    private ModelPickupPoint getPickupPoint(CartState states, XTCIService xtciService) {


        if (states.getSettings().getShipmentMethod() != null && states.getSettings().getShipmentMethod() != ShipmentMethod.STANDARD_DELIVERY) {


            final String pickupId = states.getSettings().getShipmentMethodPickupPointId();
            if (pickupId == null) {

                return new ModelPickupPoint(null, "", states.getSettings().getShipmentMethod() != ShipmentMethod
                        .STANDARD_DELIVERY, false);

            }


            StoreLocation location = null;




            if (pickupId != null) {

                try {

                    // Looked up by pickup id and the shipment method's id; any failure is logged
                    // and leaves location null.
                    location = xtciService.getPickupPoint(pickupId, states.getSettings().getShipmentMethod().getId());
                } catch (Exception ex) {
                    LoggerFactory.getLogger(getClass()).error("failed to get storelocation " + pickupId, ex);
                }

            }

            return new ModelPickupPoint(null, flattenStore(location), true,
                    location != null);

        } else {

            return new ModelPickupPoint(null, "", false, true);
        }


    }

    /**
     * Resolves a display name for the selected payment from the ordering details: "no payment"
     * when no method is set, the matching credit card's name when a card is selected, the pay
     * method's name otherwise. A selected card whose id matches no listed card falls through to
     * later pay methods and finally to the enum constant name.
     */
    private String getXTCIPaymentTranslation(XTCIService xtciService, Payment selectedPayment) throws XTCIException,
            XTCIServiceException {

        if (selectedPayment == null || selectedPayment.getMethod() == null) {

            return "no payment";
        } else {

            if (xtciService.getOrderingDetails().getContent().getPayMethods() == null || xtciService.getOrderingDetails()
                    .getContent().getPayMethods().getPaymethods() == null)
                throw new RuntimeException("no paymethods in orderingdetails");

            for (PayMethod m : xtciService.getOrderingDetails().getContent().getPayMethods().getPaymethods()) {


                if (m.getId() == selectedPayment.getMethod().getId()) {
                    if (selectedPayment.getCreditCard() != null) {

                        for (CreditCard cc : xtciService.getOrderingDetails().getContent().getCreditCards()
                                .getCreditCards()) {
                            if (selectedPayment.getCreditCard().getId() == cc.getId()) {
                                return cc.getName();
                            }

                        }

                    } else {
                        return m.getName();
                    }

                }
            }

            // Fallback when no ordering-details entry matched, for example
            // PaymentMethod.CREDIT_CARD gives "CREDIT_CARD".
            return selectedPayment.getMethod().name();

        }


    }


    @Override
    public void destroy() {
        // Shutdown comes first so update's isShutdown check stops new submissions before the
        // registered futures are destroyed.
        mExecutor.shutdown();
        mDestroyables.destroy();
    }

    /**
     * Returns null when the cart module's own properties, not the snapshot passed to createModel,
     * hold no payment method. The first indicator that names a shipping restriction decides the
     * result. Otherwise the flattened address is returned with both flags true.
     */
    private ModelAddress getShippingAddress(CartState states, Address xtciShippingAddress) {

        if (mCewe.getModule(CWMCart.class).getProperties().getPaymentMethod() == null) {
            return null;
        }

        for (CartIndicator i : states.getCartIndicators()) {
            final String errorMsg;
            switch (i) {
                case SHPADR_NA_DUE_TO_DIRECTARTICLE:
                    // Direct articles get an explanatory message, with the third argument false.
                    errorMsg = mContext.getString(R.string.sc_constraint_postcard_cannot_have_shipp);
                    return new ModelAddress(xtciShippingAddress, errorMsg, false, true);

                case SHPADR_NA_DUE_TO_DELIVERYPOS:
                    return new ModelAddress(xtciShippingAddress, "", false, true);
                default:

            }

        }

        return new ModelAddress(xtciShippingAddress, flattenAddress(xtciShippingAddress, AddressType
                .SHIPPING_PRIVATE_MAIL), true, true);

    }

    /**
     * Point of sale delivery without a location id gives empty text with flags true, false. With
     * an id the store is looked up, and the last flag tells whether a location was found. Any
     * other delivery type gives empty text with flags false, true.
     */
    private ModelStore getStore(CartState states, XTCIService xtciService) {

        if (states.getSettings().getDeliveryType() == DeliveryType.POINT_OF_SALES) {


            final Long locationID = states.getSettings().getPointOfSalesLocationId();
            if (locationID == null) {

                return new ModelStore(null, "", states.getSettings().getDeliveryType() == DeliveryType.POINT_OF_SALES,
                        false);

            }

            StoreLocation location = null;
            try {
                // An id of 0 is treated like an unknown store: no lookup, so the last flag ends up
                // false.
                if (locationID != null && locationID != 0) {

                    location = xtciService.getStore(locationID);
                }
            } catch (Exception ex) {
                LoggerFactory.getLogger(getClass()).error("failed to get storelocation " + locationID, ex);
            }


            return new ModelStore(null, flattenStore(location), true,
                    location != null);

        } else {

            return new ModelStore(null, "", false, true);
        }

    }

    /**
     * Delegates to DialogAddress; the text comes from the returned Task, and a null address is
     * passed on as is.
     */
    private Task<String> flattenAddress(Address xtciAddress, AddressType type) {
        return DialogAddress.getFlatAddress(mController, xtciAddress, type);

    }

    /**
     * Builds three lines, name, street, then zip and city separated by a space, for example
     * "Name\nStreet\nZip City"; a null location gives "".
     */
    private String flattenStore(StoreLocation location) {

        if (location == null) {
            return "";
        }
        return location.getName().getValue() + "\n" + location.getStreet() + "\n" + location.getZip() + " " + location
                .getCity();

    }
}
