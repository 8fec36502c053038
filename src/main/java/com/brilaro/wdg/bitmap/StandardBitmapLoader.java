/*
 * Implements the bitmap loader contract in four fixed configurations that differ in three flags:
 * whether thumbnails are tried, whether only the cache may answer, and which cache usage is
 * reported. onLoad drives the whole path: a cache read, the rotated size from the image header, a
 * decode at the target size from a thumbnail or the original, the look and feel's execute step,
 * and a cache write. The nested classes wrap the static bodies as Function or ExceptionalFunction
 * objects that the data source abstractions call with an abstraction, a stream or an error.
 */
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

import std.ExceptionalFunction;
import std.Function;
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
    /**
     * Decodes the original, uses the cache and never tries thumbnails.
     */
    public static final StandardBitmapLoader EXACT = new StandardBitmapLoader(false, false, BitmapLookAndFeel.CacheUsage.Required);
    /**
     * Same as EXACT except that decodeUncached first tries a data source thumbnail.
     */
    public static final StandardBitmapLoader SLOPPY = new StandardBitmapLoader(true, false, BitmapLookAndFeel.CacheUsage.Required);
    /**
     * With mCacheOnly set, onLoad fails on a cache miss instead of decoding.
     */
    public static final StandardBitmapLoader OFFLINE = new StandardBitmapLoader(false, true, BitmapLookAndFeel.CacheUsage.Required);
    /**
     * This loader still reads and writes the cache whenever onLoad gets both a cache transaction
     * and a path; Ignored is only what getCacheUsage reports.
     */
    public static final StandardBitmapLoader NO_CACHE = new StandardBitmapLoader(false, false, BitmapLookAndFeel.CacheUsage.Ignored);

    /**
     * Passed as the quality argument of the PNG encoding in writeCache.
     */
    private static final int CACHE_QUALITY = 100;

    private final boolean mThumbnails;
    /**
     * When true, onLoad stops after the cache lookup.
     */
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
        // The path depends only on the id and the look and feel's options hash; the transactions
        // are not consulted.
        return DataSourceCache.getCachePath(id, lnf.getOptionsHash());
    }

    @Override
    public BitmapLookAndFeel.AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> lnf, DataSourceTransaction transaction, Id id,
                                                        @Nullable DataSourceTransaction cacheTransaction, @Nullable Path cacheParameter) {
        // A cache hit returns at once, without reading the source; the cache is used only when
        // both the transaction and the path are present.
        if (cacheTransaction != null && cacheParameter != null) {
            IBitmap cached = readCache(lnf.getGraphics(), cacheTransaction, cacheParameter);
            if (cached != null) {
                return BitmapLookAndFeel.AdvancedBitmapResult.ok(cached);
            }
        }
        // The offline case reports a miss as a DataSource error naming the id.
        if (mCacheOnly) {
            return BitmapLookAndFeel.AdvancedBitmapResult.failed(new DecErr(DecErrType.DataSource, "not in the cache: " + id));
        }
        // The rotated size is read first because the decode target is derived from it; reading it
        // also stores the image info in the cache.
        Result<Dimension, DecErr> size = cacheRotatedDimension(transaction, id, lnf.getGraphics());
        if (size.hasErr()) {
            return BitmapLookAndFeel.AdvancedBitmapResult.failed(size.getErr().enrichErr(id));
        }
        Result<IBitmap, DecErr> decoded = decodeUncached(transaction, lnf, id, size.get());
        if (decoded.hasErr()) {
            return BitmapLookAndFeel.AdvancedBitmapResult.failed(decoded.getErr().enrichErr(id));
        }
        // If execute fails, the decoded bitmap is destroyed so a failed load leaves no live bitmap
        // behind.
        Result<IBitmap, DecErr> rastered = lnf.execute(decoded.get());
        if (rastered.hasErr()) {
            decoded.get().destroy();
            return BitmapLookAndFeel.AdvancedBitmapResult.failed(rastered.getErr().enrichErr(id));
        }
        // execute may hand back the same bitmap; it is destroyed only when a different one came
        // back, otherwise the result itself would be destroyed.
        if (rastered.get() != decoded.get()) {
            decoded.get().destroy();
        }
        // The write happens only after a successful raster, and its errors are merely logged, so
        // the load still succeeds.
        if (cacheTransaction != null && cacheParameter != null) {
            writeCache(cacheTransaction, cacheParameter, rastered.get());
        }
        return BitmapLookAndFeel.AdvancedBitmapResult.ok(rastered.get());
    }

    @Nullable
    private static IBitmap readCache(IGraphics g, DataSourceTransaction cache, Path path) {
        // A cache without path reading counts as a miss.
        Result<DSPathRead, DSErr> read = cache.getAbstraction(DSPathRead.class);
        if (read.hasErr()) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Result<Result<IBitmap, DecErr>, DSErr> res = read.get().read(path, CacheDecode.create(g));
        // Both the data source result and the decode result inside it must be ok; any error,
        // including an entry that does not decode, is a miss and leads to decoding the source
        // again.
        if (res.isOk() && res.get().isOk()) {
            return res.get().get();
        }
        return null;
    }

    private static void writeCache(DataSourceTransaction cache, Path path, IBitmap bitmap) {
        Result<DSPathWrite, DSErr> write = cache.getAbstraction(DSPathWrite.class);
        if (write.isOk()) {
            // Encoding errors are logged inside the stream function, which then returns none;
            // errors of the write itself are logged by the outer logErr.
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
        // No id read abstraction means no size, so the load fails with a data source error.
        Result<DSIdRead, DSErr> read = transaction.getAbstraction(DSIdRead.class);
        if (read.hasErr()) {
            return Result.err(DecErr.fromDataSource(read.getErr()));
        }
        // The cast is needed because RotatedDimension implements the untyped Function; its apply
        // returns readRotatedDimension's result.
        return (Result<Dimension, DecErr>) RotatedDimension.create(id, g).apply(read.get());
    }

    /**
     * Decodes the image at the size the look and feel's scale gives for the image's size: from a large enough
     * thumbnail if allowed and offered, else from the original.
     */
    @SuppressWarnings("unchecked")
    private Result<IBitmap, DecErr> decodeUncached(DataSourceTransaction transaction, BitmapLookAndFeel<?> lnf, Id id, Dimension imageSize) {
        // The target is the options' scale applied to the rotated size, so both thumbnail and
        // original are decoded for the size shown.
        Dimension target = lnf.getOptions().getScale().apply(imageSize);
        if (mThumbnails) {
            Result<DSImageThumbnails, DSErr> thumbs = transaction.getAbstraction(DSImageThumbnails.class);
            if (thumbs.isOk()) {
                Result<Result<IBitmap, DecErr>, DSErr> fromThumb = (Result<Result<IBitmap, DecErr>, DSErr>)
                        ThumbnailDecode.create(target, id, lnf).apply(thumbs.get());
                // Only a thumbnail that was both read and decoded is returned directly.
                if (fromThumb.isOk() && fromThumb.get().isOk()) {
                    return fromThumb.get();
                }
                // A data source error while reading the thumbnail switches to the original through
                // ThumbnailFallback; a decode error, such as no matching thumbnail, falls through
                // to decodeOriginal below instead.
                if (fromThumb.hasErr()) {
                    return (Result<IBitmap, DecErr>) ThumbnailFallback.create(this, transaction, lnf, id, target).apply(fromThumb.getErr());
                }
            }
        }
        // Also reached when thumbnails are off or the transaction offers no thumbnail abstraction.
        return decodeOriginal(transaction, lnf, id, target);
    }

    @SuppressWarnings("unchecked")
    private Result<IBitmap, DecErr> decodeOriginal(DataSourceTransaction transaction, BitmapLookAndFeel<?> lnf, Id id, Dimension target) {
        Result<DSIdRead, DSErr> read = transaction.getAbstraction(DSIdRead.class);
        if (read.hasErr()) {
            return Result.err(DecErr.fromDataSource(read.getErr()));
        }
        Result<Result<IBitmap, DecErr>, DSErr> res = (Result<Result<IBitmap, DecErr>, DSErr>)
                OriginalDecode.create(this, lnf, id, target).apply(read.get());
        // Data source errors become DecErr; the inner decode result is returned as it is.
        if (res.hasErr()) {
            return Result.err(DecErr.fromDataSource(res.getErr()));
        }
        return res.get();
    }

    // ---- the bodies of the function objects (see the function classes at the end of this one) ----

    static Object identity(Object value) {
        return value;
    }

    static Boolean hasRemote(DSRemote remote) {
        // True for any non-null remote abstraction.
        return remote != null;
    }

    /**
     * Reads the whole stream.
     */
    static Result<byte[], DSErr> readAllBytes(InputStream in) throws IOException {
        // Reads in 16 KiB chunks and keeps the whole content in memory; the stream is not closed
        // here.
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
        // The long counter keeps streams beyond the int range countable.
        long n = 0;
        byte[] buf = new byte[16 * 1024];
        int r;
        while ((r = in.read(buf)) != -1) {
            n += r;
        }
        return Result.ok(n);
    }

    static Result<Result<IBitmap, DecErr>, DSErr> decodeCachedStream(IGraphics g, InputStream in) {
        // Decode errors go into the inner Result; the outer data source result is always ok.
        return Result.ok(UtilBitmap.decodeBitmap(g, in));
    }

    @SuppressWarnings("unchecked")
    static Result<Dimension, DecErr> readRotatedDimension(Id id, IGraphics g, DSIdRead read) {
        // The header is decoded inside the read callback; a data source error and a decode error
        // are reported separately below.
        Result<Result<ImageInfo, DecErr>, DSErr> info = read.read(id, in -> Result.ok(UtilBitmap.decodeInfo(g, in)));
        if (info.hasErr()) {
            return Result.err(DecErr.fromDataSource(info.getErr()));
        }
        if (info.get().hasErr()) {
            return Result.err(info.get().getErr());
        }
        // A failure to cache the info is only logged, so the size is still returned.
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
        // mapSize picks the thumbnail for the target width and height.
        std.Optional<DSImageThumbnails.ThumbnailMapping> mapping = thumbs.mapSize(target.getWidth(), target.getHeight());
        if (!mapping.isPresent()) {
            // An absent mapping is an ok data source result holding an UnsupportedFormat error,
            // which makes decodeUncached decode the original.
            return Result.ok(Result.err(new DecErr(DecErrType.UnsupportedFormat, "no thumbnail of " + target)));
        }
        return thumbs.read(id, mapping.get(), StreamDecode.create(lnf));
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
        // The decoder fits the image inside the target while decoding, and quality is preferred if
        // the look and feel's options ask for it.
        options.setScale(Scale.scaleToFitInside(target));
        options.setPreferQualityOverSpeed(lnf.getOptions().isPreferQuality());
        return read.read(id, ScaledStreamDecode.create(lnf, options));
    }

    /**
     * A thumbnail failed to load: the original is decoded instead.
     */
    static Result<IBitmap, DecErr> decodeOriginalOnThumbnailError(StandardBitmapLoader loader, DataSourceTransaction transaction, BitmapLookAndFeel<?> lnf, Id id, Dimension target, DSErr err) {
        // The thumbnail error is logged at debug level only and is not part of the result.
        org.slf4j.LoggerFactory.getLogger(StandardBitmapLoader.class).debug("thumbnail of {} failed, decoding the original: {}", id, err);
        return loader.decodeOriginal(transaction, lnf, id, target);
    }

    /**
     * Wraps identity as an untyped Function so it can be passed where the data source APIs expect
     * one.
     */
    static final class Identity implements Function {
        /**
         * Stateless, so one shared instance is returned by every factory call.
         */
        private static final Identity instance = new Identity();

        private Identity() {
        }

        public static Function create() {
            return instance;
        }

        public Object apply(Object value) {
            // The argument is passed on without a cast.
            return StandardBitmapLoader.identity(value);
        }
    }

    static final class HasRemote implements Function {
        /**
         * Captures nothing, so a single shared instance is handed out by the factory.
         */
        private static final HasRemote instance = new HasRemote();

        private HasRemote() {
        }

        public static Function create() {
            return instance;
        }

        public Object apply(Object remote) {
            // The argument must be a DSRemote or the cast throws ClassCastException.
            return StandardBitmapLoader.hasRemote((DSRemote) remote);
        }
    }

    /**
     * Adapts readAllBytes to an ExceptionalFunction whose apply takes the stream as an Object.
     */
    static final class ReadAllBytes implements ExceptionalFunction {
        /**
         * Stateless; the factory always returns this single instance.
         */
        private static final ReadAllBytes instance = new ReadAllBytes();

        private ReadAllBytes() {
        }

        public static ExceptionalFunction create() {
            return instance;
        }

        public Object apply(Object stream) {
            try {
                return StandardBitmapLoader.readAllBytes((InputStream) stream);
            } catch (Throwable th) {
                // Any Throwable, checked or not, propagates unchanged from the stream function.
                throw rethrowUnchecked(th);
            }
        }

        /**
         * The cast to T is erased at run time, so the original throwable is thrown as it is; the
         * RuntimeException return type only lets callers write throw in front of the call.
         */
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static final class CountBytes implements ExceptionalFunction {
        /**
         * Stateless; the factory always returns this single instance.
         */
        private static final CountBytes instance = new CountBytes();

        private CountBytes() {
        }

        public static ExceptionalFunction create() {
            return instance;
        }

        public Object apply(Object stream) {
            try {
                return StandardBitmapLoader.countBytes((InputStream) stream);
            } catch (Throwable th) {
                // Any Throwable, checked or not, propagates unchanged from the stream function.
                throw rethrowUnchecked(th);
            }
        }

        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Gives readCache a stream decoder bound to the graphics the cached PNG is decoded with.
     */
    static final class CacheDecode implements ExceptionalFunction {
        private final IGraphics graphics;

        /**
         * Holds the IGraphics passed to the factory; a new instance is built per call.
         */
        private CacheDecode(IGraphics graphics) {
            this.graphics = graphics;
        }

        public static ExceptionalFunction create(IGraphics graphics) {
            return new CacheDecode(graphics);
        }

        public Object apply(Object stream) {
            try {
                return StandardBitmapLoader.decodeCachedStream(this.graphics, (InputStream) stream);
            } catch (Throwable th) {
                // Checked exceptions are rethrown unchanged through the unchecked generic cast, so
                // callers may see them without a throws clause.
                throw rethrowUnchecked(th);
            }
        }

        /**
         * T is inferred as RuntimeException at the call site, which lets a checked Throwable pass
         * unwrapped.
         */
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Lets cacheRotatedDimension pass the id read abstraction to readRotatedDimension with the
     * captured id and graphics.
     */
    static final class RotatedDimension implements Function {
        private final Id id;
        private final IGraphics graphics;

        /**
         * Captures the Id and IGraphics; each factory call builds a new instance.
         */
        private RotatedDimension(Id id, IGraphics graphics) {
            this.id = id;
            this.graphics = graphics;
        }

        public static Function create(Id id, IGraphics graphics) {
            return new RotatedDimension(id, graphics);
        }

        public Object apply(Object read) {
            // The argument must be a DSIdRead or the cast throws ClassCastException.
            return StandardBitmapLoader.readRotatedDimension(this.id, this.graphics, (DSIdRead) read);
        }
    }

    /**
     * Used by decodeThumbnail to decode a thumbnail stream with the look and feel's graphics and
     * no decoder options.
     */
    static final class StreamDecode implements ExceptionalFunction {
        private final BitmapLookAndFeel lookAndFeel;

        /**
         * Captures only the look and feel; each factory call builds a new instance.
         */
        private StreamDecode(BitmapLookAndFeel lookAndFeel) {
            this.lookAndFeel = lookAndFeel;
        }

        public static ExceptionalFunction create(BitmapLookAndFeel lookAndFeel) {
            return new StreamDecode(lookAndFeel);
        }

        public Object apply(Object stream) {
            try {
                return StandardBitmapLoader.decodeStream(this.lookAndFeel, (InputStream) stream);
            } catch (Throwable th) {
                // Any Throwable propagates unchanged, including checked exceptions from reading the
                // stream.
                throw rethrowUnchecked(th);
            }
        }

        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Applied to the thumbnail abstraction in decodeUncached; its result is the nested data source
     * and decode result of decodeThumbnail.
     */
    static final class ThumbnailDecode implements Function {
        private final Dimension target;
        private final Id id;
        private final BitmapLookAndFeel lookAndFeel;

        /**
         * Captures Dimension, Id and BitmapLookAndFeel in that order for the call in apply.
         */
        private ThumbnailDecode(Dimension target, Id id, BitmapLookAndFeel lookAndFeel) {
            this.target = target;
            this.id = id;
            this.lookAndFeel = lookAndFeel;
        }

        public static Function create(Dimension target, Id id, BitmapLookAndFeel lookAndFeel) {
            return new ThumbnailDecode(target, id, lookAndFeel);
        }

        public Object apply(Object thumbs) {
            // The argument must be a DSImageThumbnails or the cast throws ClassCastException.
            return StandardBitmapLoader.decodeThumbnail(this.target, this.id, this.lookAndFeel, (DSImageThumbnails) thumbs);
        }
    }

    /**
     * Used by decodeOriginalScaled so the original stream is decoded with the scale and quality
     * options built there.
     */
    static final class ScaledStreamDecode implements ExceptionalFunction {
        private final BitmapLookAndFeel lookAndFeel;
        private final ImageDecoderOptions options;

        /**
         * Captures look and feel and decoder options; each factory call builds a new instance.
         */
        private ScaledStreamDecode(BitmapLookAndFeel lookAndFeel, ImageDecoderOptions options) {
            this.lookAndFeel = lookAndFeel;
            this.options = options;
        }

        public static ExceptionalFunction create(BitmapLookAndFeel lookAndFeel, ImageDecoderOptions options) {
            return new ScaledStreamDecode(lookAndFeel, options);
        }

        public Object apply(Object stream) {
            try {
                return StandardBitmapLoader.decodeStreamWithOptions(this.lookAndFeel, this.options, (InputStream) stream);
            } catch (Throwable th) {
                // Any Throwable from decoding propagates unchanged, including checked IOExceptions.
                throw rethrowUnchecked(th);
            }
        }

        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Applied to the id read abstraction in decodeOriginal to decode the original scaled to the
     * target.
     */
    static final class OriginalDecode implements Function {
        private final StandardBitmapLoader loader;
        private final BitmapLookAndFeel lookAndFeel;
        private final Id id;
        private final Dimension target;

        /**
         * Captures the loader together with look and feel, Id and Dimension; each factory call builds
         * a new instance.
         */
        private OriginalDecode(StandardBitmapLoader loader, BitmapLookAndFeel lookAndFeel, Id id, Dimension target) {
            this.loader = loader;
            this.lookAndFeel = lookAndFeel;
            this.id = id;
            this.target = target;
        }

        public static Function create(StandardBitmapLoader loader, BitmapLookAndFeel lookAndFeel, Id id, Dimension target) {
            return new OriginalDecode(loader, lookAndFeel, id, target);
        }

        public Object apply(Object read) {
            // The argument must be a DSIdRead or the cast throws ClassCastException.
            return StandardBitmapLoader.decodeOriginalScaled(this.loader, this.lookAndFeel, this.id, this.target, (DSIdRead) read);
        }
    }

    /**
     * Applied to the DSErr of a failed thumbnail read in decodeUncached; its result replaces the
     * thumbnail result.
     */
    static final class ThumbnailFallback implements Function {
        private final StandardBitmapLoader loader;
        private final BitmapLookAndFeel lookAndFeel;
        private final Id id;
        private final Dimension target;
        private final DataSourceTransaction transaction;

        /**
         * The transaction comes second in the constructor but is declared last; apply passes it
         * second, so the call order matches the constructor, not the field order.
         */
        private ThumbnailFallback(StandardBitmapLoader loader, DataSourceTransaction transaction, BitmapLookAndFeel lookAndFeel, Id id, Dimension target) {
            this.loader = loader;
            this.transaction = transaction;
            this.lookAndFeel = lookAndFeel;
            this.id = id;
            this.target = target;
        }

        public static Function create(StandardBitmapLoader loader, DataSourceTransaction transaction, BitmapLookAndFeel lookAndFeel, Id id, Dimension target) {
            return new ThumbnailFallback(loader, transaction, lookAndFeel, id, target);
        }

        public Object apply(Object err) {
            // The argument must be a DSErr or the cast throws ClassCastException.
            return StandardBitmapLoader.decodeOriginalOnThumbnailError(this.loader, this.transaction, this.lookAndFeel, this.id, this.target, (DSErr) err);
        }
    }
}
