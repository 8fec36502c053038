package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.implementations.DataSourceCache;

/**
 * The loaders of {@link BitmapLookAndFeel}: a bitmap is taken from the cache (the look and feel's result, stored
 * as PNG under the id and the options hash), else decoded from the data source at the size the look and feel needs,
 * rastered, and put into the cache.
 * <ul>
 * <li>{@link #EXACT}: decodes the original</li>
 * <li>{@link #SLOPPY}: prefers a thumbnail of the data source which is large enough</li>
 * <li>{@link #OFFLINE}: only the cache</li>
 * <li>{@link #NO_CACHE}: decodes the original without the cache</li>
 * </ul>
 */
public final class StandardBitmapLoader implements BitmapLookAndFeel.BitmapLoader {
    public static final StandardBitmapLoader EXACT = new StandardBitmapLoader(false, false, BitmapLookAndFeel.CacheUsage.Required);
    public static final StandardBitmapLoader SLOPPY = new StandardBitmapLoader(true, false, BitmapLookAndFeel.CacheUsage.Required);
    public static final StandardBitmapLoader OFFLINE = new StandardBitmapLoader(false, true, BitmapLookAndFeel.CacheUsage.Required);
    public static final StandardBitmapLoader NO_CACHE = new StandardBitmapLoader(false, false, BitmapLookAndFeel.CacheUsage.Ignored);

    private static final int CACHE_QUALITY = 100;

    private final boolean mThumbnails;
    private final boolean mCacheOnly;
    private final BitmapLookAndFeel.CacheUsage mCacheUsage;

    private StandardBitmapLoader(boolean thumbnails, boolean cacheOnly, BitmapLookAndFeel.CacheUsage cacheUsage) {
        mThumbnails = thumbnails;
        mCacheOnly = cacheOnly;
        mCacheUsage = cacheUsage;
    }

    @Override
    public BitmapLookAndFeel.CacheUsage getCacheUsage() {
        return mCacheUsage;
    }

    @Nullable
    @Override
    public Path onPrepareCache(BitmapLookAndFeel<?> lnf, DataSourceTransaction transaction, Id id, DataSourceTransaction cacheTransaction) {
        return DataSourceCache.getCachePath(id, lnf.getOptionsHash());
    }

    @Override
    public BitmapLookAndFeel.AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> lnf, DataSourceTransaction transaction, Id id,
                                                        @Nullable DataSourceTransaction cacheTransaction, @Nullable Path cacheParameter) {
        if (cacheTransaction != null && cacheParameter != null) {
            IBitmap cached = readCache(lnf.getGraphics(), cacheTransaction, cacheParameter);
            if (cached != null) {
                return BitmapLookAndFeel.AdvancedBitmapResult.ok(cached);
            }
        }
        if (mCacheOnly) {
            return BitmapLookAndFeel.AdvancedBitmapResult.failed(new DecErr(DecErrType.DataSource, "not in the cache: " + id));
        }
        Result<Dimension, DecErr> size = cacheRotatedDimension(transaction, id, lnf.getGraphics());
        if (size.hasErr()) {
            return BitmapLookAndFeel.AdvancedBitmapResult.failed(size.getErr().enrichErr(id));
        }
        Result<IBitmap, DecErr> decoded = decodeUncached(transaction, lnf, id, size.get());
        if (decoded.hasErr()) {
            return BitmapLookAndFeel.AdvancedBitmapResult.failed(decoded.getErr().enrichErr(id));
        }
        Result<IBitmap, DecErr> rastered = lnf.execute(decoded.get());
        if (rastered.hasErr()) {
            decoded.get().destroy();
            return BitmapLookAndFeel.AdvancedBitmapResult.failed(rastered.getErr().enrichErr(id));
        }
        if (rastered.get() != decoded.get()) {
            decoded.get().destroy();
        }
        if (cacheTransaction != null && cacheParameter != null) {
            writeCache(cacheTransaction, cacheParameter, rastered.get());
        }
        return BitmapLookAndFeel.AdvancedBitmapResult.ok(rastered.get());
    }

    @Nullable
    private static IBitmap readCache(IGraphics g, DataSourceTransaction cache, Path path) {
        Result<DSPathRead, DSErr> read = cache.getAbstraction(DSPathRead.class);
        if (read.hasErr()) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Result<Result<IBitmap, DecErr>, DSErr> res = read.get().read(path, StandardBitmapLoaderCacheDecode.create(g));
        if (res.isOk() && res.get().isOk()) {
            return res.get().get();
        }
        return null;
    }

    private static void writeCache(DataSourceTransaction cache, Path path, IBitmap bitmap) {
        Result<DSPathWrite, DSErr> write = cache.getAbstraction(DSPathWrite.class);
        if (write.isOk()) {
            write.get().write(path, out -> {
                UtilBitmap.encodeBitmap(bitmap, out, IGraphics.IImageFormat.PNG, CACHE_QUALITY).logErr();
                return Result.none();
            }).logErr();
        }
    }

    /**
     * The size of the image as shown (rotated), from its header; the image info goes into the cache.
     */
    @SuppressWarnings("unchecked")
    private static Result<Dimension, DecErr> cacheRotatedDimension(DataSourceTransaction transaction, Id id, IGraphics g) {
        Result<DSIdRead, DSErr> read = transaction.getAbstraction(DSIdRead.class);
        if (read.hasErr()) {
            return Result.err(DecErr.fromDataSource(read.getErr()));
        }
        return (Result<Dimension, DecErr>) StandardBitmapLoaderRotatedDimension.create(id, g).apply(read.get());
    }

    /**
     * Decodes the image at the size the look and feel's scale gives for the image's size: from a large enough
     * thumbnail if allowed and offered, else from the original.
     */
    @SuppressWarnings("unchecked")
    private Result<IBitmap, DecErr> decodeUncached(DataSourceTransaction transaction, BitmapLookAndFeel<?> lnf, Id id, Dimension imageSize) {
        Dimension target = lnf.getOptions().getScale().apply(imageSize);
        if (mThumbnails) {
            Result<DSImageThumbnails, DSErr> thumbs = transaction.getAbstraction(DSImageThumbnails.class);
            if (thumbs.isOk()) {
                Result<Result<IBitmap, DecErr>, DSErr> fromThumb = (Result<Result<IBitmap, DecErr>, DSErr>)
                        StandardBitmapLoaderThumbnailDecode.create(target, id, lnf).apply(thumbs.get());
                if (fromThumb.isOk() && fromThumb.get().isOk()) {
                    return fromThumb.get();
                }
                if (fromThumb.hasErr()) {
                    return (Result<IBitmap, DecErr>) StandardBitmapLoaderThumbnailFallback.create(this, transaction, lnf, id, target).apply(fromThumb.getErr());
                }
            }
        }
        return decodeOriginal(transaction, lnf, id, target);
    }

    @SuppressWarnings("unchecked")
    private Result<IBitmap, DecErr> decodeOriginal(DataSourceTransaction transaction, BitmapLookAndFeel<?> lnf, Id id, Dimension target) {
        Result<DSIdRead, DSErr> read = transaction.getAbstraction(DSIdRead.class);
        if (read.hasErr()) {
            return Result.err(DecErr.fromDataSource(read.getErr()));
        }
        Result<Result<IBitmap, DecErr>, DSErr> res = (Result<Result<IBitmap, DecErr>, DSErr>)
                StandardBitmapLoaderOriginalDecode.create(this, lnf, id, target).apply(read.get());
        if (res.hasErr()) {
            return Result.err(DecErr.fromDataSource(res.getErr()));
        }
        return res.get();
    }

    // ---- the bodies of the function objects (see the StandardBitmapLoader... classes beside this one) ----

    static Object identity(Object value) {
        return value;
    }

    static Boolean hasRemote(DSRemote remote) {
        return remote != null;
    }

    /**
     * Reads the whole stream.
     */
    static Result<byte[], DSErr> readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int r;
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
        }
        return Result.ok(out.toByteArray());
    }

    /**
     * Reads the stream to its end and answers its length.
     */
    static Result<Long, DSErr> countBytes(InputStream in) throws IOException {
        long n = 0;
        byte[] buf = new byte[16 * 1024];
        int r;
        while ((r = in.read(buf)) != -1) {
            n += r;
        }
        return Result.ok(n);
    }

    static Result<Result<IBitmap, DecErr>, DSErr> decodeCachedStream(IGraphics g, InputStream in) {
        return Result.ok(UtilBitmap.decodeBitmap(g, in));
    }

    @SuppressWarnings("unchecked")
    static Result<Dimension, DecErr> readRotatedDimension(Id id, IGraphics g, DSIdRead read) {
        Result<Result<ImageInfo, DecErr>, DSErr> info = read.read(id, in -> Result.ok(UtilBitmap.decodeInfo(g, in)));
        if (info.hasErr()) {
            return Result.err(DecErr.fromDataSource(info.getErr()));
        }
        if (info.get().hasErr()) {
            return Result.err(info.get().getErr());
        }
        UtilBitmap.putImageInfoIntoCache(id, info.get().get()).logErr();
        return Result.ok(info.get().get().getRotatedSize());
    }

    static Result<Result<IBitmap, DecErr>, DSErr> decodeStream(BitmapLookAndFeel<?> lnf, InputStream in) {
        return Result.ok(UtilBitmap.decodeBitmap(lnf.getGraphics(), in));
    }

    /**
     * Decodes the smallest thumbnail the data source maps to the target size.
     */
    @SuppressWarnings("unchecked")
    static Result<Result<IBitmap, DecErr>, DSErr> decodeThumbnail(Dimension target, Id id, BitmapLookAndFeel<?> lnf, DSImageThumbnails thumbs) {
        std.Optional<DSImageThumbnails.ThumbnailMapping> mapping = thumbs.mapSize(target.getWidth(), target.getHeight());
        if (!mapping.isPresent()) {
            return Result.ok(Result.err(new DecErr(DecErrType.UnsupportedFormat, "no thumbnail of " + target)));
        }
        return thumbs.read(id, mapping.get(), StandardBitmapLoaderStreamDecode.create(lnf));
    }

    static Result<Result<IBitmap, DecErr>, DSErr> decodeStreamWithOptions(BitmapLookAndFeel<?> lnf, ImageDecoderOptions options, InputStream in) {
        return Result.ok(UtilBitmap.decodeBitmap(lnf.getGraphics(), in, options));
    }

    /**
     * Decodes the original, scaled to the target size while decoding.
     */
    @SuppressWarnings("unchecked")
    static Result<Result<IBitmap, DecErr>, DSErr> decodeOriginalScaled(StandardBitmapLoader loader, BitmapLookAndFeel<?> lnf, Id id, Dimension target, DSIdRead read) {
        ImageDecoderOptions options = new ImageDecoderOptions();
        options.setScale(Scale.scaleToFitInside(target));
        options.setPreferQualityOverSpeed(lnf.getOptions().isPreferQuality());
        return read.read(id, StandardBitmapLoaderScaledStreamDecode.create(lnf, options));
    }

    /**
     * A thumbnail failed to load: the original is decoded instead.
     */
    static Result<IBitmap, DecErr> decodeOriginalOnThumbnailError(StandardBitmapLoader loader, DataSourceTransaction transaction, BitmapLookAndFeel<?> lnf, Id id, Dimension target, DSErr err) {
        org.slf4j.LoggerFactory.getLogger(StandardBitmapLoader.class).debug("thumbnail of {} failed, decoding the original: {}", id, err);
        return loader.decodeOriginal(transaction, lnf, id, target);
    }
}
