/*
 * Coordinates push notifications across Firebase, the XTCI backend service and the system
 * notification settings. initPushService switches Firebase auto init. Then, on a background
 * executor created on first use, it either fetches the token and registers it through
 * setPushToken, or unregisters it and deletes the Firebase instance id. setPushToken forwards null
 * whenever auto init is off. verifyPermission leads the user to the app's system settings when
 * notifications are blocked. The XTCI status methods read and write the account's order-status
 * push flag.
 */
package de.brilaro.cewe.applib.core.utils.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.push.util.UtilNotificationChannels;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.PusheventsResponse;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.dsError.UtilDSError;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;
import std.concurrent.Exec;

/**
 * all push related tasks
 */
public class PushNotificationManager {
	/**
	 * Created lazily by fork; every forked push task goes through this single executor.
	 */
	private static ForkedExecutorService forkedExecutorService;
	/**
	 * Makes notification channels get set up at most once per process, even when initPushService
	 * enables push repeatedly or from several threads.
	 */
	private static AtomicBoolean setupDone = new AtomicBoolean();

	/**
	 * whether Firebase messaging auto init is enabled
	 */
	public static boolean isPushServiceEnabled(Context ctx) {
		// Any failure is passed to crashOnce under a fixed key and treated as disabled.
		try {
			return FirebaseMessaging.getInstance().isAutoInitEnabled();
		} catch (Throwable t) {
			AbsApplicationCewe.crashOnce(ctx, "IS_PUSH_ENABLED_FAILURE", t);
			return false;
		}
	}

	static void setPushToken(Context ctx, String pushToken) {
		AbsApplicationCewe.onXtciService(ctx, (svc) -> {
			String finalToken = pushToken;
			if (!isPushServiceEnabled(ctx)) {
				finalToken = null; // reset token when user disabled it
			}
			String finalToken1 = finalToken;
			// The backend update is forked off the service callback; failures are only logged, not
			// retried here.
			fork(() -> {
				try {
					svc.updatePushToken(finalToken1);
				} catch (XTCIException | XTCIServiceException xtciServiceException) {
					LoggerFactory.getLogger(PushNotificationManager.class).warn("could not refresh push token", xtciServiceException);
				}
			});
		});
	}

	/**
	 * Enables or disables Firebase auto init and, in the background, registers the push token or unbinds and deletes it.
	 */
	public static void initPushService(Context ctx, boolean firePushNotifications) {
		try {
			FirebaseMessaging.getInstance().setAutoInitEnabled(firePushNotifications);
			fork(() -> {
				if (firePushNotifications) {
					if (setupDone.compareAndSet(false, true)) {
						UtilNotificationChannels.setupNotificationChannels(ctx);
					}
					try {
						// The token fetch goes through Interrupt.withExponentialBackoff; if that
						// still ends in interruption or failure, no token is registered.
						setPushToken(ctx, Interrupt.withExponentialBackoff(12, () -> PushNotificationManager.getPushToken(ctx)));
					} catch (InterruptedException | ExecutionException interruptedException) {
						//nothing to do
					}
				} else {
					setPushToken(ctx, null); //will unbind any bound push token
					try {
						// Deleting the instance id goes through the same backoff helper, and a
						// failure is only logged.
						Interrupt.withExponentialBackoff(12, FirebaseInstanceId.getInstance()::deleteInstanceId);
					} catch (InterruptedException | IOException interruptedException) {
						LoggerFactory.getLogger(PushNotificationManager.class).warn("could not delete push token", interruptedException);
					}
				}
			});
		} catch (Throwable t) {
			// Firebase errors here are reported under the same key as in isPushServiceEnabled.
			AbsApplicationCewe.crashOnce(ctx, "IS_PUSH_ENABLED_FAILURE", t);
		}
	}

	@Nullable
	@NotInMain
	public static String getPushToken(Context ctx) throws InterruptedException, ExecutionException {
		// Waits on the calling thread until one of Firebase's listeners completes the future. When
		// auto init is off, it returns null without asking Firebase.
		if (isPushServiceEnabled(ctx)) {
			SettableFuture<String> future = SettableFuture.create();
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnSuccessListener((result) -> future.set(result.getToken()))
					.addOnFailureListener((e) -> {
						LoggerFactory.getLogger(PushNotificationManager.class).error("could not fetch push token", e);
						future.setException(e);
					});
			return future.get();
		} else {
			return null;
		}
	}

	private static void fork(@NotNull Runnable runnable) {
		if (forkedExecutorService == null) {
			forkedExecutorService = new ForkedExecutorService(1, new ThreadGroup("push manager"));
		}
		forkedExecutorService.execute(runnable);
	}

	public static boolean hasPermission(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	public static void verifyPermission(final Context ctx, final Runnable granted, final Runnable denied) {
		// Already allowed: granted runs at once on the calling thread and no dialog is shown.
		if (hasPermission(ctx)) {
			granted.run();
			return;
		}

		final DialogBuilderMessage builder = Dlg.buildMessage(ctx)
				.setTitle(R.string.push_notification_title)
				.setMessage(R.string.push_notification_denied);
		// The denied callback runs once, in the background, as the settings button's callbacks do.
		builder.addButtonCancel((dlg) -> {
			dlg.dismiss();
			Exec.inBackground()
					.submit(() -> {
						Exec.inMain().submit(dlg::dismiss);
						denied.run();
					});
		});
		builder.addButton(R.string.button_settings, (dlg) -> {
			dlg.dismiss();
			// After opening the app's settings screen, the background task waits via
			// waitForActivity and then checks the permission again, so the callback reflects what
			// the user changed there. Errors while waiting are ignored and the check still runs.
			Exec.inBackground()
					.submit(() -> {
						Exec.inMain().submit(dlg::dismiss);
						Intent intent = new Intent();
						intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
						intent.setData(uri);

						try {
							UtilsAndroid.waitForActivity(ctx, intent, 4508);
						} catch (Exception e) {
							//nothing to do
						}

						if (hasPermission(ctx)) {
							granted.run();
						} else {
							denied.run();
						}
					});
		});


		// Not cancelable, so the back key cannot close the dialog without a button callback.
		builder.setCancelable(false);
		builder.create().show();
	}

	//xtci related methods
	public static class StatusResult {
		public boolean permissionGranted = false;
		public boolean xtciOrderPushEnabled = false;

		public StatusResult(boolean permissionGranted, boolean xtciOrderPushEnabled) {
			this.permissionGranted = permissionGranted;
			this.xtciOrderPushEnabled = xtciOrderPushEnabled;
		}
	}

	public static StatusResult getXTCIPushStatus(Context context, XTCIService xtciService) throws InterruptedException {
		// Without the system permission, the backend is not queried and both flags are false.
		if (!hasPermission(context)) {
			return new StatusResult(false, false);
		}

		// Connects the service if needed, then reads the order-status push event; missing content
		// or a missing order-status entry counts as disabled.
		boolean enabled = UtilDSError.handleErrorsOrInterrupt(context, () -> {
			if (!xtciService.isConnected()) {
				xtciService.connect();
			}
			try {
				PusheventsResponse pushevents = xtciService.getBackingXTCI().getPushevents(xtciService.getServerData(), xtciService.getSession());
				return pushevents.getContent() != null && pushevents.getContent().getOrderStatus() != null && pushevents.getContent().getOrderStatus().isValue();
			} catch (XTCIException e) {
				if (e.getErrorcode() == 22) { //error 22 is treated as push events disabled
					return false;
				}
				throw e;
			}
		});
		return new StatusResult(true, enabled);
	}

	public static StatusResult setXTCIPushStatus(Context context, XTCIService xtciService, boolean enabled) throws InterruptedException {
		// Connects if needed before the update.
		UtilDSError.handleErrorsOrInterrupt(context, () -> {
			if (!xtciService.isConnected()) {
				xtciService.connect();
			}
			xtciService.getBackingXTCI().updatePushevents(xtciService.getServerData(), xtciService.getSession(), enabled, false, false);
		});
		// Re-reads through getXTCIPushStatus, so the returned flags come from the server rather
		// than echoing enabled, and the permission is checked afresh.
		return getXTCIPushStatus(context, xtciService);
	}
}
