/*
 * Caches whether push is enabled on the partner side, as decided by a forced-push configuration
 * flag or the XTCI ordering details. isPushEnabled combines that value with the local Firebase
 * setting. A single background thread fills the cache and retries after failures. Requests made
 * while that thread runs only wait for its result. initPush uses the result to switch
 * PushNotificationManager on or off.
 */
package de.brilaro.cewe.applib.core.utils.push;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;

import javax.annotation.Nullable;

public class TradingPartnerPushConfig {

	/**
	 * Non-null while a query thread runs; cleared under the class lock once a query succeeds.
	 */
	private static Thread hpPushUpdater;
	private static ConditionalBoolean hpPushEnabled = new ConditionalBoolean();
	private static long errorUpdateInterval = 30000;

	private static boolean queryPushNotifications(Context ctx) throws InterruptedException, XTCIException, XTCIServiceException {
		AbsApplicationCewe.getMSetup(ctx);

		// A forced-push flag in the configuration wins without asking the server.
		if (AbsApplicationCewe.getMConfiguration(ctx).getPhotoworldConfiguration().getForcePush()) {
			return true;
		}

		return AbsApplicationCewe.getXtciService(ctx).getOrderingDetails().getContent().getPushNotifications();
	}

	public static void clearHpPushCache() {
		hpPushEnabled.reset();
	}

	public static interface OnFinishedQuery {
		void onFinishedQuery(boolean isPushEnabledInHP);
	}

	private static synchronized void updateHpPushCache(final Context ctx, @Nullable OnFinishedQuery onFinishedQuery) {
		// A second caller never starts another query; when it has a callback, a helper thread
		// joins the running query and then reports the cached value.
		if (hpPushUpdater != null) {
			if (onFinishedQuery != null) {
				final Thread running = hpPushUpdater;
				Forked.fork(() ->
				{
					try {
						running.join();
						onFinishedQuery.onFinishedQuery(hpPushEnabled.get());
					} catch (InterruptedException interruptedException) {
					}
				});
			}
			return;
		}
		hpPushUpdater = Forked.fork(() ->
		{
			try {
				// Loops until a query succeeds. Each failure is logged and stores false, so
				// readers get a value meanwhile, then waits errorUpdateInterval (30000 ms) before
				// retrying. An interruption ends the thread silently without calling the callback.
				while (true) {
					try {
						hpPushEnabled.set(queryPushNotifications(ctx));
						synchronized (TradingPartnerPushConfig.class) {
							hpPushUpdater = null;
						}
						break;
					} catch (Throwable t) {
						Log.e(TradingPartnerPushConfig.class, t);
						hpPushEnabled.set(false);
						Thread.sleep(errorUpdateInterval);
					}
				}
				if (onFinishedQuery != null) {
					onFinishedQuery.onFinishedQuery(hpPushEnabled.get());
				}
			} catch (InterruptedException interruptedException) {
			}
		});
	}


	/**
	 * Returns the cached trading partner push setting, starting a background query if nothing is cached yet
	 * and no query is running.
	 */
	private static boolean tryGetHpPushEnabled(final Context ctx) throws InterruptedException {
		synchronized (hpPushEnabled) {
			if (!hpPushEnabled.isSet() && (hpPushUpdater == null)) {
				updateHpPushCache(ctx, null);
			}

			return hpPushEnabled.get();
		}
	}

	/**
	 * The && short-circuits, so the partner setting is looked up only when local Firebase auto
	 * init is on.
	 */
	public static boolean isPushEnabled(final Context ctx) throws InterruptedException {
		// local push preferences and HP settings
		return PushNotificationManager.isPushServiceEnabled(ctx) && TradingPartnerPushConfig.tryGetHpPushEnabled(ctx);
	}

	public static void initPush(final Context ctx) {
		// Starts or joins a query; once it finishes, Firebase push is enabled or disabled to match
		// the partner setting.
		updateHpPushCache(ctx, (firePushNotifications) -> PushNotificationManager.initPushService(ctx, firePushNotifications));
	}
}
