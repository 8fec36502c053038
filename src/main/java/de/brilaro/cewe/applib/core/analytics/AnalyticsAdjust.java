/*
 * Connects the app's analytics callbacks to the Adjust SDK: onCreate configures and starts Adjust
 * when an app token resource is set, activity resume and pause are forwarded to Adjust, and
 * checkpoint and order callbacks become Adjust events. Attribution arrives asynchronously through
 * a listener that parses the tracker name once into an AdjustTracker, which getAdjust exposes
 * until reset() is called. The static adjustOpenPlaystore builds a locale-specific Adjust redirect
 * link from a raw XML resource, or falls back to the store listing. onCreate must run before any
 * instance callback, because they all read mApplication.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscellaneousAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.CurrencyConverter;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation for the Adjust.io Analytics System.
 */
public class AnalyticsAdjust extends AbsAnalyticsCewe {

	/**
	 * Set only in onCreate; the lifecycle and event methods dereference it, so they depend on
	 * onCreate having run first.
	 */
	private Application mApplication;
	/**
	 * Once true, getAdjust hides the parsed tracker; no shown code sets it back to false.
	 */
	private boolean mShouldReset = false;
	/**
	 * Stays null until Adjust reports an attribution, so eventCampaign and getAdjust must handle
	 * null.
	 */
	private AdjustTracker mAdjust;
	private Logger mLogger = org.slf4j.LoggerFactory.getLogger(getClass());

	@Override
	public void onCreate(Application application) {
		this.mApplication = application;
		String appToken = application.getString(R.string.adjust_app_token);
		String environment = application.getString(R.string.adjust_environment);

		// An empty token disables Adjust entirely: no config is built and Adjust.onCreate is never
		// called.
		if (!appToken.isEmpty()) {
			AdjustConfig config = new AdjustConfig(application.getApplicationContext(), appToken, environment);
			config.setOnAttributionChangedListener(new OnAttributionChangedListener() {

				@Override
				public void onAttributionChanged(AdjustAttribution adjustAttribution) {
					Logger logger = LoggerFactory.getLogger(getClass());
					logger.info("#### Adjust.trackername: " + adjustAttribution.trackerName);
					// Only the first attribution is parsed; later attribution changes are logged
					// but do not replace the tracker.
					if (mAdjust == null) {
						mAdjust = new AdjustTracker(adjustAttribution.trackerName);
					}
				}
			});

			// Runs before Adjust.onCreate so the config is complete when the SDK starts.
			setTimestamp(application, config);

			Adjust.onCreate(config);
		}

	}

	@Override
	public void eventActivityResume(Activity activity) {
		// Uses the same empty-token check as onCreate, so resume and pause only reach Adjust when
		// it was started.
		if (!mApplication.getString(R.string.adjust_app_token).isEmpty()) {
			Adjust.onResume();
			mLogger.debug("Adjust.onResume");
		}
	}

	@Override
	public void eventActivityPause(Activity activity) {
		if (!mApplication.getString(R.string.adjust_app_token).isEmpty()) {
			Adjust.onPause();
			mLogger.debug("Adjust.onPause");
		}
	}

	@Override
	public void reset() {
		// Only the flag changes; the tracker object is kept, and getAdjust returns null from now
		// on.
		mShouldReset = true;
		mLogger.debug("mAdjust.reset && trackRevenue {}", 0);
	}

	@Override
	public void eventCampaign(String campaign) {
		// Before the first attribution there is no tracker, so the campaign is dropped rather than
		// stored.
		if (mAdjust != null) {
			mAdjust.setCampaign(campaign);
			mLogger.debug("AdjustTracker.setCampaign {}", campaign);
		}
	}

	@Override
	public void eventMiscellaneous(String category, String action, MiscellaneousAction value) {
	}

	@Override
	public void eventVisitedCheckpoints(AppCheckpointAction checkpoint) {
		// Only two checkpoints map to event tokens; any other checkpoint, or an empty token
		// resource, leaves the token empty and nothing is sent.
		String token = "";
		if (checkpoint == AppCheckpointAction.VISITED_STARTSCREEN_PAGE) {
			token = mApplication.getString(R.string.adjust_visited_startsceen_page);
		} else if (checkpoint == AppCheckpointAction.PUT_PRODUCT_IN_CART) {
			token = mApplication.getString(R.string.adjust_visited_cart);
		}

		AdjustEvent event = null;
		if (!token.isEmpty()) {
			event = new AdjustEvent(token);
		}

		if (event != null) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.info("Tracked: " + checkpoint.name());
			Adjust.trackEvent(event);
		}
	}

	@Override
	public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {
		// Both checks run before the loop, so a call made before onCreate fails with an explicit
		// message.
		if (purchaseResult == null) {
			throw new IllegalArgumentException("PurchaseResult cannot be null!");
		}
		if (mApplication == null) {
			throw new IllegalArgumentException("Application cannot be null!");
		}

		// Each purchase produces its own success event and, when it has an order id, a separate
		// order-id event sent first.
		for (XTCIFulfillmentProcessor.XTCIPurchase purchase : purchaseResult.getPurchases()) {
			String token = mApplication.getString(R.string.adjust_order_success);
			if (!token.isEmpty()) {
				AdjustEvent event = new AdjustEvent(token);

				String tokenOrderId = mApplication.getString(R.string.adjust_order_id);
				// The order-id event is skipped if the purchase has no id or its token resource is
				// empty, but the success event is still sent.
				if (purchase.getOrderId() != null && !tokenOrderId.isEmpty()) {
					AdjustEvent orderIdEvent = new AdjustEvent(tokenOrderId);
					orderIdEvent.addCallbackParameter("orderID", purchase.getOrderId());
					Adjust.trackEvent(orderIdEvent);
				}

				if (purchase.getBillSum() != null) {
					Money price = purchase.getBillSum();
					// Revenue is always reported in euros; other currencies are converted first.
					if (price.getCurrency() != CurrencyCode.EUR) {
						price = CurrencyConverter.convertMoneyToEuro(price);
					}
					// The amount is divided by the currency's subunit divisor: if doubleValue
					// gives 1999 and the divisor is 100, the revenue is 19.99 EUR.
					event.setRevenue(price.doubleValue() / price.getSubunit().getDivisor(), CurrencyCode.EUR.name());
					mLogger.debug("Adjust.trackRevenue {}", purchase.getBillSum().doubleValue());
				}

				Adjust.trackEvent(event);
			}
		}
	}

	@Override
	public void eventDFMSuccess(int clientID) {

	}

	@Override
	public void eventPartnerSelection(int clientID, PartnerSelectionType type) {

	}

	@Override
	public void eventH264VideoOrdered() {

	}

	@Override
	public void eventNetworkProblem(Throwable e) {

	}

	private void setTimestamp(Context context, AdjustConfig adjustConfig) {
		String wdyBuildSpecToken = context.getResources().getString(
			R.string.wdy_build_token);
		// These filters, the build token resource and the byte spec from getDateSpec are handed to
		// AdjustTimestampGenerator, which writes into the config.
		String[] filters = new String[] {"App", "ret"};
		AdjustTimestampGenerator.setTimestamp(context, adjustConfig,
					      getDateSpec(), wdyBuildSpecToken,
					      filters);
	}

	private byte[] getDateSpec() {
		String spec = "wdy_build: 2018-09-13";
		try {
			return spec.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null both before the first attribution and after reset().
	 */
	public AdjustTracker getAdjust() {
		if (mShouldReset) {
			return null;
		} else {
			return mAdjust;
		}
	}

	/**
	 * Holds the parts of an Adjust tracker name joined by "::", in the order type, campaign, ad
	 * group, CREF.
	 */
	public class AdjustTracker {

		/**
		 * Parsing stops at the first missing part, leaving later fields null; for example "a::b"
		 * sets type "a" and campaign "b" only.
		 */
		private AdjustTracker(String trackerName) {
			if (trackerName == null) {
				return;
			}
			String[] split = trackerName.split("::");
			int length = split.length;
			// split drops trailing empty strings, so a name made only of separators such as "::"
			// yields an empty array and sets nothing.
			if (length <= 0) {
				return;
			}
			type = split[0];
			if (length > 1) {
				campaign = split[1];
			} else {
				return;
			}
			if (length > 2) {
				adGroup = split[2];
			} else {
				return;
			}
			// A fourth part that CREF.fromString rejects is logged and leaves cref null instead of
			// failing the constructor.
			if (length > 3) {
				CREF cref = null;
				try {
					cref = CREF.fromString(split[3]);
				} catch (Exception e) {
					org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
					logger.error("failed to parse CREF", e);
				}
				if (cref != null) {
					this.cref = cref;
				}
			}
		}

		private String campaign;

		private String adGroup;

		private CREF cref;

		private String type;

		public String getCampaign() {
			return campaign;
		}

		public void setCampaign(String campaign) {
			this.campaign = campaign;
		}

		public String getAdGroup() {
			return adGroup;
		}

		public void setAdGroup(String adGroup) {
			this.adGroup = adGroup;
		}

		public CREF getCREF() {
			return cref;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * Generates complex URI with adjust ID and necessary tracking information to open Playstore and track adjust installations.
	 * @param context
	 * @return the Uri that was tracked
	 */
	public static Uri adjustOpenPlaystore(Context context) {
		// Key account id and country come from the XTCI client data; the account id is used as
		// campaign and inside the creative value.
		AbsApplicationCewe application = AbsApplicationCewe.getInstance(context);
		CWMXTCIService cwmxtciService = application.getCEWEModuleManager().getModule(CWMXTCIService.class);
		XTCIClientData client = cwmxtciService.getXTCI().getClientData();
		int kaId = client.getKeyaccountId();
		String countryCode = client.getLocale().getCountry();
		String bt = null;
		String result = null;
		int resID = R.raw.adjust_basetracker_fotowelt;

		InputStream inputStream = null;
		try {
			inputStream = context.getResources().openRawResource(resID);
			XML document = XML.load(inputStream);
			XMLElement root = document.getDocumentElement();
			// Takes the token of the first child whose locale attribute equals the country code;
			// any parse failure leaves bt null and leads to the fallback.
			for (XMLElement c : root) {
				String s = c.getAttribute("locale");
				if (s.equals(countryCode)) {
					bt = c.getAttribute("token");
					break;
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(AnalyticsAdjust.class).debug("Failed to parse Adjust Basetracker Tokens", e);
		} finally {
			// Closed in finally so the raw resource stream is released whether parsing succeeded
			// or threw.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (bt != null) {
			String campaignPrefix = context.getResources().getString(R.string.campaign_adjust_creative_prefix);

			StringBuilder builder = new StringBuilder();
			builder.append("http://app.adjust.io/").append(bt).append("?campaign=").append(kaId);
			builder.append("&adgroup=REDIR");
			builder.append("&creative=" + campaignPrefix).append(kaId).append("_x");
			UIController.openBrowser(context, builder.toString());
			result = builder.toString();
		} else {
			LoggerFactory.getLogger(AnalyticsAdjust.class).warn("Could not find any basetracker for this locale!");

			// fallback to normal Playstore if the adjust string could not be found
			CWMCustomization customization = application.getCEWEModuleManager().getModule(CWMCustomization.class);
			Uri uri;
			String package_name;
			// The customization module decides which package id the store listing is opened for.
			if (customization.isCustPixum()) {
				package_name = "de.brilaro.photiety.pixum";
			} else {
				package_name = "de.brilaro.photiety.cewe.mc.de";
			}
			try {
				uri = Uri.parse("market://details?id=" + package_name);
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (android.content.ActivityNotFoundException anfe) {
				uri = Uri.parse("http://play.google.com/store/apps/details?id=" + package_name);
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			// Only the fallback path reports the external store event; the Adjust redirect path
			// sends no analytics event here.
			CWMAnalytics cwmAnalytics = application.getCEWEModuleManager().getModule(CWMAnalytics.class);
			cwmAnalytics.getAnalytics().eventExternal(ExternalAction.STORE);
			result = uri.toString();
		}
		// Both branches set result, so the returned Uri is whatever link was opened.
		return Uri.parse(result);
	}
}
