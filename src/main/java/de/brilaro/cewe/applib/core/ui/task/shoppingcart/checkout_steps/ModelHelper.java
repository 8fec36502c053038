/*
 * Prepares the shopping-cart model for the checkout steps and reacts to the server's
 * recommendations on it. createModel drops orders whose project content is gone from the workspace
 * and fills in a delivery type. It then blocks on the cart manager's futures for a CartState and,
 * when that succeeds, the order-part calculations. correctModelWithRecommendations and
 * handleCouponRecommendation read the recommendation types in that CartState, change the CWMCart
 * module's properties and report whether they acted, showing a dialog for coupon removals. The
 * removeOrder overloads change a cart's order list and commit it, and checkThread guards callers
 * that must run on the Android main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import android.os.Looper;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CouponRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelShoppingCart;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; no state is kept between calls.
 */
public class ModelHelper {
	/**
	 * Blocks the calling thread on two futures. An InterruptedException from the state future
	 * cancels that future first, while an ExecutionException from it propagates. The returned
	 * model may carry null calculations.
	 */
	public static ModelShoppingCart createModel(Cart cart, UIController uiControl, CEWECartManager cartManager, CWWorkspace workspace) throws EntityNotFoundException, ExecutionException, InterruptedException {

		CWMXTCIService xtciModule = uiControl.getCEWE().getModule(CWMXTCIService.class);

		// Drops orders whose content id the workspace no longer has, before any backend call is
		// made.
		checkDeletedProjects(cart, workspace, uiControl);

		CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());
		// Clears coupon data in the property wrapper built over the cart's properties before the
		// state is requested.
		cartProperties.setCouponData(null);

		// Fills in a delivery type only when none is set: point of sales wins over mail order,
		// else the first type the article provider offers. For example, offered [MAIL_ORDER, X]
		// gives MAIL_ORDER. An empty list makes get(0) throw.
		if(cartProperties.getDeliveryType() == null) {
			CWMResources res = uiControl.getCEWE().getModule(CWMResources.class);
			List<DeliveryType> types = res.getFactory().getArticleProvider().getDeliveryTypes();
			if(types.contains(DeliveryType.POINT_OF_SALES)) {
				cartProperties.setDeliveryType(DeliveryType.POINT_OF_SALES);
			} else if(types.contains(DeliveryType.MAIL_ORDER)) {
				cartProperties.setDeliveryType(DeliveryType.MAIL_ORDER);
			} else {
				cartProperties.setDeliveryType(types.get(0));
			}
		}

		Future<CartState> stateFuture = cartManager.createState(cart, xtciModule.getXTCI());
		CartState cartState = null;
		try {
			cartState = stateFuture.get();
		} catch(InterruptedException e) {
			// Cancels with interruption so the background state computation does not keep running
			// after this thread gives up, then rethrows.
			stateFuture.cancel(true);
			throw e;
		}

		CartOrderpartsCalculations calculations = null;

		// the user may not be logged in - causing this to fail
        try {
            Future<CartOrderpartsCalculations> calculateFuture = cartManager.calculate(cart, xtciModule.getXTCI(), false);
            calculations = calculateFuture.get();
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(ModelHelper.class).error("failed to calculate cart while not logged in - expecting a cart configuration problem.", e);
        }

        return new ModelShoppingCart(cartState, calculations);
	}

	/**
	 * Collects matches first and removes them afterwards, so the cart's order list is not changed
	 * while it is being iterated. Each removal goes through the cart held by the CWMCart module
	 * and commits it, and cw.has(...).get() blocks once per order.
	 */
	private static void checkDeletedProjects(Cart cart, CWWorkspace cw, UIController uiControl) {
		ArrayList<Order> remove = new ArrayList<>();
		for(Iterator<Order> it = cart.getOrders().iterator(); it.hasNext(); ) {
			Order order = it.next();
            if (!cw.has(order.getContentId()).get()) {
				remove.add(order);
			}
		}
		for(Order r : remove) {
			removeOrder(r, uiControl);
		}
	}

	/**
	 * Looks up the cart from the CWMCart module's cart manager and delegates to the Cart overload.
	 */
	public static Order removeOrder(Order o, UIController uiControl) {
		return removeOrder(o, uiControl.getCEWE().getModule(CWMCart.class).getCartmanager().getCart());
	}

	/**
	 * Removes the first order whose id matches o's id, commits the cart and returns the removed
	 * instance, or null when none matches. A failing commit is only logged, so the order stays
	 * removed in memory. Returning straight after the remove keeps the for-each from stepping over
	 * the changed list.
	 */
	public static Order removeOrder(Order o, Cart cart) {
		if(o == null) {
			throw new IllegalArgumentException("null order not allowed");
		}
		for(Order order : cart.getOrders()) {
			if(order.getId() == o.getId()) {
				cart.getOrders().remove(order);
				try {
					cart.commit();
				} catch(IOException e) {
					Log.d(ModelHelper.class, e.getMessage());
				}
				return order;
			}
		}
		return null;
	}


	///// Functions to correct inconsistent data and show dialogs

	public static boolean correctModelWithRecommendations(ModelShoppingCart model, final UIController uiControl) {
		if(model != null) LoggerFactory.getLogger(ModelHelper.class).debug("cartState is {}", model.getCartState());
		recommendations(model);
		if(recommends(RecommendationType.SET_DELIVERY_TO_MAIL, model)) {
			uiControl.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.MAIL_ORDER);
			return true;
		}
		if(recommends(RecommendationType.SET_DELIVERY_TO_POS, model)) {
			uiControl.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.POINT_OF_SALES);
			return true;
		}
		recommends(RecommendationType.SET_POINT_OF_SALES_LOCATION, model);
		//todo: handle more cases
		if(handleCouponRecommendation(null, model, uiControl)) {
			return true;
		}
		return false;
	}

	/**
	 * Acts only when some recommendation type name starts with REMOVE_COUPON, ignoring case. In
	 * that case it shows one message, removes the coupon, runs continueWhenValid if given and
	 * returns true; otherwise it returns false.
	 */
	public static boolean handleCouponRecommendation(final Runnable continueWhenValid, final ModelShoppingCart model, final UIController uiControl) {
		final CEWECartProperties cartProperties = uiControl.getCEWE().getModule(CWMCart.class).getProperties();
		final String couponCode;
		final Integer maxDiscountCoupons;
		String couponCodeRecommendationTemp = null;
		Integer maxDiscountCouponsTemp = null;
		// Takes the first recommendation whose type starts with REMOVE_COUPON and casts it to
		// CouponRecommendation to get the coupon code and the allowed number of discount coupons;
		// both stay null when none is found.
		for(Recommendation recommendation : model.getCartState().getRecommendations()) {
			if(recommendation.getRecommendationType().name().toLowerCase().startsWith("REMOVE_COUPON".toLowerCase())) {
				couponCodeRecommendationTemp = ((CouponRecommendation) recommendation).getCouponCode();
				maxDiscountCouponsTemp = ((CouponRecommendation) recommendation).getMaxAllowedDiscountCoupons();
				break;
			}
		}
		couponCode = couponCodeRecommendationTemp;
		maxDiscountCoupons = maxDiscountCouponsTemp;

		if(recommendsStartsWith("REMOVE_COUPON", model)) {
			TextRes message = null;
			// The first type present in this fixed order picks the message, so when several coupon
			// removals are recommended only one is shown.
			if(recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_66);
			}
			else if(recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_CLIENT, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_67);
			}
			else if(recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_70);
			}
			else if(recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_QUANTITY, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_71);
			}
			else if(recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_72);
			}
			else if(recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_VALUE, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_73);
			}
			else if(recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_ARTICLES, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_74);
			}
			else if(recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_NEW_CUSTOMERS, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_75);
			}
			else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_77);
			}
			else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_EXISTING_CUSTOMERS, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_78);
			}
			else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_CASHED, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_79);
			}
			else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_COUPONS_CANNOT_BE_COMBINED, model)) {
				// Without a server maximum the count defaults to 1. The same number selects the
				// plural form and fills its placeholder, so 2 gives the plural text formatted with
				// 2.
				int quantity = maxDiscountCoupons != null ? maxDiscountCoupons : 1;
				String string = uiControl.getResources().getQuantityString(R.plurals.libcewe_error_xtci_65, quantity, quantity);
				message = TextRes.from(string);
			}
			else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_ENTERED, model)) {
				message = TextRes.from(R.string.libcewe_error_xtci_79);
			}

			DialogBuilderFactory.showMessageDialog(uiControl.getContext(), null, message).show();
			// With a known code only the campaign whose code equals it is removed, and the loop
			// stops at the first match; without a code all coupon data is cleared.
			if(couponCode != null) {
				if(cartProperties.getCouponData() != null) {
					for(CouponData data : cartProperties.getCouponData()) {
						if(data.getCampaign().getCode().equals(couponCode)) {
							ArrayList<CouponData> newCampaigns = cartProperties.getCouponData();
							newCampaigns.remove(data);
							cartProperties.setCouponData(newCampaigns);
							break;
						}
					}
				}
			} else {
				cartProperties.setCouponData(null);
			}
			if(continueWhenValid != null) continueWhenValid.run();
			return true;
		}
		return false;
	}

	public static void checkThread() {
		// Compares against the thread of the main Looper, the thread Android draws views on.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new IllegalStateException("must get called from the ui-thread");
		}
	}

	/**
	 * Exact membership test on the state's recommendation types.
	 */
	private static boolean recommends(RecommendationType type, ModelShoppingCart model) {
		return model.getCartState().getRecommendationTypes().contains(type);
	}

	/**
	 * Prefix match on the enum constant name, ignoring case, so one call covers any type whose
	 * name begins with the given prefix.
	 */
	private static boolean recommendsStartsWith(String type, ModelShoppingCart model) {
		for(RecommendationType recommendationType : model.getCartState().getRecommendationTypes()) {
			if(recommendationType.name().toLowerCase().startsWith(type.toLowerCase())) return true;
		}
		return false;
	}

	private static int recommendations(ModelShoppingCart model) {
		return model.getCartState().getRecommendationTypes().size();
	}

}
