/*
 * Manages a single preview image stored as a JPEG file in the preview data source. The file name
 * joins four hex values with underscores: the uri-string hash, the source's last-modified value
 * (or a revision hash), and the full image width and height. The source-based constructor computes
 * the hash and date, then calls createNewPreview. That method decodes a bitmap fitted to 128x128,
 * deletes the previous file and writes the new one. The file-based constructor only parses an
 * existing name and never reads the source. decode reads the stored file back. It is synchronized
 * on the instance, as is the block in createNewPreview that swaps the fields and the file.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.impl;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.core.log.Log;

import java.util.StringTokenizer;

import std.Function;
import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * This class handles the one preview image of an URI.
 * The preview-filename consists of <HASH>_<FILEDATE>_<FULLIMAGEDIM_X>_<FULLIMAGEDIM_Y>
 */
public class ImagePreviewImpl extends ImagePreview {
    private ImagePreviews mImagePreviews;
    private DataSource mPreviewSource;
    /**
     * Example: a uri whose text hashes to -1 is written as "ffffffff", eight hex digits, because
     * Integer.toHexString is unsigned.
     */
    private int mHashOfURI;
    private Dimension mFullImageSize;
    /**
     * ImagePreviewsImpl compares this value with the source's current last-modified value to
     * decide whether to regenerate.
     */
    private long mFileDate;
    /**
     * While this is null, decode returns null without touching the data source.
     */
    private Path mPreviewFile;

    public int getHashOfURI() {
        return mHashOfURI;
    }

    public long getDate() {
        return mFileDate;
    }

    public Path getPreviewFile() {
        return mPreviewFile;
    }

    @Override
    public synchronized IBitmap decode(IGraphics ig) {
        if (mPreviewFile == null) {
            return null;
        }
        try {
            // The stored file's DTO is fetched only to get its Id, because decodeBitmap is given
            // an Id rather than a Path. Any failure along this chain is caught below and yields
            // null.
            DTO previewFile = DS.get(mPreviewSource, mPreviewFile).get();
            Id previewFileURI = previewFile.get(DTId.class).get();
            return UtilBitmap.decodeBitmap(ig, DS.accessById(mPreviewSource), previewFileURI, Scale.none()).get();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public Dimension getFullImageSize() {
        return mFullImageSize;
    }

    /**
     * The implementation of this function depends only on the preview-source and the source
     *
     * Preview-Filename: <URIHASH>_<DATETIME>_<IMAGESIZE_X>_<IMAGESIZE_Y>
     * @param trx optional: if this is not null, then then the preview file is created inside this transaction
     * @param srcURI the uri of the source file
     * @throws Exception
     */
    public void createNewPreview(final DataSourceTransaction trx, final DataSourcePool previewsSource, final Id srcURI) throws Exception {
        long mallStart = PerfCtr.startMeasure();
        try {
            Log.d(getClass(), "Creating preview of " + srcURI.toString());
            final IGraphics ig = SkiaGraphics.getInstance();
            // The parameter receives the source pool from the caller; the constructor passes its
            // own source argument here. All source reads below go through this merged pool, which
            // has the VFS cache attached.
            DataSourcePool srcSource_ = DataSourcePool.merge(previewsSource);
            srcSource_.setCache(VFS.getCache());

            long perftime = PerfCtr.startMeasure();
            final IBitmap srcBitmap;
            try {
                // The fit box is a fixed 128x128, equal to DefaultPreviewMaxDimensions;
                // getMaxPreviewDimensions is not read here.
                srcBitmap = BitmapLookAndFeelFactory
                        .fitInside(SkiaGraphics.getInstance(), 128, 128)
                        .execute(srcSource_, srcURI, null,
                                BitmapLookAndFeel.LoadFlag.UseThumbnails,
                                BitmapLookAndFeel.LoadFlag.OptimizeHighLatencyThumbnails,
                                BitmapLookAndFeel.LoadFlag.WriteCachePreview128,
                                BitmapLookAndFeel.LoadFlag.VerifyRevision)
                        .getBitmap().get(null);
            } finally {
                PerfCtr.stopMeasure(getClass().getName() + " decode:", perftime);
            }

            // A null bitmap becomes an exception. The outer catch wraps it, so the source-based
            // constructor fails and createFromSourceVDO returns null.
            if (srcBitmap == null) {
                throw new Exception("Decoding failed");
            }
            // The stored size comes from the source image via getRotatedDimension, not from
            // srcBitmap, so it describes the full image rather than the 128-fitted preview.
            Dimension srcDim = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), srcSource_, srcURI, VFS.getCache(), false).get();
            Dimension fullImageSize = srcDim;

            // If the last-modified value can't be read, the date is 0 and the name's date segment
            // becomes "0".
            long srcFileDate = 0;
            try {
                srcFileDate = DS.get(srcSource_, srcURI).get().get(DTLastMod.class).get();
            } catch (Throwable t) {
                srcFileDate = 0;
            }

            perftime = PerfCtr.startMeasure();
            try {
                // The fields and the file name change together under the instance lock, so a
                // concurrent decode sees either the old file or the new one.
                synchronized (this) {
                    mFullImageSize = fullImageSize;
                    mFileDate = srcFileDate;

                    final long starttime = PerfCtr.startMeasure();
                    // The old file is deleted first, under the previous name, because the new name
                    // changes whenever the date or size changes. Without the delete, the old file
                    // would stay in the directory. Example: hash 0x1a2b, date 255 and size
                    // 4000x3000 give "1a2b_ff_fa0_bb8".
                    Function<Result, DataSourceTransaction> func = (trx2) -> {
                        try {
                            DS.delete(trx2, mPreviewFile);
                        } finally {
                            PerfCtr.stopMeasure(getClass().getName() + " delete:", starttime);
                        }
                        mPreviewFile = Path.createChild(mImagePreviews.getBaseDirectory(),
                                Integer.toHexString(mHashOfURI) + "_" +
                                        Long.toHexString(mFileDate) + "_" +
                                        Integer.toHexString(mFullImageSize.getWidth()) + "_" +
                                        Integer.toHexString(mFullImageSize.getHeight()));
                        long perftimeWrite = PerfCtr.startMeasure();
                        try {
                            return DS.write(trx2, mPreviewFile, (os) -> {
                                long perftime2 = PerfCtr.startMeasure();
                                try {
                                    // The fitted bitmap is written as JPEG straight into the
                                    // stream that DS.write provides.
                                    ig.encodeStream(srcBitmap, os, IGraphics.IImageFormat.JPEG, 20);
                                } finally {
                                    PerfCtr.stopMeasure(getClass().getName() + " encode:", perftime2);
                                }

                                return Result.none();
                            });
                        } finally {
                            PerfCtr.stopMeasure(getClass().getName() + " write:", perftimeWrite);
                        }

                    };
                    // Without a caller transaction, the delete and write run in their own
                    // transaction on mPreviewSource. Otherwise they join the caller's transaction
                    // and commit with it. In both cases an error Result is only logged, so
                    // createNewPreview still returns normally.
                    if (trx == null) {
                        mPreviewSource.execute(DataSource.IsolationLevel.Default, (Function) func).logErr();
                    } else {
                        func.apply(trx).logErr();
                    }
                }
            } finally {
                PerfCtr.stopMeasure(getClass().getName() + " tx:", perftime);
            }


            // The bitmap is destroyed only after encoding has finished with it.
            srcBitmap.destroy();
        } catch (Throwable t) {
            // Every failure, including Errors, reaches the caller as a checked Exception.
            throw new Exception(t);
        } finally {
            PerfCtr.stopMeasure(getClass().getName() + " all:", mallStart);
        }
    }

    /**
     * The size starts as 0x0, so the initial name ends in "_0_0". That is the name
     * createNewPreview's first delete targets before the real size is known.
     */
    public ImagePreviewImpl(ImagePreviews parent, DataSourceTransaction trx, DataSourcePool source, Id uri) throws Exception {
        mImagePreviews = parent;
        mPreviewSource = mImagePreviews.getPreviewSource();
        mHashOfURI = uri.toString().hashCode();
        mFullImageSize = new Dimension(0, 0);

        try {
            DTO dto = DS.get(source, uri).get();
            mFileDate = dto.get(DTLastMod.class).get();
        } catch (Throwable t) {
            // If there is no last-modified value, the hashCode of the revision's value is used as
            // the date instead. If that lookup also fails, the constructor throws.
            mFileDate = DS.get(source, uri).get().get(DTRevision.class).get().hashCode();
        }
        mPreviewFile = Path.createChild(mImagePreviews.getBaseDirectory(), Integer.toHexString(mHashOfURI) + "_" + Long.toHexString(mFileDate) + "_" + Integer.toHexString(mFullImageSize.getWidth()) + "_" + Integer.toHexString(mFullImageSize.getHeight()));

        createNewPreview(trx, source, uri);
    }

    /**
     * The file name is the only input; the hash, date and size are all recovered from it.
     */
    public ImagePreviewImpl(ImagePreviews parent, Path previewFile) throws Exception {
        mImagePreviews = parent;
        mPreviewSource = mImagePreviews.getPreviewSource();
        String thisFile = previewFile.getName();
        int firstUnder = thisFile.indexOf("_");
        // This rejects names with no underscore, or one only at the first or last position, e.g.
        // "_ff" or "1a2b_". Too few tokens fail later with an exception from nextToken, which is
        // wrapped.
        if (firstUnder <= 0 || firstUnder >= (thisFile.length() - 1)) {
            throw new Exception("Malformed preview filename");
        }
        try {
            StringTokenizer filesplitter = new StringTokenizer(previewFile.getName(), "_");
            // The token is parsed as a long and then cast, because unsigned hex such as "ffffffff"
            // overflows an int parse. Long gives 4294967295, and the cast turns it back into -1.
            mHashOfURI = (int) Long.parseLong(filesplitter.nextToken(), 16);
            mFileDate = Long.parseLong(filesplitter.nextToken(), 16);
            int fullImageWidth = (int) Long.parseLong(filesplitter.nextToken(), 16);
            int fullImageHeight = (int) Long.parseLong(filesplitter.nextToken(), 16);
            mFullImageSize = new Dimension(fullImageWidth, fullImageHeight);
            mPreviewFile = previewFile;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }
}
