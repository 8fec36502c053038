/*
 * Describes one notification channel group read from the notifications XML and builds the platform
 * NotificationChannelGroup on API 26 and up. The name may be literal text or a resource reference
 * resolved by UtilResourceReferences. The id is used as given and is the value that channels name
 * as their group id.
 */
package de.brilaro.cewe.applib.core.utils.push.config;

import android.app.NotificationChannelGroup;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import de.brilaro.cewe.applib.core.utils.push.util.UtilResourceReferences;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "group")
public class RawNotificationChannelGroup
{
    @Attribute
    String id;
    @Attribute
    String name;

    public String getId()
    {
        return id;
    }

    public String getName(final Context context)
    {
        return UtilResourceReferences.getText(context, name);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationChannelGroup toAndroidNotificationChannelGroup(final Context context)
    {
        return new NotificationChannelGroup(getId(), getName(context));
    }
}
