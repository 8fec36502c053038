/*
 * Shows the cart's available payment methods as a vertical radio list inside this LinearLayout and
 * reports which one the user picked. The constructor reads the cart, the resources and whether the
 * XTCI user is a defaulting user, then builds an AdapterPayment on a GCD background task. On
 * success, initUI waits on a forked thread until the adapter is loaded, then builds one
 * RadioButtonWithTitle per shown item on the main thread. The checked-change listeners uncheck the
 * other buttons and store the adapter index in mSelectedPosition, which getPaymentSelected maps
 * back to a Payment. A configuration change tears the list down and rebuilds it from the same
 * adapter.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.views.RadioButtonWithTitle;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.shoppingcart.Cart;

import java.util.ArrayList;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.datasource.DSErr;

/**
 * Displays a list of available payments and lets the user select one of it.
 * Be aware: if the user default flag is set, we must prefilter the items from the loaded payment list,
 * so that only selectable payment items are shown.
 */
public class ViewPayment extends LinearLayout {

	CWResources mResources;
	/**
	 * this controller is required during initialization of this view, because ui will be created
	 * when we receive the load payment success callback
	 */
	UIController mController;
	/**
	 * Stays null until initUI builds the list on the main thread; getPaymentSelected uses that
	 * null to tell that no list exists yet.
	 */
	private RadioGroup mPaymentSelector;
	private AdapterPayment mAdapter;
	private CartState mCartState;

	/**
	 * The position of the current selected item
	 */
	int mSelectedPosition;

	/**
	 * whether the adapter should remove the created payment at the store
	 */
	boolean mRemovePaymentAtStore;

	private CEWECartProperties mCartProperties;
	/**
	 * Stays false when the user lookup in the constructor fails, in which case non-selectable
	 * items are still added but hidden rather than skipped.
	 */
	private boolean mIsDefaultingUser;

	public ViewPayment(final UIController controller, CartState state, Payment paymentPreselected, final ExpressCheckout obj) {
		super(controller.getContext());

		// A copy of the available payments, so the adapter works on its own list rather than the
		// cart state's.
		final ArrayList<Payment> list = new ArrayList<>(state.getAvailablePayments());

		mCartState = state;
		mController = controller;
		Cart cart = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart());
		mCartProperties = new CEWECartProperties(cart.getProperties());
		mResources = controller.getCEWE().getModule(CWMResources.class).getFactory();

		try {
			mIsDefaultingUser = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().getUser().getContent().getDefaultingUser().isValue();
		} catch (XTCIServiceException e) {
			Log.i(getClass().getSimpleName(), "Not able to get user!");
		} catch (XTCIException e) {
			Log.i(getClass().getSimpleName(), "Not able to get user!");
		}


		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// The adapter is built off the main thread; its error handler decides per failure whether
		// to retry, and the completion callback hands the finished adapter to initUI.
		GCD.submit("init-adapter", () -> new AdapterPayment(mResources, mController, state, list,
				paymentPreselected,
				mRemovePaymentAtStore,
				new AdapterPayment.ErrorHandler() {
					@Override
					public boolean retryOnError(Throwable e) {
						// Set by the dialog: true when the retry action runs, false when the
						// dialog closes first; the close handler only sets it if still unset, so a
						// close after a retry keeps true.
						ConditionalBoolean cb = new ConditionalBoolean();
						main.run(() -> Dlg.fixShowError(ViewPayment.this.getContext(), DSErr.auto(e), () -> {
							cb.set(true);
						}, new DialogBuilderError.RunClose() {
							@Override
							public void run(boolean restart) {
								if (!cb.isSet())
									cb.set(false);
							}
						}, Optional.none()));
						// The calling thread waits here for the dialog's answer; true makes the
						// adapter retry, otherwise the checkout is told of a critical failure and
						// false is returned.
						try {
							if (cb.get())
								return true;
							else
								obj.onCritFail(e);
						} catch (InterruptedException ex) {
						}
						return false;
					}
				}))
				.addCallback(new PostFutureCallback<AdapterPayment>() {
					@Override
					protected void onCompleted(AdapterPayment value) {
						initUI(value);
					}

					@Override
					protected void onFailed(Throwable t) {
						LoggerFactory.getLogger(getClass()).error("failed to init payment adapter", t);
					}
				});
	}

	private void initUI(AdapterPayment adapter) {
		mAdapter = adapter;

		// isLoaded waits and can be interrupted, so it runs on a forked thread to keep the main
		// thread free; an interrupt abandons the UI build.
		Forked.fork(() -> {
			try {
				mAdapter.isLoaded();
			} catch (InterruptedException ex) {
				return;
			}

			main.run(() -> {
				// Clears earlier content so that a rebuild after a configuration change does not
				// duplicate the list.
				removeAllViews();
				int padding = UIProperties.GetPadding();
				mPaymentSelector = new RadioGroup(getContext());
				mPaymentSelector.setOrientation(LinearLayout.VERTICAL);
				mPaymentSelector.setPadding(padding, padding * 3, padding * 3, padding);

				addView(mPaymentSelector, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				for (int i = 0; i < adapter.getCount(); i++) {

					// For a defaulting user, non-selectable items get no button at all; for other
					// users they are added but set to GONE.
					if (mIsDefaultingUser && !adapter.getItem(i).isSelectable) {
						continue;
					}


					final RadioButtonWithTitle title = new RadioButtonWithTitle(getContext());
					// The id is the adapter index, so even with skipped items each button stays
					// tied to its own adapter item.
					title.setId(i);
					title.setText(adapter.getItem(i).getDescription());
					title.setVisibility(adapter.getItem(i).isSelectable ? VISIBLE : GONE);
					title.setTitle(adapter.getItem(i).getName() + " " + adapter.getItem(i).getPriceTag());
					title.setPadding(padding, padding, padding, padding);
					final int position = i;

					// Unchecks every other button in the group first, then records this button's
					// adapter index; the final setChecked reasserts this button's state.
					title.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
						uncheckAllRadioButtonsExceptId(title);
						if (isChecked) {
							mSelectedPosition = position;
						}
						title.setChecked(isChecked);
					});

					// Checking here fires the listener set just above, so mSelectedPosition starts
					// at the preselected index.
					if (i == mAdapter.getPreselected()) {
						title.setChecked(true);
					}

					Display display = mController.getActivity().getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int width = size.x;

					// Width is the smaller of 80% of the display width and 470dp; for example, on
					// a 1080px display where 470dp is 1410px, min(864, 1410) gives 864px.
					LayoutLinear.LayoutParams lp = new LayoutLinear.LayoutParams(
							(int) Math.min(width / 1.25f, UIProperties.dipToPix(470)),
							LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					mPaymentSelector.addView(title, lp);
				}


			});
		});
	}

	/**
	 * Unchecks by hand every RadioButtonWithTitle child of mPaymentSelector other than the given
	 * one, ignoring children of other types.
	 */
	final void uncheckAllRadioButtonsExceptId(RadioButtonWithTitle title) {

		for (int i = 0; i < mPaymentSelector.getChildCount(); i++) {

			View child = mPaymentSelector.getChildAt(i);
			if (child instanceof RadioButtonWithTitle) {

				RadioButtonWithTitle box = (RadioButtonWithTitle) child;
				if (box == title) {
					continue;
				}

				box.setChecked(false);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		removeAllViews();
		// initUI runs again with the existing adapter; before the adapter is ready it is skipped,
		// as the completion callback builds the UI.
		if (mAdapter != null)
			initUI(mAdapter);
	}

	/**
	 * Returns null until the list is built; otherwise it returns the payment at mSelectedPosition,
	 * which is 0 if no button was ever checked.
	 */
	public Payment getPaymentSelected() {
		if (null == mPaymentSelector) {
			return null;
		}
		return mAdapter.getItem(mSelectedPosition).getPayment();
	}
}
