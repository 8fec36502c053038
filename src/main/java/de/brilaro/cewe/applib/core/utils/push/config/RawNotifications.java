/*
 * Holds the channel and group definitions parsed from the raw notifications resource as one lazily
 * created instance per process. The first getInstance call loads the document with XMLHelper and
 * lets XMLUnmarshaller fill the lists of that same object. Later calls return the cached object
 * without reading the resource again.
 */
package de.brilaro.cewe.applib.core.utils.push.config;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

@Root(name = "notifications")
public class RawNotifications
{
    private static RawNotifications instance = null;
    /**
     * Both lists start empty, so the getters return a list rather than null until unmarshalling
     * fills them.
     */
    @ElementList(entry = "channel")
    List<RawNotificationChannel> channels   = new ArrayList<>();
    @ElementList(entry = "group")
    List<RawNotificationChannelGroup> groups     = new ArrayList<>();

    public List<RawNotificationChannel> getChannels()
    {
        return channels;
    }

    public List<RawNotificationChannelGroup> getGroups()
    {
        return groups;
    }

    /**
     * Any failure while loading or mapping is wrapped in an IOException, so callers handle a
     * single failure type.
     */
    private void readXml(final InputStream in) throws IOException
    {
        try
        {
            final Document doc = XMLHelper.load(in);
            new XMLUnmarshaller().unmarshallTarget(doc.getDocumentElement(), this);
        }
        catch(Exception e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Synchronized so that two threads can't both see a null instance and parse the file twice; a
     * read failure surfaces as an unchecked RuntimeException.
     */
    public static synchronized RawNotifications getInstance(final Context context)
    {
        if(instance == null)
        {
            instance = new RawNotifications();
            try
            {
                final InputStream in = context.getResources().openRawResource(R.raw.notifications);
                instance.readXml(in);
            }
            catch(IOException e)
            {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }
}
