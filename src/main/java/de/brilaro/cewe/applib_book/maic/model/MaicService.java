/*
 * Finds the images under a set of data-source folders, groups them into events with a clustering
 * service on a background thread, and hands the result to readers through an XML file in the app
 * cache. recluster snapshots the sources and starts doCluster. doCluster walks folders in parallel
 * with getMediaRecursively and tryGetMedia, waits for all tasks, then clusters and sorts the
 * events newest first. setEvents writes the file and records any error. getEvents blocks on the
 * mEvents monitor until the file loads or an error is stored.
 */
package de.brilaro.cewe.applib_book.maic.model;

import android.content.Context;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.obberix.calvin.DefaultReverseGeocoder;
import de.obberix.calvin.clustering.ClusteringService;
import de.obberix.calvin.clustering.DefaultClusteringService;
import de.obberix.calvin.clustering.data.ClusterOfClusters;
import de.obberix.calvin.clustering.data.ClusterableMedia;
import de.obberix.calvin.clustering.data.Coordinate;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib_book.MaicApplication;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.log.Log;
import de.brilaro.ds.mediastore.DTLocation;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Document;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;

public class MaicService {
    /**
     * Monitor and holder for the latest result. getEvents waits on it, and setEvents replaces its
     * value and mMaicError under its lock.
     */
    final ConditionalValue<MaicEvent[]> mEvents = new ConditionalValue<>();
    /**
     * Last clustering failure, thrown by getEvents when no events file can be loaded. Every
     * setEvents call with a null error clears it.
     */
    MaicException mMaicError;

    Thread mClusteringThread;

    DataSourcePool mDataSources;
    Id[] mClusterSources = new Id[0];
    Coordinate mHomePoint;
    /**
     * Pool size of the executor that doCluster uses to list folders and read media in parallel.
     */
    int mMaxRecursingThreads = 4;
    /**
     * All clustering threads run in this group so destroy can interrupt them together.
     */
    ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), MaicService.class.getName());
    static Thread mSetupMaic;
    Context mContext;
    FileStore mFileStore;

    public MaicService(Context ctx) {
        mContext = ctx;
        mFileStore = new FileStore(ctx);
    }

    /**
     * Sets the data sources and the home coordinate. A coordinate of (0, 0) leaves the home point unset.
     */
    public synchronized void init(DataSourcePool ds, double latitude, double longitude) {
        // A later call with (0, 0) keeps any home point set earlier rather than clearing it.
        mDataSources = ds;
        if (latitude != 0 || longitude != 0) {
            mHomePoint = new Coordinate(latitude, longitude);
        }
    }

    public void resetEvents() {
        setEvents(null, null);
    }

    public synchronized void addClusterSource(Id id) {
        mClusterSources = Arrays.cow(mClusterSources, items -> items.add(id));
    }

    public synchronized void recluster(boolean resetEvents) {
        if (resetEvents) {
            resetEvents();
        }
        // Reads the sources and pool while holding the lock, so the background run works on one
        // consistent snapshot even if addClusterSource runs meanwhile.
        final DataSourcePool ds = mDataSources;
        final Id[] sources = mClusterSources;

        // switchThread is given the previous clustering thread along with the new task. An
        // interrupted run ends without calling setEvents, so stored events and errors stay as they
        // were.
        mClusteringThread = ThreadUtils.switchThread(mThreads, mClusteringThread, () -> {
            final DefaultClusteringService service = new DefaultClusteringService(mHomePoint,
                    new DefaultReverseGeocoder(mContext));
            try {
                MaicEvent[] events = doCluster(mMaxRecursingThreads, ds, sources, service);
                setEvents(events, null);
            } catch (InterruptedException ex) {
                // swallow
            } catch (MaicException ex) {
                Log.e(MaicService.class, ex);
                // Storing the error with null events lets waiting getEvents callers throw it
                // instead of waiting further.
                setEvents(null, ex);
            }
        });
    }

    protected static MaicEvent[] doCluster(int maxRecursingThreads, DataSourcePool ds, Id[] sources,
                                           ClusteringService service) throws MaicException, InterruptedException {
        ForkedExecutorService ex = new ForkedExecutorService(maxRecursingThreads,
                new ThreadGroup(MaicService.class.getName() + ".doCluster"));
        try {
            Log.d(MaicService.class, "Starting clustering");
            List<ClusterableMedia> media = new ArrayList<>(64);
            AtomicReference<Throwable> error = new AtomicReference<>();
            for (Id id : sources) {
                getMediaRecursively(ds, id, ex, media, error);
            }

            // Waits on the executor's monitor until its thread count drops to zero. This ensures
            // every listing and media task, including those queued by nested folders, has finished
            // before the list is read.
            synchronized (ex) {
                while (true) {
                    if (ex.getNumThreads() <= 0) {
                        break;
                    }
                    ex.wait();
                }
            }

            // A recorded task error is thrown here so the outer catch converts it like any other
            // failure.
            if (error.get() != null) {
                throw error.get();
            }

            int mediaCount = media.size();
            Log.d(MaicService.class, "Got " + mediaCount + " media");
            List<ClusterOfClusters> result = service.cluster(media);
            Log.d(MaicService.class, "Got " + (result != null ? result.size() : 0) + " events");
            Interrupt.check();
            if (result != null) {
                // Negating the comparison orders events by descending mean time. Means of 10, 30
                // and 20 give the order 30, 20, 10.
                Collections.sort(result, new Comparator<ClusterOfClusters>() {
                    @Override
                    public int compare(ClusterOfClusters lhs, ClusterOfClusters rhs) {
                        return -new Long(lhs.getMeanTime()).compareTo(rhs.getMeanTime());
                    }
                });
                final List<MaicEvent> events = std.Collections.map(result, MaicEvent::new);
                return events.toArray(new MaicEvent[events.size()]);
            } else {
                return new MaicEvent[0];
            }
        } catch (Throwable th) {
            Log.e(MaicService.class, th);
            // An interruption stops the executor's tasks and surfaces as InterruptedException.
            // Every other failure is wrapped in a MaicException for recluster to store.
            if (Interrupt.isInterrupt(th)) {
                ex.shutdownNow();
                throw new InterruptedException();
            } else {
                throw new MaicException(th);
            }
        }
    }

    protected static void getMediaRecursively(final DataSourcePool ds, Id id, Executor ex,
                                              final List<ClusterableMedia> result,
                                              final AtomicReference<Throwable> error) {
        String json = id.toJson();
        Log.d(MaicService.class, "Retrieving media in " + json);
        // Regular files become tasks that build a media entry, and folders become tasks that
        // recurse with the same executor, result list and error slot. Entries of other types are
        // ignored.
        for (DTO item : DS.list(ds, id).get()) {
            switch (item.get(DTEntryType.class).get()) {
                case Regular:
                    ex.execute(() -> {
                        // Once an error is recorded, remaining media tasks do nothing.
                        if (error.get() != null) {
                            return;
                        }
                        try {
                            ClusterableMedia ce = tryGetMedia(ds, item);
                            if (ce != null) {
                                // Tasks run in parallel, so additions to the shared list are
                                // serialized on the list itself.
                                synchronized (result) {
                                    result.add(ce);
                                }
                            }
                        } catch (Throwable ght) {
                            // A failing media item is only logged and does not reach the error
                            // slot, so clustering continues without it.
                            Log.e(MaicService.class, ght);
                        }
                    });
                    break;
                case Directory:
                    ex.execute(() -> getMediaRecursively(ds, item.get(DTId.class).get(), ex, result, error));
                    break;
            }
        }
    }

    /**
     * Falls back in order: the taken-at value if positive, else the EXIF original date if
     * positive, else the last-modified date. A missing taken-at reads as -1 and so moves on to
     * EXIF.
     */
    protected static long getTimestamp(DataSourcePool ds, DTO item, AtomicReference<ImageInfo> imgInfoCache) {
        long timestamp = item.get(DTTakenAt.class).get(-1L);
        if (timestamp > 0) {
            return timestamp;
        } else {
            MetaTags.IExifRead exif = getImageInfo(ds, item, imgInfoCache).getExif();
            long exifTime = exif != null ? exif.getDateTimeOriginal() : 0;
            if (exifTime > 0) {
                return exifTime;
            } else {
                return item.get(DTLastMod.class).get();
            }
        }
    }

    protected static Coordinate getCoordinate(DataSourcePool ds, DTO item, AtomicReference<ImageInfo> imgInfoCache) {
        Coordinate c;
        if (item.get(DTLocation.class).isOk()) {
            DTLocation.ILocation loc = item.get(DTLocation.class).get();
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            // A location of exactly (0, 0) counts as unknown, matching how init treats the home
            // point.
            if (lat != 0 || lng != 0) {
                c = new Coordinate(lat, lng);
            } else {
                c = null;
            }
        } else {
            c = null;
        }
        return c;
    }


    protected static String getCameraModel(DataSourcePool ds, DTO item, AtomicReference<ImageInfo> imgInfoCache) {
        return null; //not yet implemented
    }

    protected static ImageInfo getImageInfo(DataSourcePool Ds, DTO item, AtomicReference<ImageInfo> imgInfoCache) {
        // Loads the image info once per item and keeps it in the per-item cache, so later lookups
        // for the same item reuse it.
        if (imgInfoCache.get() == null) {
            imgInfoCache.set(UtilBitmap.getImageInfo(
                    SkiaGraphics.getInstance(), Ds, item.get(DTId.class).get(), false
                ).get());
        }
        return imgInfoCache.get();
    }

    private static ClusterableMedia tryGetMedia(DataSourcePool ds, DTO item) throws MaicException {
        // Items whose dimension cannot be determined, and files whose path is not guessed as an
        // image, yield null and are left out of clustering.
        Dimension dim = UtilBitmap.getRotatedDimension(item);
        if (dim != null) {
            try {
                File lf = item.get(DTLocalFile.class).get();
                if (DTMimeType.MimeType.guess(lf.getAbsolutePath()) == DTMimeType.MimeType.Image) {
                    AtomicReference<ImageInfo> imgInfoCache = new AtomicReference<>();
                    long timestamp = getTimestamp(ds, item, imgInfoCache);
                    // The id is stored as JSON in the uri field, which MaicEvent later parses back
                    // into an Id.
                    return new ClusterableMedia(item.get(DTId.class).get().toJson(),
                            timestamp,
                            dim.getWidth(),
                            dim.getHeight(),
                            getCoordinate(ds, item, imgInfoCache),
                            getCameraModel(ds, item, imgInfoCache)
                    );
                } else {
                    return null;
                }
            } catch (Throwable ht) {
                throw new MaicException(ht);
            }
        } else {
            return null;
        }
    }

    /**
     * The parameter shadows the field: mEvents is the new array, and this.mEvents is the shared
     * holder. A null array leaves any existing file in place, so getEvents still loads the events
     * written before.
     */
    protected void setEvents(MaicEvent[] mEvents, MaicException e) {
        if (mEvents != null) {
            // Writing happens before the holder is updated, so a reader woken afterwards finds the
            // new file.
            mFileStore.write(mEvents);
        }

        synchronized (this.mEvents) {
            this.mEvents.reset();
            this.mEvents.set(mEvents);
            mMaicError = e;
        }
    }

    /**
     * Reads from the file store, not from memory, and waits until a load succeeds or an error is
     * stored, which is then thrown.
     */
    public MaicEvent[] getEvents() throws InterruptedException, MaicException {
        // A missing or unreadable file counts as not ready, so the loop then throws a stored error
        // or waits. wait releases the monitor so setEvents can proceed.
        synchronized (mEvents) {
            MaicEvent[] result = null;
            while (result == null) {
                result = mFileStore.load();
                if (result != null) {
                    return result;
                } else if (mMaicError != null) {
                    throw mMaicError;
                } else {
                    mEvents.wait();
                }
            }
            throw new IllegalStateException("never get here");

        }
    }

    public void destroy() {
        // Stores an error wrapping an InterruptedException so getEvents callers get an exception
        // rather than waiting on, then interrupts every thread in the service's group.
        setEvents(null, new MaicException(new InterruptedException()));
        mThreads.interrupt();

    }


    private static boolean isEnabled = false;

    public static boolean isMaicEnabled(Context ctx) {
        return isEnabled;
    }

    /**
     * Sets the enabled flag. When enabled, creates a new service with a fixed home coordinate and the media store
     * as cluster source, registers it at the application and starts the clustering in a background thread.
     */
    public static void setMaicEnabled(final Context ctx, boolean enabled) {
        // Disabling only clears the flag; an existing service is neither stopped nor removed.
        isEnabled = enabled;
        Log.d(MaicService.class, "MAIC set to " + enabled);
        if (enabled) {
            // Setup runs off the caller's thread, and switchThread receives any earlier setup
            // thread along with the new task.
            mSetupMaic = ThreadUtils.switchThread(mSetupMaic, () -> {
                try {
                    // The context must be the MaicApplication, because the new service is
                    // registered there through a cast before clustering starts.
                    MaicService service = new MaicService(ctx);
                    service.init(AbsApplicationCewe.getDatasourcePool(ctx), 53.1434501, 8.2145521);
                    service.addClusterSource(Id.createEmpty("mediastore"));
                    ((MaicApplication) ctx).setMaicService(service);
                    service.recluster(true);

                } catch (InterruptedException ex) {
                    // swallow
                }
            });
        }
    }

    /**
     * Keeps the last events in one XML file in the app cache directory. Its synchronized methods
     * keep a read from overlapping a write.
     */
    protected static class FileStore {
        File eventsFile;

        FileStore(Context ctx) {
            File dir = ctx.getCacheDir();
            eventsFile = new File(dir, "maicEvents.xml");
            eventsFile.deleteOnExit();
        }

        synchronized void write(MaicEvent mEvents[]) {
            try {
                Document doc = MaicEvent.marhshall(mEvents);
                XMLHelper.transform(doc, new FileOutputStream(eventsFile));
                Log.d(getClass(), "Saved " + mEvents.length + " events to " + eventsFile.getAbsolutePath());
            } catch (Exception ex) {
                Log.e(getClass(), ex);
            }
        }

        /**
         * Returns null when the file does not exist or cannot be parsed, which getEvents treats as
         * no result yet.
         */
        synchronized MaicEvent[] load() {
            if (!eventsFile.exists()) {
                return null;
            }
            try {
                Document doc = XMLHelper.load(new FileInputStream(eventsFile));
                MaicEvent[] e = MaicEvent.unmarhsall(doc.getDocumentElement());
                Log.d(getClass(), "Loaded " + e.length + " events from " + eventsFile.getAbsolutePath());
                return e;
            } catch (Exception ex) {
                Log.e(getClass(), ex);
            }
            return null;
        }
    }
}
