/*
 * A broadcast receiver that hands every received intent to two other receivers in turn.
 */
package de.brilaro.cewe.applib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

import org.slf4j.LoggerFactory;

/*
* Forwards the install broadcast to the Adjust receiver and afterwards to the ReferralReceiver.
* */
public class InstallReceiver extends BroadcastReceiver {

	/**
	 * A new instance of each receiver is created on every broadcast, and both run in sequence on
	 * the same thread with the same context and intent. A throw from the Adjust receiver therefore
	 * keeps the referral receiver from running.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
		adjustReferrerReceiver.onReceive(context, intent);

		LoggerFactory.getLogger(getClass()).info("#### Install Receiver received");
		ReferralReceiver referralReceiver = new ReferralReceiver();
		referralReceiver.onReceive(context, intent);
	}
}
