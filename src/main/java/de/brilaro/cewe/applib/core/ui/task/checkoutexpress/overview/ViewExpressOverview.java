/*
 * Builds a vertical list of checkout summary rows from a ModelExpressCheckout: the signed-in
 * account, billing address, shipping or pickup details, payment method and, when offered, a
 * loyalty program. setModel clears the layout and then appends the rows in that fixed order. The
 * address rows are added at once with an empty value and filled in later, when their address tasks
 * finish. Each row's click is passed to the shared OverviewListener, if one is set, and the
 * listener is cleared when the view leaves the window.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ModelExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderPart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty.LoyaltyProgram;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty.ViewLoyalty;
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewMyAccountChangeBilling;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.core.text.UtilText;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewExpressOverview extends LinearLayout {

	/**
	 * Receives the row clicks; every click handler in this class checks for a null listener before
	 * calling it.
	 */
	public interface OverviewListener {
		void onClickAddressBilling();

		void onClickAddressShipping();

		void onClickPayback();

		void onClickPayment();

		void onClickPerson();

		void onInvalidPickupLocation();
	}

	/**
	 * Passed on to the tracking of the billing address's user properties.
	 */
	private UIController	   mController;
	/**
	 * Null until setListener is called, and set back to null on detach, so clicks and late address
	 * callbacks then do nothing.
	 */
	private OverviewListener mListener;

	public ViewExpressOverview(UIController controller) {
		super(controller.getContext());
		mController = controller;
	}

	/**
	 * Safe to call again: removeAllViews drops the old rows first. If the cart or the login is
	 * missing, a warning is logged and the view is left empty.
	 */
	public void setModel(ModelExpressCheckout modelExpressCheck, CWResources resources, boolean partnerNameHidden) {
		setOrientation(LinearLayout.VERTICAL);
		removeAllViews();

		if ((modelExpressCheck.getModelCart() == null)) {
			LoggerFactory.getLogger(getClass()).warn("no modelCart");
			return;
		}
		if (modelExpressCheck.getLogin() == null) {
			LoggerFactory.getLogger(getClass()).warn("no loginData");
			return;
		}
		// A null partner name is passed as the row's sub text.
		String partnerName = partnerNameHidden ? null : modelExpressCheck.getLogin().getPartnerName();

		addEntry(true, true, R.drawable.global_ic_action_person, getContext().getString(R.string.sc_title_item_signed_as),
				 modelExpressCheck.getLogin().getLoginName(), partnerName, true, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onClickPerson();
						}
					}
				});

		setupBillingAddressEntry(modelExpressCheck);

		setupShippingAddressEntry(modelExpressCheck, resources);

		setupPaymentEntry(modelExpressCheck);

		setupLoyaltyProgramEntry(modelExpressCheck);
	}

	protected void setupPaymentEntry(ModelExpressCheckout modelExpressCheck) {
		// With no payment or no method chosen, the row shows an empty value, uses the short
		// addEntry overload (no arrow, no sub text) and is marked as not having its mandatory
		// values.
		if (modelExpressCheck.getPayment() == null || modelExpressCheck.getPayment().getPayment().getMethod() == null) {
			// Zahlungsmethode immer sichtbar
			addEntry(false, true, R.drawable.uis_checkout_icon_money,
										 getContext().getString(R.string.payment), "", new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (mListener != null) {
												mListener.onClickPayment();
											}
										}
									});
		} else {
			String entryValue = modelExpressCheck.getPayment().getName();
			String subEntryValue = null;

			boolean enabled = true;

			//There is no payment selectable when coupons fully cover all costs
			if (modelExpressCheck.getModelCart().getTotal().getValue() == 0) {
				int paymentMethodId = modelExpressCheck.getPayment().getPayment().getMethod().getId();
				entryValue = paymentMethodId == 0 ? entryValue :
						getResources().getString(R.string.cart_compact_coupon);
				enabled = false;
			}
			else{
				// A form-based method with more than one shipping group gets a sub text line about
				// split group payment.
				if(modelExpressCheck.getModelCart().getNumberOfShippingGroups() > 1 && modelExpressCheck.getPayment().getPayment().getMethod().isFormbased()){
					subEntryValue = getContext().getResources().getString(R.string.ec_summary_paymethod_splitted_product_group_pay);
				}
			}

			ViewEntry payment = addEntry(true, enabled, R.drawable.uis_checkout_icon_money,
										 getContext().getString(R.string.payment), entryValue, subEntryValue, true, new OnClickListener() {
												@Override
												public void onClick(View v) {
													if (mListener != null) {
														mListener.onClickPayment();
													}
												}
											});

			// The long addEntry overload does not disable the view, so the click is blocked here
			// when the total is zero.
			payment.setClickable(enabled);
		}
	}


	protected void setupLoyaltyProgramEntry(ModelExpressCheckout modelExpressCheck) {
		ModelLoyaltyProgram modelLoyaltyProgram = modelExpressCheck.getModelLoyaltyProgram();
		// Only the first supported partner's program is shown. The row counts as having its
		// mandatory values only once partner data is present.
		if (modelLoyaltyProgram != null && modelLoyaltyProgram.getSupportedLoyaltyPartners().size() > 0) {
			LoyaltyProgram loyaltyProgram = LoyaltyProgram
					.findProgram(modelLoyaltyProgram.getSupportedLoyaltyPartners().get(0).getId(), null);

			addEntry(modelLoyaltyProgram.getLoyaltyPartnerData() != null, true, R.drawable.uis_checkout_icon_van,
					 getContext().getResources().getString(loyaltyProgram.getNameRes()),
					 ViewLoyalty.getProgramOptionString(getContext(), modelLoyaltyProgram), new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onClickPayback();
							}
						}
					});
		}
	}

	/**
	 * Reads the backend order parts, not the cart projects. It returns false at the first part
	 * that is not a postcard, and true when there are no orders at all.
	 */
	public static boolean onlyPostcards(ModelExpressCheckout modelExpressCheck) {
		for (List<OrderPart> subs : modelExpressCheck.getCartState().getOrders().values()) {
			for (OrderPart sub : subs) {
				if (sub.getProjectType() != ProjectType.POSTCARD) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks the cart's projects, unlike onlyPostcards, so both can be true: for example, a cart
	 * holding only postcards.
	 */
	private boolean containsPostcards(ModelExpressCheckout modelExpressCheck) {

		for (ModelProject project : modelExpressCheck.getModelCart().getProjects()) {
			if (project.getType() == PhotoworldProjectType.POSTCARD) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Short form with no sub text and no arrow. It also sets enabled, so a row that cannot be
	 * clicked is drawn disabled as well.
	 */
	private ViewEntry addEntry(boolean mandatoryValues, boolean clickable, int iconResource, String title, String value,
	                           OnClickListener listener) {
		ViewEntry entry = addEntry(mandatoryValues, clickable, iconResource, title, value, null, false, listener);
		entry.setEnabled(clickable);
		return entry;
	}

	private ViewEntry addEntry(boolean mandatoryValues, boolean clickable, int iconResource, String title, String value,
	                           String subText, boolean showArrow, OnClickListener listener) {
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The 1dp bottom margin leaves a thin gap between the stacked rows.
		layoutParams.bottomMargin = UIProperties.dipToPix(1);

		ViewEntry entry = new ViewEntry(getContext(), mandatoryValues, iconResource, title, value, subText, showArrow,
										clickable);
		entry.setOnClickListener(listener);
		// Appended at the end, so rows appear in the order the setup methods run.
		addView(entry, layoutParams);
		return entry;
	}

	public void setListener(OverviewListener listener) {
		this.mListener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the listener so address tasks that finish after detaching cannot call it.
		setListener(null);
	}

	void setupShippingAddressEntry(ModelExpressCheckout result, CWResources resources) {
		// Only mail order and point of sales get a shipping row; any other delivery type adds
		// none.
		if (result.getCartState().getSettings().getDeliveryType() == DeliveryType.MAIL_ORDER) {

			boolean hasOnlyPostcards = onlyPostcards(result);
			final ViewEntry shipping = addEntry(true, !hasOnlyPostcards, R.drawable.uis_checkout_icon_van,
					getContext().getString(R.string.shipping), "", new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onClickAddressShipping();
							}
						}
					});

			// With only postcards, the row cannot open the shipping address screen.
			shipping.setClickable(!hasOnlyPostcards);
			// With no shipping address, an already finished task holding "" is used, so the same
			// callback runs either way.
			Task<String> addressTask =
					(result.getAddressShipping() == null) ? Task.SettableTask.create(Result.ok("")) :
							result.getAddressShipping().getFlatAddress();

			addressTask.whenDone(Exec.inMain(), task -> {
				// This will be displayed as the main line
				String shippingAddressStr = task.isOk() ? task.get() : "";
				String mainLine;

				// A missing shipment method is handled the same as standard delivery.
				if (result.getCartState().getSettings().getShipmentMethod() == null ||
						result.getCartState().getSettings().getShipmentMethod() ==
								ShipmentMethod.STANDARD_DELIVERY) {
					mainLine = Formatter.formatDeliveryType(getContext(), resources,
							result.getCartState().getSettings().getDeliveryType()) + "\n";

					mainLine += result.getAddressShipping() == null ? "" : shippingAddressStr;

					// If no shipping address is set and the text is blank, the whole line is
					// replaced by the note that the billing address is used.
					if (result.getCartState().getSettings().getShippingAddress() == null &&
							UtilText.isBlank(shippingAddressStr)) {
						mainLine = getContext()
								.getString(R.string.checkout_expressbox_shippingaddress_is_billingaddess);
					}
				}
				else{
					// A pickup-based method with no pickup address fires onClickAddressShipping
					// without a click, so the user is asked to pick a location.
					if(result.getmModelPickupPoint().getFlatAddress() == null && mListener != null){
						mListener.onClickAddressShipping();
					}
					mainLine = Formatter.formatShipmentMethod(getContext(), resources,
							result.getCartState().getSettings().getShipmentMethod())
							+ "\n";
					// Methods that offer pickup points show the pickup point address; other
					// methods fall back to the shipping address text.
					if (result.getCartState().getSettings().getShipmentMethod().arePickupPointsAvailable()) {
						mainLine += result.getmModelPickupPoint().getFlatAddress() != null ?
								result.getmModelPickupPoint().getFlatAddress() : "";
					}
					else {
						mainLine += result.getAddressShipping() == null ? "" : shippingAddressStr;
					}
				}

				// A null title hides the address line when the cart holds only postcards.
				if (hasOnlyPostcards || mainLine.isEmpty()) {
					mainLine = null;
				}

				// If the cart contains postcards, the following message will be displayed in the
				//subtext
				String subText = null;
				if (containsPostcards(result)) {
					subText = getContext()
							.getString(R.string.checkout_expressbox_shippingaddress_is_address_on_postcard);
				}

				shipping.setTitle(mainLine);
				// The sub text is set on every callback, so it is cleared to null when the cart
				// has no postcards.
				shipping.setSubText(subText, true);

				return Result.none();
			});
		}
		else {

			// The store address is already known, so this row is built at once rather than in a
			// callback.
			if (result.getCartState().getSettings().getDeliveryType() == DeliveryType.POINT_OF_SALES) {

				String mainLine = Formatter.formatDeliveryType(getContext(), resources,
						result.getCartState().getSettings().getDeliveryType()) + "\n";
				mainLine += result.getStoreLocation().getFlatAddress() != null ?
						result.getStoreLocation().getFlatAddress() : "";
				boolean hasOnlyPostcards = onlyPostcards(result);

				// If the cart contains postcards, the following message will be displayed in the
				//subtext
				String subText = null;
				if (containsPostcards(result)) {
					subText =
							getContext().getString(R.string.checkout_expressbox_shippingaddress_is_address_on_postcard);
				}

				ViewEntry shipping = addEntry(true, !hasOnlyPostcards, R.drawable.uis_checkout_icon_van,
						getContext().getString(R.string.shipping), mainLine, subText, true, new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mListener != null) {
									mListener.onClickAddressShipping();
								}
							}
						});

				shipping.setClickable(!hasOnlyPostcards);
			}

		}
	}

	void setupBillingAddressEntry(ModelExpressCheckout result) {
		// Added first with an empty value; the title is filled in once the flat address task
		// completes.
		final ViewEntry billing = addEntry(true, true, R.drawable.global_ic_action_place, getContext().getString(
				R.string.bill_adress), "", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickAddressBilling();
				}
			}
		});

		ModelAddress mAddressBilling = result.getAddressBilling();

		// Without a billing address the row keeps its empty value and no tracking happens.
		if (mAddressBilling != null) {
			ViewMyAccountChangeBilling.trackUserProperties(mAddressBilling.getAddress(), mController);
			mAddressBilling.getFlatAddress().whenDone(Exec.inMain(), task -> {
				if (task.isOk()) {
					final String addressString = task.get();
					billing.setTitle(addressString);
				} else {
					// A failed lookup shows an empty title instead of leaving the old text in
					// place.
					billing.setTitle("");
				}

				return Result.none();
			});
		}
	}
}
