/*
 * Describes one notification channel read from the notifications XML and builds the platform
 * NotificationChannel from it on API 26 and up. The name and description may each be literal text
 * or a resource reference such as "@string/x", which UtilResourceReferences resolves against the
 * given Context when the channel is built. The id and group id are used exactly as written.
 */
package de.brilaro.cewe.applib.core.utils.push.config;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import de.brilaro.cewe.applib.core.utils.push.util.UtilResourceReferences;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import org.jetbrains.annotations.Nullable;

@Root(name = "channel")
public class RawNotificationChannel
{
    /**
     * Channel id; UtilNotificationChannels keeps every existing system channel whose id matches
     * one of these and deletes the others.
     */
    @Attribute
    String      id;
    /**
     * Literal text or a resource reference, resolved only in getName.
     */
    @Attribute
    String      name;
    @Attribute
    @Nullable
    String      description;
    /**
     * Must match the id of a configured group when set; null leaves the channel without a group.
     */
    @Attribute
    @Nullable
    String      groupId;
    @Attribute
    @Nullable
    String      importance;

    public String getId()
    {
        return id;
    }

    public String getName(final Context context)
    {
        return UtilResourceReferences.getText(context, name);
    }

    @Nullable
    public String getGroupId()
    {
        return groupId;
    }

    /**
     * A missing description stays null, because getText finds no reference in a null and returns
     * its input unchanged.
     */
    public String getDescription(final Context context)
    {
        return UtilResourceReferences.getText(context, description);
    }

    /**
     * Missing importance means default; an unknown word also gives IMPORTANCE_DEFAULT rather than
     * failing. Matching ignores case, so "High" and "high" are the same.
     */
    public int getImportance()
    {
        if(importance == null)
        {
            return NotificationManager.IMPORTANCE_DEFAULT;
        }

        switch(importance.toLowerCase())
        {
            case "none":
                return NotificationManager.IMPORTANCE_NONE;
            case "min":
                return NotificationManager.IMPORTANCE_MIN;
            case "low":
                return NotificationManager.IMPORTANCE_LOW;
            case "default":
                return NotificationManager.IMPORTANCE_DEFAULT;
            case "high":
                return NotificationManager.IMPORTANCE_HIGH;
            case "max":
                return NotificationManager.IMPORTANCE_MAX;
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationChannel toAndroidNotificationChannel(final Context context)
    {
        // Name and description are resolved through the Context each time this runs, so referenced
        // strings follow the resources of that Context, for example its locale.
        final NotificationChannel notificationChannel = new NotificationChannel(getId(), getName(context), getImportance());
        notificationChannel.setGroup(getGroupId());
        notificationChannel.setDescription(getDescription(context));
        return notificationChannel;
    }
}
