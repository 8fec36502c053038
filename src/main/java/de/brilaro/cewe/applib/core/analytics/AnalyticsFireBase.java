/*
 * Sends a subset of analytics events to Firebase Analytics. Campaign funnel steps become named
 * Firebase events, campaign start also sets four user properties, and a successful order becomes a
 * purchase event carrying total, currency and joined order ids. onCreate must run first, since it
 * obtains the FirebaseAnalytics instance every other method uses and switches collection on. The
 * activity and reset hooks do nothing here.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.i18n.Money;

import org.slf4j.LoggerFactory;

public class AnalyticsFireBase extends AbsAnalyticsCewe {

	/**
	 * Null until onCreate; any event before that would fail with a NullPointerException.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	private Application mApplication;

	@Override
	public void onCreate(Application applicationContext) {
		mApplication = applicationContext;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);
		enableAnalytics();
	}

	@Override
	public void eventCampaignStarted(String campaignID, String keyAccount, String country, String cref) {
		// User properties are set before logEvent so they are already in place when
		// campaign_started is logged.
		mFirebaseAnalytics.setUserProperty("campaign_id", campaignID);
		mFirebaseAnalytics.setUserProperty("campaign_country", country);
		mFirebaseAnalytics.setUserProperty("campaign_cref", cref);
		mFirebaseAnalytics.setUserProperty("campaign_keyaccount", keyAccount);

		LoggerFactory.getLogger(getClass()).info("Campaign-Start logged");
		mFirebaseAnalytics.logEvent("campaign_started", new Bundle());
	}

	@Override
	public void eventCampaignWelcome() {
		LoggerFactory.getLogger(getClass()).info("Campaign_welcome logged");
		mFirebaseAnalytics.logEvent("campaign_welcome", new Bundle());
	}

	@Override
	public void eventCampaignShowProduct() {
		LoggerFactory.getLogger(getClass()).info("Campaign_showproduct logged");
		mFirebaseAnalytics.logEvent("campaign_showproduct", new Bundle());
	}

	@Override
	public void eventCampaignEditor() {
		LoggerFactory.getLogger(getClass()).info("Campaign_editor logged");
		mFirebaseAnalytics.logEvent("campaign_editor", new Bundle());
	}

	@Override
	public void eventCampaignIntoCart() {
		LoggerFactory.getLogger(getClass()).info("Campaign_intocart logged");
		mFirebaseAnalytics.logEvent("campaign_intocart", new Bundle());
	}

	@Override
	public void eventCampaignOrderBegin() {
		LoggerFactory.getLogger(getClass()).info("Campaign_login logged");
		mFirebaseAnalytics.logEvent("campaign_login", new Bundle());
	}

	@Override
	public void eventCampaignOrderDone() {
		LoggerFactory.getLogger(getClass()).info("Campaign_ordered logged");
		mFirebaseAnalytics.logEvent("campaign_ordered", new Bundle());
	}

	@Override
	public void eventCampaignLogin(boolean allreadyRegistered) {
		Bundle bundle = new Bundle();
		// The boolean is sent as the string "true" or "false".
		bundle.putString("user_registered", allreadyRegistered + "");
		LoggerFactory.getLogger(getClass()).info("Campaign_login (user_registered:" + allreadyRegistered + " logged");
		mFirebaseAnalytics.logEvent("campaign_login", bundle);
	}

	@Override
	public void eventCampaignPurchaseCompleted() {
		LoggerFactory.getLogger(getClass()).info("Campaign_complete logged");
		mFirebaseAnalytics.logEvent("campaign_complete", new Bundle());

	}

	@Override
	public void eventXTCIOrderSuccess(final XTCIFulfillmentProcessor.PurchaseResult result) {
		Bundle bundle = new Bundle();
		// Bill sums are accumulated with Money.add, starting from the first purchase; with no
		// purchases sum stays null and the currency and value block is skipped.
		Money sum = null;
		for (XTCIFulfillmentProcessor.XTCIPurchase purchase : result.getPurchases()) {
			if (sum == null) {
				sum = purchase.getBillSum();
			} else {
				sum = sum.add(purchase.getBillSum());
			}
		}

		if (sum != null) {
			try {
				bundle.putString("currency", sum.getCurrency().getISOCode());
				// formatMoney turns the cent total into a decimal string that Double.valueOf
				// parses, so 1234 cents becomes "12.34" and then 12.34; a failure is only logged.
				bundle.putDouble("value", Double.valueOf(formatMoney(sum)));
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).error("Could not track money", e);
			}
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Order ids are joined with "_" in purchase order, so ids 11 and 12 give "11_12"; no
		// purchases give an empty transaction_id.
		for (XTCIFulfillmentProcessor.XTCIPurchase purchase : result.getPurchases()) {
			if (first) {
				first = false;
			} else {
				sb.append("_");
			}
			sb.append(purchase.getOrderId());
		}

		// Runs when nothing was summed or the currency could not be stored, so the event still
		// carries currency "" and value 0.0.
		if (bundle.getString("currency") == null) {
			bundle.putString("currency", "");
			bundle.putDouble("value", 0.0);
		}
		bundle.putString("transaction_id", sb.toString());
		LoggerFactory.getLogger(getClass()).info("Ecommerce_purchase logged");
		mFirebaseAnalytics.logEvent("ecommerce_purchase", bundle);
	}

	@Override
	public void eventCampaignFinished() {
		LoggerFactory.getLogger(getClass()).info("Campaign_finished logged");
		mFirebaseAnalytics.logEvent("campaign_finished", new Bundle());
	}

	@Override
	public void eventCampaignCustomTesting(String action, String data) {
		Bundle bundle = new Bundle();
		bundle.putString("currency", "EUR");
		bundle.putDouble("value", 13.37);
		bundle.putString("transaction_id", "testy");
		LoggerFactory.getLogger(getClass()).info("ecommerce_purchase logged");
		mFirebaseAnalytics.logEvent("ecommerce_purchase", bundle);
	}

	@Override
	public void reset() {

	}

	private void enableAnalytics() {
		// Called from onCreate, so collection is switched on each time this delegate is
		// initialised.
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
	}

	private void disableAnalytics() {
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
	}

	// formats the cent value as "units.cents" with two fraction digits
	private String formatMoney(Money sum) {
		if (sum == null) {
			return "";
		}
		// Integer division and remainder split the cents, and the remainder is padded to two
		// digits: 1205 gives intPart 12 and fracPart 5, hence "12.05".
		long cents = sum.getValue();
		int intPart = (int) (cents / 100L);
		int fracPart = (int) Math.abs(cents % 100L);
		return intPart + "." + (fracPart < 10 ? "0" + fracPart : "" + fracPart);
	}

	@Override
	public void eventActivityPause(Activity a) {

	}

	@Override
	public void eventActivityResume(Activity a) {

	}

}
