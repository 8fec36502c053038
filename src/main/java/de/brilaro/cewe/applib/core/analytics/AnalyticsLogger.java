/*
 * A diagnostic delegate that writes a few analytics events to an SLF4J logger at trace level and
 * sends nothing elsewhere; events it does not override fall back to AbsAnalyticsCewe.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;

import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsLogger extends AbsAnalyticsCewe {

	/**
	 * Created in the constructor, so tracing works even before onCreate.
	 */
	private Logger mLogger;

	public AnalyticsLogger() {
		mLogger = LoggerFactory.getLogger(getClass());
	}

	@Override
	public void onCreate(Application applicationContext) {
		mLogger.trace("onCreate {}", applicationContext);
	}

	@Override
	public void eventActivityResume(Activity a) {
		mLogger.trace("eventActivityResume {}", a);
	}

	@Override
	public void eventActivityPause(Activity a) {
		mLogger.trace("eventActivityPause {}", a);
	}


	@Override
	public void eventCampaign(String campaignName) {
		mLogger.trace("eventCampaign {}", campaignName);
	}

	@Override
	public void eventPartnerSelection(int partnerId, PartnerSelectionType type) {
		mLogger.trace("eventPartnerSelection {} by {}", partnerId, type);
	}


	@Override
	public void eventNetworkProblem(Throwable cause) {
		mLogger.trace("eventNetworkProblem {}", cause);
	}

	@Override
	public void eventDFMSuccess(int numPages) {
		mLogger.trace("eventDFMSuccess {}", numPages);
	}

	@Override
	public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult result) {
		// A null result logs nothing; otherwise one trace line is written per purchase with its
		// bill sum.
		if (result != null) {
			for (XTCIFulfillmentProcessor.XTCIPurchase purchase : result.getPurchases()) {
				mLogger.trace("eventXTCIOrderSuccess {}", purchase.getBillSum());
			}
		}
	}

	@Override
	public void reset() {

	}

	@Override
	public void eventH264VideoOrdered() {
		mLogger.trace("eventH264VideoOrdered");
	}
}
