/*
 * Builds the vertical checkout summary panel: a logo card and an order-information card are added
 * at construction, and login, billing address, payment and delivery address cards are appended
 * later through addItem. Each card is an Item, a titled box that wraps one content view. Account
 * data and addresses are fetched asynchronously, and their cards or texts are filled in when the
 * futures complete. Logout and settings clicks are forwarded to an IListCheckout listener;
 * createListCheckout installs one that calls the logout service or opens an account-settings
 * dialog. After each card is appended, the enclosing ScrollView is scrolled to the bottom.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.ProductData;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.dialog.DialogWebsite;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.FormRegisterData;
import de.brilaro.cewe.applib.core.ui.views.ViewTimeLine;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.ClientStrategyExceptions;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Result;

public class ListCheckout extends LinearLayout {
	/**
	 * Selectors accepted by addItem; any other value is ignored there.
	 */
	public final static int ITEM_LOGIN = 0;
	public final static int ITEM_BILLINGADDRESS = 1;
	public final static int ITEM_PAYMENT = 2;
	public final static int ITEM_DELIVERYADDRESS = 3;

	private final UIController mController;
	private Context mContext;

	private Button mBtnSettings;
	private Button mBtnLogout;
	/**
	 * Receives button clicks from the login card; it may be null, and both click handlers check
	 * for that before calling it.
	 */
	private IListCheckout mListener;
	/**
	 * Pre-calculated cart whose orders and cost types feed the order-information text.
	 */
	private CartOrderpartsCalculations mCalculatedCart;
	private ArticleProvider mArticleProvider;

	/**
	 * Reads the article provider before the first cards are built, because the order-information
	 * card needs it to find each order's main category.
	 */
	public ListCheckout(UIController controller, CartOrderpartsCalculations calculatedCart) {
		super(controller.getContext());
		AppCompatActivity context = controller.getContext();

		mCalculatedCart = calculatedCart;
		mArticleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();

		setOrientation(LinearLayout.VERTICAL);
		mController = controller;

		mContext = context;

		int padding = UIProperties.GetPadding();
		setPadding(padding, padding, padding, padding);

		add(getItemLogo());
		add(getItemOrderInformation());
	}

	/**
	 * Factory that wires the panel to the service layer; the viewTimeLine parameter is not read
	 * here.
	 */
	public static ListCheckout createListCheckout(final UIController controller, CartOrderpartsCalculations calculations, final ViewTimeLine viewTimeLine) {
		final AppCompatActivity context = controller.getContext();

		ListCheckout listCheckout = new ListCheckout(controller, calculations);
		listCheckout.setListener(new IListCheckout() {

			@Override
			public void onClickedSettings() {
				controller.getFutureManager().prepare(controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().getOrderingDetailsAsync())
						.attach().addCallback(new PostFutureCallback<OrderingDetailsResponse>() {
					@Override
					protected void onCompleted(OrderingDetailsResponse result) {
						// Only the first client strategy exception is consulted; when its
						// my-account strategy is "goto_url", the account page opens at its target
						// URL, and in all other cases the in-app form is used.
						ClientStrategyExceptions clientStrategyExceptions = result.getContent().getClientStrategyExceptions();
						if (clientStrategyExceptions != null) {
							List<ClientStrategyException> clientStrategyExceptionList = clientStrategyExceptions.getClientStrategyExceptions();
							if (clientStrategyExceptionList != null && clientStrategyExceptionList.size() > 0) {
								ClientStrategyException clientStrategyException = clientStrategyExceptionList.get(0);
								if ("goto_url".equals(clientStrategyException.getMyAccountStrategy())) {
									onAccountSettingsExternal(controller, clientStrategyException.getMyAccountTarget());
									return;
								}
							}
						}
						onAccountSettingsInternal(controller);
					}

				});
			}

			@Override
			public void onClickedLogout() {
				controller.getFutureManager().prepare(controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().logoutAsync())
						.attach().addCallback(new PostFutureCallback<Void>() {
					@Override
					protected void onCompleted(Void v) {
					}
				});
			}
		});

		return listCheckout;
	}

	/**
	 * Opens and configures the dialog for changing the settings of the user
	 */
	private static void onAccountSettingsExternal(final UIController controller, String target) {
		DialogWebsite dialogWebsite = new DialogWebsite(controller.getContext(), target, new DialogWebsite.DialogWebsiteListener() {
			@Override
			public void onError(DialogWebsite.DialogWebsiteError error) {
				Dlg.fixShowError(controller.getContext(), error, Optional.some(new DefaultSourceNameProvider()), Optional.some(new CWInternetErrorCallback(controller)));
				error.printStackTrace();
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onComplete(Bundle values) {
			}
		});
		dialogWebsite.show();
	}

	/**
	 * Builds a full-screen dialog containing the registration form and a save button. The button
	 * validates the form and sends the changed user data, then shows a toast and closes the dialog
	 * on success.
	 */
	private static void onAccountSettingsInternal(final UIController controller) {
		try {
			final Context ctx = controller.getContext();

			LinearLayout layout = new LinearLayout(ctx);
			layout.setOrientation(LinearLayout.VERTICAL);

			final FormRegisterData formRegisterData = new FormRegisterData(controller);
			// The user is fetched asynchronously and fills the form when it arrives. Any failure while
			// building the dialog is rethrown as an unchecked exception.
			controller.getFutureManager().prepare(controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().getUserAsync()).attach().addCallback(new PostFutureCallback<UserResponse>() {
				@Override
				protected void onCompleted(UserResponse result) {
					try {
						formRegisterData.setForm(result.getContent());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			layout.addView(formRegisterData);
			// The button is inflated against the layout with attachToRoot false, so it is added
			// explicitly below with a 30 dip top margin.
			Button button = (Button) LayoutInflater.from(ctx).inflate(R.layout.raised_button, layout, false);
			button.setText(R.string.button_save);
			button.setPadding(0, UIProperties.GetMargin(), 0, UIProperties.GetMargin());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, UIProperties.dipToPix(30), 0, 0);
			layout.addView(button, lp);

			// The empty title and 0.8f are passed through unchanged to the wrapped full-screen
			// dialog helper.
			FullscreenDialogBuilder fullscreenDialogBuilder = UtilDialog.createFullscreenWrapped(controller, layout, "", 0.8f);
			fullscreenDialogBuilder.setBackButtonListener(backDialog -> backDialog.dismiss());
			final Dialog dialog = fullscreenDialogBuilder.create().show();

			// The listener is attached after show() so it can capture the shown dialog and dismiss
			// it.
			button.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An invalid form sends nothing and leaves the dialog open.
					if (!formRegisterData.formValidates()) {
						return;
					}

					final UserResponseContent userResponseContent = new UserResponseContent();
					formRegisterData.getForm(userResponseContent);

					// Only the contact e-mail, password and newsletter flag from the filled form
					// are sent in the update.
					controller.getFutureManager().prepare(controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().updateUserAsync(userResponseContent.getContactEmail().getValue(), userResponseContent.getPwd().getValue(), userResponseContent.getAcceptNewsLetter().isValue())).attach().addCallback(new PostFutureCallback<Void>() {
						@Override
						protected void onCompleted(Void result) {
							Toast.makeText(ctx, "User data changed!", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					});
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Failed to open account settings internal");
		}
	}

	private void onRequestScrollFocusDown() {// Wait until the computation of the layout and first after the scroll down
		// The parent must be a ScrollView; any other parent makes this cast fail.
		final ScrollView scrollList = (ScrollView) this.getParent();
		scrollList.post(new Runnable() {

			@Override
			public void run() {
				scrollList.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * @param item must be one of the constants (ITEM_LOGIN, ITEM_BILLINGADDRESS, ITEM_PAYMENT, ITEM_DELIVERYADDRESS) defined in this class
	 */
	public void addItem(int item) {
		// Delivery address returns early because its card is appended later by a callback that
		// scrolls by itself; an unknown item also returns without adding or scrolling.
		View view = null;
		switch (item) {
			case ITEM_LOGIN:
				view = getItemLogin();
				break;

			case ITEM_DELIVERYADDRESS:
				needsItemDeliveryAddress();
				return;

			case ITEM_BILLINGADDRESS:
				view = getItemBillingAddress();
				break;

			case ITEM_PAYMENT:
				view = getItemPayment();
				break;

			default:
				return;
		}

		add(view);
		onRequestScrollFocusDown();
	}

	private void add(View view) {
		// Full width with a bottom margin, so consecutive cards are evenly spaced.
		LayoutParams lp;
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = UIProperties.GetMargin();
		addView(view, lp);
	}

	private View getItemLogo() {
		ImageView logoImageView = new ImageView(getContext());

		try {
			// Decodes the landscape key-account logo without scaling; a failed decode or any
			// exception only logs a warning, and the card is still returned with an empty image.
			Result<IBitmap, DecErr> decodeResult = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), mController.getCEWE().getModule(CWMResources.class).getFactory().getResources(), mController.getCEWE().getModule(CWMResources.class).getFactory().getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Landscape), Scale.none());

			if (decodeResult.isOk()) {
				logoImageView.setImageBitmap(AndroidBitmap.createAndroidBitmap(decodeResult.get()).unwrap());

			} else {

				LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap");
			}

		} catch (Exception e) {
			LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap");
		}
		logoImageView.setPadding(0, UIProperties.GetPadding(), 0, 0);
		Item item = new Item(mContext, R.string.sc_title_item_partner, logoImageView);
		return item;
	}

	private View getItemOrderInformation() {
		TextView orderInformationTextView = new TextView(mContext);
		try {
			// Transaction fees are excluded from this summary; if building the text throws, the
			// text view stays empty.
			orderInformationTextView.setText(createStrOrderInformations(false));
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Item item = new Item(mContext, R.string.sc_title_item_order, orderInformationTextView);
		return item;
	}

	/**
	 * Translates a main category into its display name; Postcards and DirectPostcard share one
	 * label, and any category not listed throws InternalError.
	 */
	private String getNameMainCategory(ArticleCategory mainArticleCategory) {
		switch (mainArticleCategory) {
			case Photoprint:
				return ProductData.getPhotoprintProductName(getContext());
			case Photobook:
				return mContext.getResources().getString(R.string.pl_product_photobook);
			case Postcards:
			case DirectPostcard:
				return mContext.getResources().getString(R.string.postcard);
			case Calendar:
				return mContext.getResources().getString(R.string.productgroup_calendar);
			case Poster:
				return mContext.getResources().getString(R.string.pl_product_premium_poster);
			case PrintCreative:
				return ProductData.getCreativePrintProductName(getContext());
			case Photoscreen:
				return mContext.getResources().getString(R.string.pl_product_photoscreens);
			case GreetingCard:
				return mContext.getResources().getString(R.string.pl_product_greetingcards);
			case AdventCalendar:
				return mContext.getResources().getString(R.string.pl_product_adventcalendar);
			case WallDeco:
				return mContext.getResources().getString(R.string.pl_product_walldeco);
			default:
				throw new InternalError(mainArticleCategory + "");
		}
	}

	/**
	 * Returns the first listed category of the article that is in the supported set; Postcards is
	 * reported as DirectPostcard. When none match or the article is not found, InternalError is
	 * thrown.
	 */
	private ArticleCategory getMainArticleCategory(int contentId) {
		List<ArticleCategory> articleCategories = null;
		try {
			articleCategories = mArticleProvider.getArticleCategories(contentId);
			for (int i = 0; i < articleCategories.size(); i++) {
				ArticleCategory articleCategory = articleCategories.get(i);
				switch (articleCategory) {
					case Calendar:
						return ArticleCategory.Calendar;
					case Photoprint:
						return ArticleCategory.Photoprint;
					case Photobook:
						return ArticleCategory.Photobook;
					case Postcards:
						return ArticleCategory.DirectPostcard;
					case GreetingCard:
						return ArticleCategory.GreetingCard;
					case Poster:
						return ArticleCategory.Poster;
					case PrintCreative:
						return ArticleCategory.PrintCreative;
					case Photoscreen:
						return ArticleCategory.Photoscreen;
					case AdventCalendar:
						return ArticleCategory.AdventCalendar;
					case WallDeco:
						return ArticleCategory.WallDeco;
					default:
						//we dont need now the others
						break;
				}
			}
		} catch (EntityNotFoundException e) {
			LoggerFactory.getLogger(getClass()).warn("getMainArticleCategory failed " + articleCategories, e);
		}
		throw new InternalError("not able to get mainarticle category");
	}

	/**
	 * Produces lines of the form name-space-amount, one per main category, then optional coupon,
	 * shipping, optional transaction fee, and the total last with no trailing newline.
	 */
	private String createStrOrderInformations(boolean shallTransactionFeesBeIncluded) throws ExecutionException, InterruptedException {
		StringBuilder sb = new StringBuilder();
		// A TreeMap orders the categories by enum declaration order, so the line order does not
		// follow the order of the cart.
		Map<ArticleCategory, Money> mOrderInfos = new TreeMap<>();
		for (OrderWithPartsCalculation order : mCalculatedCart.getOrders()) {
			// Each order is credited to the category of its first part that is a known article;
			// parts after it, such as add-ons, add to that same category. For example, a photobook
			// part at 10 with quantity 2 followed by an add-on at 5 with quantity 1 gives a
			// photobook line of 25.
			ArticleCategory orderPartsCategory = null;
			// Set to the first article's content id; it serves only as a found-flag, not as an
			// index.
			int indexOrderparts = -1;
			for (OrderPartCalculation orderPart : order.getParts()) {
				//get from orderPart the contentId
				int contentId = Integer.parseInt(orderPart.getContentId());
				int quantity = orderPart.getQuantity();
				// The line price is the gross unit cost multiplied by the quantity.
				Money price = orderPart.getCost().getGross().mul(quantity);

				//get the main category of order
				if (mArticleProvider.hasArticle(contentId)) {
					if (indexOrderparts == -1) {
						orderPartsCategory = getMainArticleCategory(contentId);
						indexOrderparts = contentId;
					}
				}
				//add price to main category

				if (orderPartsCategory == null) {
					// A part that comes before any known article in its order cannot be assigned a
					// category.
					throw new InternalError("ohoh fix me. this was an addon before article. ");
				} else {
					Money subtotal = mOrderInfos.get(orderPartsCategory);
					if (subtotal == null) {
						mOrderInfos.put(orderPartsCategory, price);
					} else {
						mOrderInfos.put(orderPartsCategory, price.add(subtotal));
					}
				}
			}
			// An order without any known article, including an order with no parts, fails here.
			if (indexOrderparts == -1) {
				throw new InternalError();
			}
		}

		for (Map.Entry<ArticleCategory, Money> articleCategoryMoneyEntry : mOrderInfos.entrySet()) {
			sb.append(getNameMainCategory(articleCategoryMoneyEntry.getKey()));
			sb.append(" ");
			sb.append(Formatter.formatMoney(mContext, articleCategoryMoneyEntry.getValue()));
			sb.append("\n");
		}

		Money coupon = mCalculatedCart.getCost(CostType.REFUND_COUPON).getGross();
		// The coupon line appears only when its gross value is non-zero; shipping is always shown,
		// even when it is zero.
		if (coupon.getValue() != 0) {
			sb.append(getContext().getString(R.string.cart_compact_coupon));
			sb.append(" ");
			sb.append(Formatter.formatMoney(mContext, coupon));
			sb.append("\n");
		}
		Money shipping = mCalculatedCart.getCost(CostType.SHIPPING).getGross();

		sb.append(getContext().getString(R.string.shipping));
		sb.append(" ");
		sb.append(Formatter.formatMoney(mContext, shipping));
		sb.append("\n");


		Money transactionFee = mCalculatedCart.getCost(CostType.PAYMENT).getGross();
		// Shown only when the fee is non-zero and the caller asked for it.
		if (transactionFee.getValue() != 0 && shallTransactionFeesBeIncluded) {
			sb.append(getContext().getString(R.string.transaction_fee));
			sb.append(" ");
			sb.append(Formatter.formatMoney(mContext, transactionFee));
			sb.append("\n");
		}


		Money totalCosts = mCalculatedCart.getCost(CostType.TOTAL).getGross();
		sb.append(getContext().getString(R.string.cart_compact_total));
		sb.append(" ");
		sb.append(Formatter.formatMoney(mContext, totalCosts));

		return sb.toString();
	}

	/**
	 * The login name is filled in asynchronously, while the logout and settings buttons are kept
	 * in fields so that setEnabledButtons can toggle them.
	 */
	private View getItemLogin() {
		LinearLayout lineareLayoutLogin = new LinearLayout(mContext);
		lineareLayoutLogin.setOrientation(VERTICAL);

		final TextView textViewLogin = new TextView(mContext);
		mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().getUserAsync().addCallback(new PostFutureCallback<UserResponse>() {
			@Override
			protected void onCompleted(UserResponse result) {
				textViewLogin.setText(result.getContent().getLogin().getValue());

			}
		});
		lineareLayoutLogin.addView(textViewLogin);

		mBtnLogout = new Button(mContext);
		mBtnLogout.setText(R.string.sc_button_logout);
		mBtnLogout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickedLogout();
				}
			}
		});
		lineareLayoutLogin.addView(mBtnLogout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mBtnSettings = new Button(mContext);
		mBtnSettings.setText(R.string.sc_button_change_settings);
		mBtnSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickedSettings();
				}
			}
		});
		lineareLayoutLogin.addView(mBtnSettings, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Item item = new Item(mContext, R.string.sc_title_item_signed_as, lineareLayoutLogin);
		return item;
	}

	public void setListener(IListCheckout listener) {
		mListener = listener;
	}

	/**
	 * The billing address is loaded on a background task named "getBillingAddress", and the text
	 * is set on the main looper. On failure the stack trace is printed and the text stays empty.
	 */
	private View getItemBillingAddress() {
		final TextView billingAddressTextView = new TextView(mContext);

		GCD.submit("getBillingAddress", new Callable<Address>() {
			@Override
			public Address call() throws Exception {
				return mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().getBillingAddress();
			}
		}).addCallback(new PostFutureCallback<Address>() {
			@Override
			protected void onCompleted(final Address address) {
				super.onCompleted(address);
				//ensure the result is shown in the main thread
				(new Handler(Looper.getMainLooper())).post(new Runnable() {

					@Override
					public void run() {
						billingAddressTextView.setText(convertAddressToString(address));
					}
				});
			}

			@Override
			protected void onFailed(Throwable e) {
				super.onFailed(e);
				e.printStackTrace();
			}
		});

		DeliveryType deliveryType = mController.getCEWE().getModule(CWMCart.class).getProperties().getDeliveryType();
		// Mail orders use the billing-address title; every other delivery type uses the store
		// variant.
		int titleStringResource = deliveryType == DeliveryType.MAIL_ORDER ? R.string.bill_adress : R.string.sc_title_billing_address_store;
		Item item = new Item(mContext, titleStringResource, billingAddressTextView);
		return item;
	}

	private View getItemPayment() {
		TextView paymentMethodTextView = new TextView(mContext);
		// Both the payment method and the credit-card type come from the cart properties.
		String str = convertPaymentToString(mController.getCEWE().getModule(CWMCart.class).getProperties().getPaymentMethod(), mController.getCEWE().getModule(CWMCart.class).getProperties().getCreditCardType());
		paymentMethodTextView.setText(str);
		Item item = new Item(mContext, R.string.payment, paymentMethodTextView);
		return item;
	}

	/**
	 * Adds the shipping-address card only when the cart holds a shipping address id; if it is
	 * null, no card is added. The card is appended and scrolled into view once the address
	 * arrives.
	 */
	private void needsItemDeliveryAddress() {
		//delivery address is already set
		Long address = mController.getCEWE().getModule(CWMCart.class).getProperties().getShippingAddress();

		if (address != null) {
			mController.getFutureManager().prepare(mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().getShippingAddressAsync()).attach().addCallback(new PostFutureCallback<Address>() {
				@Override
				protected void onCompleted(Address address) {
					TextView textView = new TextView(mContext);
					textView.setText(convertAddressToString(address));
					Item item = new Item(mContext, R.string.sc_title_item_shipping_address, textView);
					add(item);
					onRequestScrollFocusDown();
				}
			});
		}
	}

	/**
	 * Gives "method card" when a card type is set, otherwise only the method name. An unknown
	 * method or card name, or a lookup that throws, gives the unknown-payment text with the raw
	 * ids appended.
	 */
	private String convertPaymentToString(PaymentMethod payment, CreditCard creditCardType) {
		try {
			String methodName = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getPaymentName(payment);
			if (methodName == null) {
				return mContext.getResources().getString(R.string.unknown_paymethod) + "paymethodId:" + payment.getId();
			}
			if (creditCardType != null) {
				String creditCardName = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getCreditCardName(creditCardType);
				if (creditCardName == null) {
					return mContext.getResources().getString(R.string.unknown_paymethod) + "creditcardId:" + creditCardType.getId();
				}
				return methodName + " " + creditCardName;
			} else {
				return methodName;
			}
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
			return mContext.getResources().getString(R.string.unknown_paymethod) + "paymethodId:" + payment.getId() + (creditCardType != null ? "creditcardId:" + creditCardType.getId() : "");
		}
	}

	/**
	 * Private addresses put the name line first and the company second; other addresses put the
	 * company first. The company line is written only when it is not blank after trimming, and the
	 * country ends the text without a newline.
	 */
	private static String convertAddressToString(Address address) {
		StringBuffer sb = new StringBuffer();
		if (address.isLayoutPrivate()) {
			sb.append(address.getSalutation() + " " + address.getFirstname() + " " + address.getLastname() + "\n");
			if (address.getCompany().trim().length() > 0) {
				sb.append(address.getCompany() + "\n");
			}
			sb.append(address.getStreet() + "\n");
			sb.append(address.getZip() + " " + address.getCity() + "\n");
			sb.append(address.getCountry());
		} else {
			if (address.getCompany().trim().length() > 0) {
				sb.append(address.getCompany() + "\n");
			}
			sb.append(address.getSalutation() + " " + address.getFirstname() + " " + address.getLastname() + "\n");
			sb.append(address.getStreet() + "\n");
			sb.append(address.getZip() + " " + address.getCity() + "\n");
			sb.append(address.getCountry());
		}
		return sb.toString();
	}

	/**
	 * The two buttons are created only in getItemLogin, so this requires the login card to have
	 * been added first.
	 */
	public void setEnabledButtons(boolean b) {
		mBtnLogout.setEnabled(b);
		mBtnSettings.setEnabled(b);
	}

	/**
	 * Callbacks from the login card's buttons; createListCheckout provides the implementation.
	 */
	static interface IListCheckout {
		public void onClickedSettings();

		public void onClickedLogout();

	}

	/**
	 * A card with a bold white 14-size title on the top background, and the content view wrapped
	 * in a container that carries the bottom background.
	 */
	static class Item extends LinearLayout {

		protected TextView mTitle;
		protected LinearLayout mContentView;

		public Item(Context ctx, int title, View contentView) {
			super(ctx);

			setOrientation(LinearLayout.VERTICAL);
			TextView titleTxtView = new TextView(ctx);
			titleTxtView.setText(title);
			titleTxtView.setTextSize(14);
			titleTxtView.setTextColor(Color.WHITE);
			titleTxtView.setBackgroundResource(R.drawable.icons_scart_rightbox_top);

			int padding = UIProperties.GetPadding();
			// Only the vertical padding is replaced; the horizontal padding keeps its current
			// values.
			titleTxtView.setPadding(titleTxtView.getPaddingLeft(), padding, titleTxtView.getPaddingRight(), padding);
			Typeface boldTypeface = Typeface.DEFAULT_BOLD;
			titleTxtView.setTypeface(boldTypeface);

			mTitle = titleTxtView;
			addView(titleTxtView);

			mContentView = new LinearLayout(ctx);
			mContentView.setBackgroundResource(R.drawable.icons_scart_rightbox_bot);
			mContentView.addView(contentView);

			addView(mContentView);
		}
	}
}
