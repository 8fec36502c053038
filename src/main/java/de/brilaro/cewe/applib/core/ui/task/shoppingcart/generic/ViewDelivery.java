/*
 * Shows the delivery choice for the shopping cart: a vertical layout holding a
 * ViewControllerDelivery and a wait frame, filled by background work. update() builds a Cart from
 * the live cart, builds a ModelShoppingCart on the single-task executor, and then, on the default
 * handler, either runs itself again when ModelHelper.correctModelWithRecommendations returns true,
 * or passes the model to refreshDeliveryView. refreshDeliveryView submits createAllAvailableModels
 * to the same executor. That method recalculates one ModelCart online per available delivery type,
 * and the resulting map reaches the child view through updateDelivery. showWait and hideWait swap
 * the wait frame and the delivery view while work runs. Delivery changes and errors reach the
 * owner through IViewDelivery.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.DeliveryUpdatedConsumer;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.ModelHelper;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

public class ViewDelivery extends LinearLayout implements DeliveryUpdatedConsumer {

    /**
     * Supplies the context, the activity, the CEWE modules and posting to the UI thread.
     */
    private UIController mController;
    private CEWECartManager mCartManager;
    private CWWorkspace mWorkspace;
    private CWResources mResources;
    /**
     * Shared by update() and refreshDeliveryView(); each checks isShutdown() before submitting and
     * stops if it is.
     */
    private ListeningExecutorService mExecutor;
    private ServicePermissions mServicePermissions;
    /**
     * Child that shows the delivery options; its change callback is forwarded to mListener.
     */
    private ViewControllerDelivery mViewDelivery;
    protected FrameLayout mWaitStuff; // frame, ðfadeout, wartsview
    protected View mWaitFadeLayer;
    protected ViewPleaseWait mViewPleaseWait;
    /**
     * May be null; every call to it is guarded by a null check.
     */
    private ViewDelivery.IViewDelivery mListener;

    /**
     * Children are added in a fixed order: the delivery view first, then the wait frame. update()
     * runs last, so construction already shows the wait frame and starts a model load on the
     * executor.
     */
    public ViewDelivery(UIController controller, ServicePermissions<? extends AbsActivityCewe> servicePermissions) {
        super(controller.getContext());
        this.mController = controller;
        this.mServicePermissions = servicePermissions;
        setOrientation(VERTICAL);


        int padding = UIProperties.GetPadding();

        // Built from the same workspace and resource factory that the next two fields store.
        mCartManager = new CEWECartManager(controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace(), controller.getCEWE().getModule(CWMResources.class).getFactory());
        mWorkspace = controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
        mResources = controller.getCEWE().getModule(CWMResources.class).getFactory();
        mExecutor = MoreExecutors.listeningDecorator(new SingleTaskExecutor(new NamedThreadFactory(
                "shoppingCart", 5)));
        mViewDelivery = new ViewControllerDelivery(controller, mServicePermissions);
        // Delivery changes made while no listener is set are dropped.
        mViewDelivery.setListener(new ViewControllerDelivery.IViewControllerDelivery() {
            @Override
            public void onChangeDelivery(DeliveryType type, ShipmentMethod method) {
                if (mListener != null) {
                    mListener.onChangeDelivery(type, method);
                }
            }
        });
        mViewDelivery.setPadding(padding, padding, padding, padding);


        // initialise wait stuff
        mWaitStuff = new FrameLayout(getContext()) {
            // Any non-zero height spec that is not EXACTLY becomes EXACTLY with the same size, so
            // the frame fills the offered height instead of wrapping its children. A spec of 0
            // (UNSPECIFIED with size 0) is left unchanged.
            @Override
            protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
                // force an exact height
                if (heightMeasureSpec != 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                            MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }
        };
        mWaitFadeLayer = new View(getContext());
        mViewPleaseWait = new ViewPleaseWait(getContext());
        // ARGB value: black at alpha 0x66, so the content behind stays partly visible.
        mWaitFadeLayer.setBackgroundColor(0x66000000);
        // Screen width in pixels; the non-smartphone widths below are derived from it.
        Display display = mController.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;


        FrameLayout.LayoutParams lpWaitFade;
        if (UIProperties.IsScreenSmarphone()) {
            lpWaitFade = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // Width is the smaller of 80% of the screen width and 470dp. For example, a 1000px
            // screen gives 800px; if dipToPix(470) returned 940, min(800, 940) keeps 800.
            lpWaitFade = new FrameLayout.LayoutParams((int) Math.min(width / 1.25F, UIProperties.dipToPix(470)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The delivery view uses the 80%-or-470dp rule on every screen class and is centred.
        LinearLayout.LayoutParams lpDeliveryView = new LinearLayout.LayoutParams((int) Math.min
                (width / 1.25F,
                        UIProperties.dipToPix(470)), ViewGroup.LayoutParams.WRAP_CONTENT);
        lpDeliveryView.gravity = Gravity.CENTER;
        addView(mViewDelivery, lpDeliveryView);

        // The fade layer is added only on smartphones; on other screens the frame holds just the
        // please-wait view.
        if (UIProperties.IsScreenSmarphone()) {
            mWaitStuff.addView(mWaitFadeLayer, lpWaitFade);
        }

        FrameLayout.LayoutParams lpPleaseWait;
        if (UIProperties.IsScreenSmarphone()) {
            lpPleaseWait = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .MATCH_PARENT);

        } else {
            lpPleaseWait = new FrameLayout.LayoutParams((int) Math.min(width / 1.25F, UIProperties.dipToPix(470)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        mWaitStuff.addView(mViewPleaseWait, lpPleaseWait);
        android.widget.LinearLayout.LayoutParams lpWaitStuff =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // The wait frame fills the parent as the second child. showWait hides the delivery view,
        // so the frame gets the space.
        addView(mWaitStuff, lpWaitStuff);


        update();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // addView appends, so after a configuration change mViewDelivery becomes the last child,
        // after mWaitStuff, and is re-added with the recomputed width.
        removeView(mViewDelivery);

        Display display = mController.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // calculate the width from the screen width, capped at 470dp
        LayoutLinear.LayoutParams lpDeliveryView = new LayoutLinear.LayoutParams((int) Math.min
                (width / 1.25F,
                        UIProperties.dipToPix(470)), ViewGroup.LayoutParams.WRAP_CONTENT);
        lpDeliveryView.gravity = Gravity.CENTER;
        addView(mViewDelivery, lpDeliveryView);
    }


	/*
     * ***********************************************************************
	 * WAIT SHIT
	 * ***********************************************************************
	 */

    public void showWait() {
        // bringToFront moves the frame to the end of the child list, so it is laid out and drawn
        // after any other child.
        mWaitStuff.bringToFront();
        mWaitStuff.setVisibility(View.VISIBLE);
        mViewDelivery.setVisibility(View.GONE);
    }

    /**
     * Reverses the visibilities set by showWait; the child order changed by bringToFront is not
     * restored.
     */
    public void hideWait() {
        mWaitStuff.setVisibility(View.GONE);
        mViewDelivery.setVisibility(View.VISIBLE);
    }

	/*
     * ***********************************************************************
	 * MAIN
	 * ***********************************************************************
	 */

    public void update() {
        // ModelHelper's thread guard runs before the cart module is read.
        ModelHelper.checkThread();

        // The Cart is built on the calling thread before submission; the task uses only this
        // instance.
        final Cart copy = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart());

        // When the executor is shut down, nothing is shown or submitted; the view keeps its
        // current state.
        if (mExecutor.isShutdown()) {
            LoggerFactory.getLogger(this.getClass()).warn("cannot update, already shutdown");
            return;
        }

        // The wait frame is hidden only in refreshDeliveryView's onFinished; on the failure path
        // here it stays visible while the error dialog is shown.
        showWait();

        mExecutor.submit(new Callable<ModelShoppingCart>() {
            public ModelShoppingCart call() throws Exception {
                return ModelHelper.createModel(copy, mController, mCartManager, mWorkspace);
            }
        }).addCallback(new PostFutureCallback<ModelShoppingCart>() {
            @Override
            protected void onCancelled(ModelShoppingCart shoppingCart) {
                super.onCancelled(shoppingCart);
            }

            @Override
            protected void onCompleted(final ModelShoppingCart result) {
                // Results are posted to the default handler, so model correction and view changes
                // run on that handler's thread rather than the executor thread.
                HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        // A true result starts a new update() from the live cart; this repeats for
                        // as long as the correction keeps returning true.
                        if (ModelHelper.correctModelWithRecommendations(result, mController)) {
                            update();
                        } else {
                            refreshDeliveryView(result);
                        }
                    }
                });
            }

            @Override
            protected void onFailed(final Throwable t) {
                HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LoggerFactory.getLogger(this.getClass()).error("failed in uis_chooseDelivery", t);
                        // Try-again runs update() again; cancel reports onError to the listener if
                        // one is set.
                        DefaultFutureManager.showExceptionDialog(getContext(),
                                t,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        update();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onError();
                                        }
                                    }
                                },
                                null);
                    }
                });
            }
        });
    }

    /**
     * Runs on the executor thread and blocks on each calculation. The TreeMap keeps delivery types
     * in their natural ordering. Types that the backend rejects are left out, so the map can be
     * smaller than the set of available types.
     */
    public Map<DeliveryType, ModelCart> createAllAvailableModels(ModelShoppingCart modelShoppingCart) throws Exception {
        Map<DeliveryType, ModelCart> map = new TreeMap<DeliveryType, ModelCart>();


        CWMXTCIService xtciService = mController.getCEWE().getModule(CWMXTCIService.class);
        Set<DeliveryType> availableDeliveryTypes = modelShoppingCart.getCartState().getAvailableDeliveryTypes();

        // One Cart instance is built here and reused for every delivery type in the loop.
        Cart calcCartSave = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart());
        CEWECartProperties cartPropertiesSafe = new CEWECartProperties(calcCartSave.getProperties());

        for (DeliveryType deliveryType : availableDeliveryTypes) {

            try {
                // The type is set and the pickup point, shipment method, mobile phone and user id
                // are cleared before each calculation.
                cartPropertiesSafe.setDeliveryType(deliveryType);

                cartPropertiesSafe.setShipmentMethodPickupPointId(null);
                cartPropertiesSafe.setShipmentMethod(null);
                cartPropertiesSafe.setShipmentMethodMobilePhone(null);
                cartPropertiesSafe.setShipmentMethodUserId(null);

                ModelCart modelCart;

                // createModelOnline and createState both wait on their futures with get().
                modelCart = createModelOnline(deliveryType, calcCartSave);

                // restrict the allowed shipment methods by the cart state from the calculation
                CartState cartState = mCartManager.createState(calcCartSave, xtciService.getXTCI()).get();
                // The shipment methods allowed in the model come from the state computed for this
                // delivery type.
                modelCart.setAllowedShippingMethods(cartState.getAvailableShipmentMethods());
                map.put(deliveryType, modelCart);

            } catch (Exception e) {
                // Only these two conditions, the message text in the trace or the XTCIException
                // check with 96, skip the type with a warning. Any other exception ends the whole
                // method and fails the future.
                if (Objects.traceContainsMessage(e, "does not exist for online partner") || XTCIException.isException(e, 96)) {
                    Log.w(getClass(), "Delivery type: " + deliveryType + " not supported by article", e);
                } else {
                    throw e;
                }
            }
        }

        CEWECartProperties cartProperties = new CEWECartProperties(modelShoppingCart.getCalcCart().getProperties());


        // An empty set makes the loop do nothing. A non-cancelable dialog whose OK does nothing is
        // posted, and the empty map is returned.
        if (availableDeliveryTypes.size() == 0) {
            mController.post(new Runnable() {
                @Override
                public void run() {
                    Dlg.buildMessage(mController.getContext())
                            .setMessage(TextRes.from(R.string.dlg_no_delivery_types))
                            .addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
            return map;
        }

        // If the calc cart's delivery type is not available, the first type in the set's iteration
        // order is set on it; the returned map does not depend on this.
        if (!availableDeliveryTypes.contains(cartProperties.getDeliveryType()) && availableDeliveryTypes.iterator()
                .hasNext()) {
            cartProperties.setDeliveryType(availableDeliveryTypes.iterator().next());
        }

        return map;
    }

    private ModelCart createModelOnline(DeliveryType deliveryType, Cart cart) throws Exception {
        CWMXTCIService xtciService = mController.getCEWE().getModule(CWMXTCIService.class);
        XTCIService xtci = xtciService.getXTCI();
        // clone refers to the same Cart that was passed in; no new Cart is made here.
        Cart clone = cart;
        CEWECartProperties cartProperties = new CEWECartProperties(clone.getProperties());
        cartProperties.setDeliveryType(deliveryType);

        // Blocks until the cart manager's calculation completes.
        CartOrderpartsCalculations calc = mCartManager.calculate(clone, xtci).get();

        UserResponse userResponse = null;
        // If either XTCI exception type is thrown, it is logged and userResponse stays null; the
        // model is still built. Other exceptions propagate.
        try {
            userResponse = xtci.getUser();
        } catch (XTCIException e) {
            LoggerFactory.getLogger(getClass()).error("Could not get user for photopacks");
        } catch (XTCIServiceException e) {
            LoggerFactory.getLogger(getClass()).error("Could not get user for photopacks");
        }
        return UtilCartModel.createModel(getContext(), mResources, mWorkspace, calc, userResponse, false);
    }

    private void refreshDeliveryView(final ModelShoppingCart modelShoppingCart) {

        // With no orders, onError is reported, but the method goes on and still computes the
        // delivery models.
        if (modelShoppingCart.getCartState().getOrders().size() == 0) {
            // nix zu Kaufen
            if (mListener != null) {
                mListener.onError();
            }
        }


        // Returns without hiding the wait frame that update() showed.
        if (mExecutor.isShutdown()) {
            return;
        }

        showWait();


        new SilentFutureManager()
                .prepare(mExecutor.submit(new Callable<Map<DeliveryType, ModelCart>>() {
                    public Map<DeliveryType, ModelCart> call() throws Exception {
                        return createAllAvailableModels(modelShoppingCart);
                    }
                }))
                .setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
                    @Override
                    public boolean intercept(ListenableFuture<?> lf, Throwable throwable) {
                        if (Objects.traceContains(throwable, UnknownHostException.class)) {
                            // ignore. no network. no problem.
                        } else if (ViewDelivery.this.mListener != null) {
                            ViewDelivery.this.mListener.onError();
                        }
                        return false;
                    }
                })
                .setFutureFailedCancelTask(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onError();
                        }
                    }
                })
                .setFutureFailedTryAgainTask(new Runnable() {
                    @Override
                    public void run() {
                        mController.post(new Runnable() {
                            @Override
                            public void run() {
                                update();
                            }
                        });
                    }
                })
                .attach()
                .addCallback(new PostFutureCallback<Map<DeliveryType, ModelCart>>() {
                    @Override
                    public void onFinished() {
                        // Hides the wait frame that showWait displayed.
                        hideWait();
                    }

                    @Override
                    protected void onCompleted(final Map<DeliveryType, ModelCart> availableModels) {
                        // Hands the map of delivery models to the child view through
                        // updateDelivery.
                        updateDelivery(availableModels);
                    }

                    @Override
                    protected void onFailed(final Throwable t) {
                        Log.w(getClass(), "failed to display shoppingcart", t);
                    }
                });
    }

    /**
     * Passes the map straight to the child view; this class calls it from refreshDeliveryView's
     * completion callback.
     */
    @Override
    public void updateDelivery(final Map<DeliveryType, ModelCart> availableModels) {
        mViewDelivery.update(availableModels);
    }

    public void setListener(IViewDelivery listener) {
        mListener = listener;
    }

    /**
     * onChangeDelivery is forwarded from the child view. onError is called when there are no
     * orders, when an error dialog is cancelled, or when a non-network failure is intercepted.
     */
    public interface IViewDelivery {
        void onChangeDelivery(DeliveryType type, ShipmentMethod shippingType);

        void onError();
    }

    /**
     * Only delegates to LinearLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
