/*
 * Decodes raw image resources into Android bitmaps and caches the decoded result on disk. It can
 * also read only an image's size. decodeBitmap holds a lock on the cache entry while it reads or
 * decodes. A background thread then writes a copy as a PNG, taking the same lock once the caller
 * has released it.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cewefotowelt.GlobalConfig;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public class ResourceBitmapLoader {
    Context mContext;

    public ResourceBitmapLoader(Context context) {
        mContext = context;
    }

    /**
     * Reads only the image header through Skia and returns its rotated size. An interrupt becomes
     * InterruptedException, and any other failure is wrapped in a RuntimeException.
     */
    public Dimension getBitmapDimensions(int id) throws InterruptedException {
        InputStream in = null;
        try {

            in = mContext.getResources().openRawResource(id);
            var res = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), in);
            return res.get().getRotatedSize();
        } catch (Throwable t) {
            if (Interrupt.isInterrupt(t)){
                throw new InterruptedException();
            }
            throw new RuntimeException(t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Bitmap decodeBitmap(Configuration newConfig, int id, final @Nullable Scale scale) throws InterruptedException {
        // A null scale appears as "null" in the key, so the scaled and unscaled decodes of one id
        // and orientation get separate entries.
        final String cacheKey = String.format("%d_%d_%s", id, newConfig.orientation, String.valueOf(scale));
        final Id oid = Id.create("internalResources", cacheKey);
        // The path also depends on the current locale and the app version name, so changing either
        // leads to a cache miss.
        final Path cachePath = DataSourceCache.getCachePath(oid, "image" + mContext.getResources().getConfiguration().locale.toString() + GlobalConfig.getCEWE_VERSION_NAME());
        // Lock and lookup use an id built from the cache source's id and cachePath. The read and
        // write paths are derived from it, not from cachePath directly.
        final Id cacheMeta = Id.create(VFS.getCache().getId(), cachePath);
        DataSourceCache.lockId(cacheMeta);
        try {
            // A decode failure yields an error result and falls through to decoding the resource.
            Result<IBitmap, DSErr> cacheres = DS.read(VFS.getCache(), DataSourceCache.getCachePath(cacheMeta), in -> {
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
            InputStream in = null;
            try {

                in = mContext.getResources().openRawResource(id);
                ImageDecoderOptions opts = new ImageDecoderOptions();
                // Without a scale the resource is decoded at its own size.
                if (scale != null) {
                    opts.setScale(scale);
                }
                AndroidBitmap unscaledbmp = (AndroidBitmap) UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), in, opts).get();
                // The copy is handed to the writer thread, and the decoded bitmap itself is
                // returned to the caller.
                final IBitmap copyBmp = UtilBitmap.copy(unscaledbmp);
                //writer
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Waits until the caller's finally releases the lock.
                            DataSourceCache.lockId(cacheMeta);
                        } catch (InterruptedException e) {
                            return;
                        }
                        try {
                            DS.write(VFS.getCache(), DataSourceCache.getCachePath(cacheMeta), out -> {
                                try {
                                    // Encoding errors are only printed, and the write callback
                                    // still returns success.
                                    copyBmp.getGraphics().encodeStream(copyBmp, out, IGraphics.IImageFormat.PNG, 90);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                return Result.none();
                            });
                        } finally {
                            DataSourceCache.unlockId(cacheMeta);
                        }
                    }
                }.start();

                return unscaledbmp.unwrap();
            } catch (OutOfMemoryError ex){
                throw ex;
            } catch (Throwable t) {
                if (Interrupt.isInterrupt(t)){
                    throw new InterruptedException();
                }
                throw new RuntimeException(t);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            DataSourceCache.unlockId(cacheMeta);
        }
    }
}
