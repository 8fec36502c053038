/*
 * Drives the push service and the referrer receiver directly, without starting the app's screens.
 * One test hands a built RemoteMessage to MyFirebaseMessagingService and checks the posted
 * notification and the activity its tap intent resolves to. The other broadcasts an install
 * referrer and reads back what ReferralReceiver's store kept.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import de.brilaro.cewe.applib.core.ReferralReceiver;
import de.brilaro.cewe.applib.core.utils.push.MyFirebaseMessagingService;
import de.brilaro.cewe.xtci.CREF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push messages and the install referrer, delivered to the manifest's service and receivers. */
@RunWith(RobolectricTestRunner.class)
public class PushAndReferrerJobsTest {

    @Test
    public void aPushMessageShowsANotificationThatOpensTheApp() {
        // The keys follow the FCM message layout: the gcm.notification entries become the
        // notification's title and body, and other keys such as deeplink travel as data.
        Bundle message = new Bundle();
        message.putString("from", "push");
        message.putString("gcm.notification.title", "Your photos are ready");
        message.putString("gcm.notification.body", "Order 123 can be picked up");
        message.putString("deeplink", "start");
        // onMessageReceived is called directly on the test thread, so the notification is already
        // posted when the call returns and no looper idling is needed.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Your photos are ready", n.extras.getString(Notification.EXTRA_TITLE));
        // a tap opens the app's activity with the message's data
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("start", open.getStringExtra("deeplink"));
        // Resolving through the package manager checks that the manifest routes this intent to the
        // app's activity.
        ResolveInfo target = app.getPackageManager().resolveActivity(open, 0);
        assertNotNull("no activity for " + open, target);
        assertEquals(ActivityCeweFotowelt.class.getName(), target.activityInfo.name);
    }

    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PushAndReferrerJobsTest.sandbox2") // the app's static set-up runs once per process
    public void theInstallReferrerIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        // The referrer is sent URL-encoded, and the package is set so only this app's receivers
        // get the broadcast.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dstore%26utm_term%3Dagency_cpc_search_spring_4711");
        app.sendBroadcast(referrer);
        // Idling the main looper delivers the broadcast before the store is read; without it the
        // store would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // A new CREFStore reads what the receiver saved under the store's tag, proving the value
        // was persisted and not only held in memory.
        CREF cref = new ReferralReceiver.CREFStore(app, ReferralReceiver.PLAYSTORE_TAG).getCREF();
        assertNotNull("no referrer kept", cref);
        assertEquals(Integer.valueOf(4711), cref.getKeyaccount());
    }
}
