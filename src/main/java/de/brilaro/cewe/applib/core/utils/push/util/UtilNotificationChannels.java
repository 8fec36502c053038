/*
 * Brings the system's notification channels and groups in line with the XML definitions from
 * RawNotifications on API 26 and up. setupNotificationChannels first deletes channels and groups
 * whose ids are no longer configured, keeping the fallback channel id. It then creates every
 * configured group and channel. createDefaultNotificationChannel registers that fallback channel
 * on its own with high importance.
 */
package de.brilaro.cewe.applib.core.utils.push.util;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.push.config.RawNotificationChannel;
import de.brilaro.cewe.applib.core.utils.push.config.RawNotificationChannelGroup;
import de.brilaro.cewe.applib.core.utils.push.config.RawNotifications;
import de.brilaro.core.collections.Collections;

import java.util.Objects;
import java.util.Set;

public class UtilNotificationChannels
{
    /**
     * setupNotificationChannels adds this id to the ids it keeps, so its deletion pass never
     * removes the fallback channel made by createDefaultNotificationChannel.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL = "fcm_fallback_notification_channel";

    public static NotificationManager getNotificationManager(final Context context)
    {
        // requireNonNull turns a missing notification service into an immediate
        // NullPointerException here rather than a later failure at the caller.
        return Objects.requireNonNull((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static void setupNotificationChannels(final Context context)
    {
        // Channels and groups exist only from API 26 (O), so older devices have nothing to set up.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        final NotificationManager notificationManager = getNotificationManager(context);
        final RawNotifications rawNotifications = RawNotifications.getInstance(context);
        // Example: configured ids {orders, news} give the kept set {orders, news,
        // fcm_fallback_notification_channel}. An installed channel "promo" is then deleted, while
        // the fallback channel survives.
        final Set<String> notificationChannelIds = Collections.union(Collections.map(rawNotifications.getChannels(),
                                                                                    RawNotificationChannel::getId),
                                                                     java.util.Collections.singletonList(
                                                                             DEFAULT_NOTIFICATION_CHANNEL));
        // Delete all existing channels that are no longer configured
        for(final NotificationChannel existingChannel : notificationManager.getNotificationChannels())
        {
            if(!notificationChannelIds.contains(existingChannel.getId()))
            {
                notificationManager.deleteNotificationChannel(existingChannel.getId());
            }
        }
        final Set<String> notoficationChannelGroupIds = Collections.asSet(Collections.map(rawNotifications.getGroups(),
                                                                                          RawNotificationChannelGroup::getId));
        // Same with groups
        for(final NotificationChannelGroup existingGroup : notificationManager.getNotificationChannelGroups())
        {
            // On Android, deleting a group also deletes any channels still inside it.
            if(!notoficationChannelGroupIds.contains(existingGroup.getId()))
            {
                notificationManager.deleteNotificationChannelGroup(existingGroup.getId());
            }
        }

        // Groups are created before channels so that the group ids set on the channels already
        // exist.
        for(final RawNotificationChannelGroup group : rawNotifications.getGroups())
        {
            notificationManager.createNotificationChannelGroup(group.toAndroidNotificationChannelGroup(context));
        }

        for(final RawNotificationChannel channel : rawNotifications.getChannels())
        {
            // Creating an id that already exists doesn't reset the user's settings for that
            // channel; Android takes over only fields such as name and description.
            notificationManager.createNotificationChannel(channel.toAndroidNotificationChannel(context));
        }
    }

    /**
     * setupNotificationChannels keeps this channel but never creates it, so this must be called
     * for the fallback channel to exist.
     */
    public static void createDefaultNotificationChannel(final Context context)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        final String label = context.getString(R.string.fcm_fallback_notification_channel_label);
        final NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL,
                                                                           label,
                                                                           NotificationManager.IMPORTANCE_HIGH);
        getNotificationManager(context).createNotificationChannel(defaultChannel);
    }
}
