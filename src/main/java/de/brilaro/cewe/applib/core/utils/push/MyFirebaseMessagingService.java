/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages are logged, and those with a
 * notification part are shown as a system notification. New registration tokens go to
 * PushNotificationManager. showNotification gathers the channel, icon, colour, texts, default
 * sound and a tap intent from the message, then posts the notification.
 */
package de.brilaro.cewe.applib.core.utils.push;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.push.util.UtilNotificationChannels;
import de.brilaro.cewe.applib.core.utils.push.util.UtilResourceReferences;

import java.util.Map;
import java.util.Objects;

import org.slf4j.LoggerFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        LoggerFactory.getLogger(MyFirebaseMessagingService.class).debug("From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            LoggerFactory.getLogger(MyFirebaseMessagingService.class).debug("Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            LoggerFactory.getLogger(MyFirebaseMessagingService.class).debug("Message Notification Title: " + remoteMessage.getNotification().getTitle());
            LoggerFactory.getLogger(MyFirebaseMessagingService.class).debug("Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage);
        }
    }

    @DrawableRes
    private int getSmallIcon(String fallbackResource, @DrawableRes int ico) {
        // Null or the literal "myicon" keeps the default icon passed as ico.
        if (fallbackResource == null || fallbackResource.equals("myicon")) {
            return ico;
        }

        // try loading resource
        final String prefix = "@drawable/";
        // Bare names get the "@drawable/" prefix, so "star" is looked up as "@drawable/star". An
        // identifier of 0 means not found and falls back to ico.
        fallbackResource = !UtilResourceReferences.isReference(fallbackResource) ? prefix + fallbackResource : fallbackResource;
        final int resId = UtilResourceReferences.getIdentifier(this, fallbackResource);
        return resId != 0 ? resId : ico;
    }

    private PendingIntent getContentIntent(RemoteMessage remoteMessage) {
        // Targets an activity through an action string, limited to this app's package. Every data
        // entry of the message becomes a string extra, so the opened screen receives the payload.
        final Intent intent = new Intent("de.obberix.cewefotowelt.INTERNAL");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        for (final Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // A time-based request code keeps notifications sent at different moments from sharing one
        // PendingIntent, whose extras would otherwise come from an earlier message. FLAG_ONE_SHOT
        // lets the intent fire once.
        return PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private String getChannelId(RemoteMessage remoteMessage) {
        // Reads the channel id from the message's intent extras; requireNonNull throws if there
        // are none. When the message names no channel, the fallback id is used and the default
        // channel is created first, so posting to it works.
        final String channelId = Objects.requireNonNull(remoteMessage.toIntent().getExtras()).getString("gcm.notification.android_channel_id", "fcm_fallback_notification_channel");
        if (channelId.equals("fcm_fallback_notification_channel")) {
            UtilNotificationChannels.createDefaultNotificationChannel(this);
        }
        return channelId;
    }

    private void showNotification(RemoteMessage remoteMessage) {
        // Checked again because the notification part is read several times below.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        final String channelId = getChannelId(remoteMessage);

        final int smallIcon = getSmallIcon(remoteMessage.getNotification().getIcon(), R.drawable.ico_notification_info);
        final int color = ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.cd_main);
        final String tag = remoteMessage.getNotification().getTag();
        final String title = remoteMessage.getNotification().getTitle();
        final String message = remoteMessage.getNotification().getBody();
        final Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final PendingIntent contentIntent = getContentIntent(remoteMessage);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(smallIcon)
                        .setColor(color)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setSound(sound)
                        .setContentIntent(contentIntent);

        if (tag != null) {
            // A tagged notification uses id 0, so later messages with the same tag replace it.
            // Untagged ones get an id from SystemClock.currentThreadTimeMillis and usually appear
            // separately.
            UtilNotificationChannels.getNotificationManager(MyFirebaseMessagingService.this).notify(tag, 0, builder.build());

        } else {
            UtilNotificationChannels.getNotificationManager(MyFirebaseMessagingService.this).notify((int) SystemClock.currentThreadTimeMillis(), builder.build());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LoggerFactory.getLogger(MyFirebaseMessagingService.class)
                .debug("push token received");
        // Registration with the backend happens asynchronously; setPushToken sends null instead
        // when push is disabled.
        PushNotificationManager.setPushToken(this, token);

    }
}
