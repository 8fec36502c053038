/*
 * Shows a post-order screen with a header image and a link text, logs the screen and an
 * order-success event to analytics, and ends the XTCI session. The constructor keeps the purchase
 * result, the order-info-to-project-ids map, the session and the order ids only so that back and
 * up navigation can rebuild the order-success screen with the same data. Content that needs
 * resources and the action bar is filled in a block handed to main.run, while the bottom bar's
 * button leads to the start screen.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.ViewSingleBigButtonBottomBar;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UIS_OtherAppsAdvertisement<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>> extends AbsUIS<UICtrl, Act>
{
	private final XTCIFulfillmentProcessor.PurchaseResult mPurchaseResult;
	private final Map<DTOrderInformation.CWOrderInfomation, Set<String>> mOrderInformationToProjectIdsMap;
	private final String mSession;
	private final List<String> mOrderIdStrings;

	private ViewOtherAppsAdvertisement mViewOrderSuccess;
	private ViewSingleBigButtonBottomBar mViewBottomActionBar;

	public UIS_OtherAppsAdvertisement(final UICtrl controller, final String name,
									  final XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
									  final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
									  final String session,
									  final List<String> orderIdStrings)
			throws SwitchingException
	{
		super(controller, name);

		// Registers this screen with analytics under the class's simple name, so the reported name
		// follows the class name.
		CWMAnalytics analytics = controller.getCEWE().getModule(CWMAnalytics.class);
		analytics.getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());

		mPurchaseResult = purchaseResult;
		mOrderInformationToProjectIdsMap = orderInformationToProjectIdsMap;
		mSession = session;
		mOrderIdStrings = orderIdStrings;

		setBackgroundColor(((WDYActivity) controller.getContext()).getResources().getColor(R.color.light_background),
				false);

		mViewOrderSuccess = new ViewOtherAppsAdvertisement(controller);
		addView(mViewOrderSuccess);

		// Reports the order success for this purchase result to analytics each time the screen is
		// built.
		getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventXTCIOrderSuccess(purchaseResult);

		main.run(() ->
		{
			List<Object> productIds = new ArrayList<Object>();
			for (Order order : getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getOrders())
			{
				productIds.add(order.getContentId());
			}
			String headerText = getContext().getResources().getString(R.string.pure_photoworld_advertisement_header);
			// The link string resource takes one format argument, filled here with an empty
			// string; the result goes to setLinkText, which parses it as HTML.
			String linkText = this.getContext().getResources()
					.getString(R.string.pure_photoworld_advertisement_link_text, "");
			// The header string becomes the action bar title rather than text inside the content
			// view.
			initActionbar(headerText);
			// put the right text into the layout
			mViewOrderSuccess.setLinkText(linkText);
			// open the Play Store when the link is clicked
			mViewOrderSuccess
					.setLinkClickListener(v -> AnalyticsAdjust.adjustOpenPlaystore(getContext()));
			mViewOrderSuccess.setHeaderImageForeground(R.drawable.uis_other_apps_advertisement_header_foreground);
			// Pads the header image by one eighth of the header height on every side; with a
			// controller height of 1000 px the header is 400 px high and the padding is 50 px.
			int padding = mViewOrderSuccess.getHeaderViewHeight() / 8;
			mViewOrderSuccess.setHeaderViewImageForegroundPadding(padding, padding, padding, padding);

			mViewBottomActionBar.show();

			try
			{
				// Ends the XTCI session in normal mode; a failure is only logged at debug level,
				// so the screen stays up either way.
				getCEWE().getModule(CWMXTCIService.class).getXTCI()
						.disconnect(null, SessionEndMode.NORMAL, null);
			}
			catch (final XTCIServiceException | XTCIException e)
			{
				Log.d(getClass(), "Could not end session properly!");
			}
		});

		// In landscape the bar gets a quarter of the controller width as its second constructor
		// argument, for example 400 for a width of 1600.
		if (!isOrientationLandscape())
		{
			mViewBottomActionBar = new ViewSingleBigButtonBottomBar((UIController) mController);
		}
		else
		{
			mViewBottomActionBar = new ViewSingleBigButtonBottomBar((UIController) mController,
					(((UIController) mController).getWidth() / 4));
		}
		mViewBottomActionBar.setText(getRString(R.string.pure_back_to_start));
		// 0 is a fully transparent ARGB color, so the bar's own background does not cover the
		// content behind it.
		mViewBottomActionBar.setBarBackgroundColor(0);
		// The action button leaves for the start screen, switched as a backward move.
		mViewBottomActionBar.setOnClickActionButton(v -> nextView());
		addView(mViewBottomActionBar);
	}

	/**
	 * Clears the configurator and applies that empty state first, so no items from the previous
	 * screen stay, then sets the up action and the title and applies again.
	 */
	private void initActionbar(final String title)
	{
		UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
		actionbarConfigurator.clear().apply();

		actionbarConfigurator.setHierarchyUpAction(menuItem ->
		{
			goBackToOrderSuccess();
		});
		Log.w(getClass(), "Setting ActionBarCustomView from UIS_OtherAppsAdvertisement! Title: " + title);
		actionbarConfigurator.setTitle(title);
		actionbarConfigurator.apply();
	}

	/**
	 * Passes the stored constructor data back so the order-success screen is rebuilt with the same
	 * purchase result, order information, session and order ids.
	 */
	public void goBackToOrderSuccess()
	{
		ProjectSpecifics
				.switchToUISOrderSuccess(UIStates.UIDirection.Backward, getController(), "going back to UIS_OrderSuccess",
						mPurchaseResult, mOrderInformationToProjectIdsMap, mSession, mOrderIdStrings);
	}

	/**
	 * Consumes the back press by returning true and navigates to the order-success screen, just as
	 * the up action does.
	 */
	@Override
	public boolean dispatchBackButtonClick()
	{
		goBackToOrderSuccess();
		return true;
	}

	private void nextView()
	{
		ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
	}

	/**
	 * Returns false without calling onReleased.
	 */
	@Override
	protected boolean releasePriorStateChange(final Runnable onReleased)
	{
		return false;
	}

	@Override
	public void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		// The content view fills the whole area; the bar, once created, is placed flush with the
		// bottom edge at its measured size, e.g. b 1000 and a measured height of 120 put it from
		// 880 to 1000.
		mViewOrderSuccess.layout(l, t, r, b);
		if (mViewBottomActionBar != null)
		{
			int yPos = b - mViewBottomActionBar.getMeasuredHeight();
			mViewBottomActionBar
					.layout(l, yPos, l + mViewBottomActionBar.getMeasuredWidth(), yPos + mViewBottomActionBar.getMeasuredHeight());
		}
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Both children are measured with the same specs this view received; the bar is skipped
		// while it is still null.
		mViewOrderSuccess.measure(widthMeasureSpec, heightMeasureSpec);
		if (mViewBottomActionBar != null)
		{
			mViewBottomActionBar.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
