/*
 * Holds one clustered photo event (its title, time span and media ids) and converts arrays of
 * events to and from an XML document. An event is built from a ClusterOfClusters by turning each
 * media uri back into an Id and taking the earliest and latest media timestamps. The annotated
 * fields are what the XML carries. getRepresentativeImage is computed on demand from the media
 * list and cached in a field without an XML annotation.
 */
package de.brilaro.cewe.applib_book.maic.model;

import android.content.Context;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.obberix.calvin.clustering.data.Cluster;
import de.obberix.calvin.clustering.data.ClusterOfClusters;
import de.obberix.calvin.clustering.data.ClusterableMedia;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CDATAList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.Collections;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

@Root(name = "Event")
public class MaicEvent {

    @Attribute
    long mStartDate;

    @Attribute
    long mEndDate;

    @Attribute
    String mTitle;


    /**
     * Cache for getRepresentativeImage. It is null until computed, and stays null for an event
     * whose media dimensions could not be read.
     */
    transient Id mRepresentativeImage;

    @CDATAList(entry = "media")
    List<Id> mMediaList;

    MaicEvent() {

    }

    MaicEvent(ClusterOfClusters cls) {
        List<Id> ids = new ArrayList<>(64);
        for (Cluster cl : cls.getValues()) {
            // Each media uri is the JSON form of an Id written by MaicService.tryGetMedia, so
            // parsing it restores the original Id.
            ids.addAll(Collections.map(cl.getMedias(), cl1 -> Id.parse(cl1.getUri()).get()));

        }
        mMediaList = ids;


        // The extreme starting values let the first timestamp replace both. With timestamps 100,
        // 300 and 200 the span becomes 100 to 300. A cluster set without media leaves
        // Long.MAX_VALUE and Long.MIN_VALUE.
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (Cluster cl : cls.getValues()) {
            for (ClusterableMedia m : cl.getMedias()) {
                start = Math.min(start, m.getTimestamp());
                end = Math.max(end, m.getTimestamp());
            }
        }
        mStartDate = start;
        mEndDate = end;

        mTitle = cls.getName();
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the stored list itself, not a copy. An event whose list was never set gets a fresh
     * empty list on each call.
     */
    public synchronized List<Id> getMedia() {
        if (mMediaList != null) {
            return mMediaList;
        } else {
            return new ArrayList<>();
        }
    }

    public Date getStartDate() {
        return new Date(mStartDate);
    }

    public Date getEndDate() {
        return new Date(mEndDate);
    }

    /**
     * Picks the first landscape media in list order, for example the second of 600x800 and
     * 1024x768; a square image does not count. Media whose dimension lookup fails are logged and
     * skipped, after Interrupt.rethrow has had the chance to propagate an interruption.
     */
    public synchronized Id getRepresentativeImage(Context ctx) throws InterruptedException {
        if (mRepresentativeImage != null) {
            return mRepresentativeImage;
        } else {
            Id first = null;
            for (Id id : getMedia()) {
                try {
                    Dimension dim = UtilBitmap.getRotatedDimension(
                            SkiaGraphics.getInstance(),
                            AbsApplicationCewe.getDatasourcePool(ctx),
                            id,
                            VFS.getCache(), false).get();
                    if (first == null) {
                        first = id;
                    }
                    if (dim.getWidth() > dim.getHeight()) {
                        mRepresentativeImage = id;
                        return id;
                    }

                } catch (Throwable ex) {
                    Interrupt.rethrow(ex);
                    Log.e(getClass(), ex);
                }
            }
            //if we have not found a landscape image, fall back to the first media (if there is any)
            mRepresentativeImage = first;
            return first;
        }
    }


    public static Document marhshall(MaicEvent[] events) throws Exception {
        Document doc = XMLHelper.createDocument("MAICevents");

        XMLMarshaller m = new XMLMarshaller();
        for (MaicEvent e : events) {
            Element evE = doc.createElement("event");
            doc.getDocumentElement().appendChild(evE);
            m.marshal(evE, e);
        }

        return doc;
    }


    public static MaicEvent[] unmarhsall(Element root) throws Exception {
        ArrayList<MaicEvent> events = new ArrayList<>(64);

        XMLUnmarshaller m = new XMLUnmarshaller();
        // Walks the direct children only and skips text and comment nodes, so whitespace between
        // event elements is ignored. The element name is not checked.
        Node child = root.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                MaicEvent e = m.unmarshal((Element) child, MaicEvent.class);
                events.add(e);
            }
            child = child.getNextSibling();
        }
        return events.toArray(new MaicEvent[events.size()]);
    }
}
