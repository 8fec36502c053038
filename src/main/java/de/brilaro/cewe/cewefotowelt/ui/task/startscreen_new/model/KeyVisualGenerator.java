/*
 * Builds one composite bitmap from several raw image resources and caches it on disk.
 * combineImages first looks up a cache entry keyed by target size, resource ids and locale. On a
 * miss it decodes all resources in parallel through loadBitmaps, stacks them with DrawInOrder, and
 * returns a copy. A background thread then stores the original as a JPEG. Reads and the background
 * write are serialized by a lock on the same cache id.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public class KeyVisualGenerator {
    /**
     * Created on the first combine with bitmap filtering enabled and then reused for every later
     * combine.
     */
    private static IPaint combinePaint = null;

    /** Manipulates the order to draw */
    interface BitmapCombinator {
        IBitmap combine(IGraphics g, IBitmap... bitmaps);
    }

    /**
     * The output takes the largest width and the largest height of the inputs, and each input is
     * centered. For example, 600x400 and 656x300 give a 656x400 canvas, with the first drawn at
     * (28,0) and the second at (0,50) on top.
     */
    public static final BitmapCombinator DrawInOrder = new BitmapCombinator() {
        @Override
        public IBitmap combine(final IGraphics g, final IBitmap... bitmaps) {
            if (combinePaint == null) {
                combinePaint = g.createPaint();
                combinePaint.setFilterBitmap(true);
            }
            int width = 0;
            int height = 0;
            for (IBitmap bmp : bitmaps) {
                width = Math.max(bmp.getWidth(), width);
                height = Math.max(bmp.getHeight(), height);
            }
            IBitmap bmp = g.createBitmap(width, height);
            ICanvas canvas = g.createCanvas(bmp);
            for (IBitmap in : bitmaps) {
                canvas.drawBitmap(in, (width - in.getWidth()) / 2, (height - in.getHeight()) / 2, combinePaint);
            }
            // Only the canvas is destroyed; the returned bitmap belongs to the caller.
            canvas.destroy();
            return bmp;
        }
    };

    /**
     * Creates one job per resource id and runs them through Forked with useCores. Each job writes
     * its own array slot, so the result order matches ids.
     */
    public static IBitmap[] loadBitmaps(final int useCores, final IGraphics g, final Scale scale, final Context context, final int... ids) throws DecodingException, InterruptedException {
        ArrayList<Forked.Job> list = new ArrayList<>(ids.length);
        final IBitmap[] bitmaps = new IBitmap[ids.length];
        final AtomicReference<DecodingException> exAtomicReference = new AtomicReference<>();
        for (int i = 0; i < ids.length; i++) {
            final int no = i;
            list.add(() -> {
                try {
                    ImageDecoderOptions options = new ImageDecoderOptions();
                    options.setScale(scale);
                    options.setPreferQualityOverSpeed(true);
                    InputStream in = null;
                    try {
                        in = context.getResources().openRawResource(ids[no]);
                        bitmaps[no] = g.decodeStream(in, options);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Only the first failure is recorded. The job then throws InterruptedException
                    // to end itself.
                    exAtomicReference.compareAndSet(null, new DecodingException("Error decoding resource " + ids[no], e));
                    throw new InterruptedException();
                }
            });
        }
        Forked.forked(list, useCores);
        // A recorded decode error is thrown instead of returning a partly filled array.
        if (exAtomicReference.get() != null) {
            throw exAtomicReference.get();
        }
        return bitmaps;
    }



    public static class DecodingException extends Exception {
        /**
         * Constructs a new {@code Exception} that includes the current stack trace.
         */
        public DecodingException() {
        }

        /**
         * Constructs a new {@code Exception} with the current stack trace and the
         * specified detail message.
         *
         * @param detailMessage the detail message for this exception.
         */
        public DecodingException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Constructs a new {@code Exception} with the current stack trace, the
         * specified detail message and the specified cause.
         *
         * @param detailMessage the detail message for this exception.
         * @param throwable the cause of this exception.
         */
        public DecodingException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        /**
         * Constructs a new {@code Exception} with the current stack trace and the
         * specified cause.
         *
         * @param throwable the cause of this exception.
         */
        public DecodingException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Returns the cached composite when one can be decoded; otherwise it builds the composite from
     * the resources. The caller gets a copy, and the original goes to the background cache writer.
     */
    public static Bitmap combineImages(final int useCores, final int width, final int height, final Context context,final int... id) throws InterruptedException, DecodingException {
        final IBitmap bmp;
        //Check cache for this wish

        String cacheKey = "";
        // Locale.US keeps the digits in the key ASCII whatever the default locale is. For 800x600
        // and ids 7 and 9 the key starts "800x600_7_9_".
        cacheKey += String.format(Locale.US,"%dx%d_",width,height);

        for (int i: id) {
            cacheKey += String.format(Locale.US,"%d_",i);
        }

        // The current locale ends the key, so each locale gets its own cache entry.
        cacheKey += context.getResources().getConfiguration().locale.toString();


        final Id oid = Id.create("internalResources", cacheKey);
        final Path cachePath = DataSourceCache.getCachePath(oid);
        // The lock is held through the lookup and the build. The writer thread locks the same id,
        // so it waits until the finally below releases it.
        DataSourceCache.lockId(oid);
        try{
            // A decode failure becomes an error result and is treated as a cache miss.
            Result<IBitmap, DSErr> cacheres = DS.read(VFS.getCache(), cachePath, in -> {
                try {
                    IBitmap b = AndroidGraphics.getInstance().decodeStream(in);
                    return Result.ok(b);
                } catch (Throwable t) {
                    return Result.err(DSErr.auto(t));
                }
            });
            if (cacheres.isOk()) {

                return ((AndroidBitmap) cacheres.get()).unwrap();
            }
            bmp = DrawInOrder.combine(AndroidGraphics.getInstance(),
                    loadBitmaps(useCores, AndroidGraphics.getInstance(), Scale.scaleToFitInside(width, height), context, id));
            // The caller gets a copy because the writer thread destroys bmp when it finishes.
            final IBitmap copyBmp = UtilBitmap.copy(bmp);
            //the copy is returned, the original is written to persistent storage and destroyed afterwards

            //we should not block
            new Thread() {
                @Override
                public void run() {
                    try {
                        // If interrupted while waiting for the lock, the thread returns without
                        // writing.
                        DataSourceCache.lockId(oid);
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        DS.write(VFS.getCache(), cachePath, stream -> {
                            try {
                                // JPEG at quality 90. Encoding errors are only logged, and the
                                // write callback still returns success.
                                AndroidGraphics.getInstance().encodeStream(bmp, stream, IGraphics.IImageFormat.JPEG, 90);
                            } catch (Throwable e) {

                                Log.e(KeyVisualGenerator.class, "Could not write " + cachePath.toString(), e);
                            }
                            return Result.none();
                        });
                    } finally {
                        // Runs whether or not the write succeeded.
                        bmp.destroy();
                        DataSourceCache.unlockId(oid);
                    }
                }
            }.start();
            return ((AndroidBitmap)copyBmp).unwrap();
        } finally {
            DataSourceCache.unlockId(oid);
        }


    }
}
