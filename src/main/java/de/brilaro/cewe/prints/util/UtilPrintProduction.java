package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.annotation.DotsPerTenthsOfAMillimeter;
import de.brilaro.core.annotation.Pixel;
import de.brilaro.core.math.Vec2f;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import std.None;
import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * A collection of transformations which need the image resource and will produce the final image or particular informations
 * about the final image for production of a print.
 * <p>
 * Please consider the following relation between these (and related methods):
 * <pre>
 * {@link UtilPrint#getPrintSizeByConstructionManual(CWResources, Print, Vec2f)} 1/10 mm   → ({@link UtilPrint#getPrintSize(Print, Vec2f, Vec2f)})<br>
 * {@link #getPrintArticleYellowDensity(CWResources, Print)}                 dots per 1/10 mm  → <br>
 * {@link #getPrintResourceBitmap(IGraphics, DataSourcePool, Print, Vec2f, float)} pixel<br>
 * {@link #getPrintPreviewBitmap(IGraphics, CWResources, DataSourcePool, Print, Vec2f)}  pixel<br>
 * {@link #getPrintProductionBitmap(IGraphics, CWResources, DataSourcePool, Print)}       pixel<br>
 * {@link UtilPrint#getPrintMatrix(IGraphics, Print)}                dots→1/10 mm<br>
 * {@link #getPrintProductionMatrix(IGraphics, CWResources, Print, Vec2f, Vec2f)} dots→1/10 mm<br>
 * {@link #getPrintResourceProductionDensity(IGraphics, CWResources, DataSourcePool, Print)}   dots per 1/10 mm<br>
 * </pre>
 */
public class UtilPrintProduction {


    /**
     * Returns a matrix which transforms from a source {@link IBitmap} (width = imageSize.getX(), height = imageSize.getY(), units = dots) to a resulting
     * bitmap (width = outputSize.getX(), height = outputSize.getY(), units = pixel) where the transformed dot sized image matches exactly the
     * outputsize in pixel if it would be printed out on the print.
     */
    public static
    IMatrix getPrintProductionMatrix(IGraphics graphics, CWResources resources, Print print, Vec2f imageSize, Vec2f outputSize) {
        IMatrix matrix = graphics.createMatrix();

        //inner first, outer last
        UtilWdgMath.matrixConcatOtherDensity(matrix, outputSize, UtilPrint.getPrintMatrix(graphics, print), UtilPrint.getPrintSizeByConstructionManual(resources, print, imageSize));

        // "fit outside" works on the other hand on the image dimension; so interchange input/output
        UtilWdgMath.matrixFitOutsideCenter(matrix, imageSize, outputSize);

        return matrix;
    }


    /**
     * @param graphics must be the same instance version which will be used to consume/interpret the stored matrices, i.e. {@link #getPrintProductionMatrix(IGraphics, CWResources, Print, Vec2f, Vec2f)}
     */
    @Pixel
    public static Vec2f getPrintResourceSize(IGraphics graphics, DataSourcePool dataSourcePool, Print print) throws IOException {
        Result<Dimension, DecErr> result = UtilBitmap.getRotatedDimension(graphics, dataSourcePool, print.resource().get(), VFS.getCache(), false);
        // A decoding failure becomes an IOException.
        Dimension dimension = result.getOrThrow((decErr) -> new IOException(decErr.asException()));
        return new Vec2f(dimension.getWidth(), dimension.getHeight());
    }


    /**
     * Returns the final output size in pixel suitable for the final production print.
     */
    @Pixel
    public static
    Vec2f getPrintProductionSize(CWResources resources, Print print, @Pixel Vec2f resourceSize) {
        float outputDensity = getPrintArticleProductionDensity(resources, print);

        // Multiplies the size in 1/10 mm by the dots per 1/10 mm to give pixels. For example, 1000
        // 1/10 mm at 1.2 gives 1200 px.
        return UtilPrint.getPrintSizeByConstructionManual(resources, print, resourceSize).mul(outputDensity);
    }

    /**
     * Returns the uncompressed image with maximum resolution but with the given orientation and <em>dimension</em> but not necessarily the same
     * pixel dimension! Usually the caller will apply the same matrix again and map the image to the final size.
     * See {@link #getPrintPreviewBitmap(IGraphics, CWResources, DataSourcePool, Print, Vec2f)} for example.
     */
    public static IBitmap getPrintResourceBitmap(IGraphics graphics, DataSourcePool dataSourcePool, Print print, Vec2f dim, float matrixScale) throws IOException {
        Id id = print.resource().get();
        // Scales the requested dimension by the matrix scale, so the decoded buffer fits the
        // needed resolution instead of the full size.
        dim = dim.mul(matrixScale);

        BitmapLookAndFeel.AdvancedBitmapResult advancedBitmapResult
                = BitmapLookAndFeelFactory.fitInside(graphics, (int) dim.getX(), (int) dim.getY())
                .execute(dataSourcePool, id, StandardBitmapLoader.EXACT);

        // Only the first decoder error is reported.
        if (!advancedBitmapResult.getBitmap().isPresent()) {
            throw new IOException(advancedBitmapResult.getDecoderError().get(0).asException());
        }

        return advancedBitmapResult.getBitmap().get();
    }


    /**
     * Returns the print rendered into a new bitmap of the output size in px.
     */
    private static IBitmap getPrintBitmap(IGraphics graphics, CWResources resources, DataSourcePool dataSourcePool, Print print, Vec2f imageSize, Vec2f outputSize) throws IOException {
        // resample uncompressed read buffer according to the output dimension.
        IMatrix matrix0 = getPrintProductionMatrix(graphics, resources, print, imageSize, outputSize);

        // The scale of the first matrix decides how large a buffer to decode.
        IBitmap resBuffer = getPrintResourceBitmap(graphics, dataSourcePool, print, imageSize, matrix0.mapRadius(1));
        try {
            // Rebuilt for the actual buffer size, because the decoded bitmap can differ from the
            // full-resolution image size.
            IMatrix matrix1 = getPrintProductionMatrix(graphics, resources, print, UtilWdgBitmap.getSize(resBuffer), outputSize);

            return UtilWdgBitmap.createTransformedBitmap(outputSize, matrix1, resBuffer);
        } finally {
            // The intermediate buffer is always destroyed; only the transformed bitmap is returned
            // to the caller.
            resBuffer.destroy();
        }
    }

    /**
     * Sets according to the print matrix and passed bounds the preview image size. The matrix gets applied on {@link #getPrintResourceBitmap(IGraphics, DataSourcePool, Print, Vec2f, float)},
     * which determines the buffer aspect ratio. Be aware, that the image data is not necessarily larger than the preview context - we might waste
     * too much bits in memory.
     *
     * @param bounds the maximum bounds of the target
     * @throws IOException when corrupt resource is read
     */
    public static IBitmap getPrintPreviewBitmap(IGraphics graphics, CWResources resources, DataSourcePool dataSourcePool, Print print, Vec2f bounds) throws IOException {
        Vec2f imageSize = getPrintResourceSize(graphics, dataSourcePool, print);

        Vec2f outputSize = UtilPrint.getPrintSizeByConstructionManual(resources, print, imageSize);

        // Keeps the print's aspect while limiting it to the bounds.
        outputSize = UtilWdgMath.dimFitInside(outputSize, bounds);

        return getPrintBitmap(graphics, resources, dataSourcePool, print, imageSize, outputSize);
    }


    /**
     * Gets the rasterized, uncompressed bitmap ready to be applied to the print machine.
     *
     * @return the print in production size
     * @throws IOException if print resource is corrupt
     */
    public
    static IBitmap getPrintProductionBitmap(IGraphics graphics, CWResources resources, DataSourcePool dataSourcePool, Print print) throws IOException {
        @Pixel Vec2f imageSize = getPrintResourceSize(graphics, dataSourcePool, print);

        @Pixel Vec2f el = getPrintProductionSize(resources, print, imageSize);
        return getPrintBitmap(graphics, resources, dataSourcePool, print, imageSize, el);
    }


    /**
     * @param quality jpeg quality
     */
    private static CachedFile getCachedFile(Print print, IGraphics.IImageFormat format, int quality) {

        // The format and quality are part of the key, so each encoding is cached separately.
        final String cacheId = UtilPrint.getPrintImageDescriptor(print) +
                format +
                quality;

        return new CachedFile(cacheId);

    }

    /**
     * @param quality jpeg quality
     * @return true if the print is already generated and cached
     */
    public static boolean hasPrintProductionFileInCache(Print print, IGraphics.IImageFormat format, int quality) {
        return getCachedFile(print, format, quality).exists();
    }

    /**
     * Encode the final production image to a file in the given format.
     *
     * @param quality jpeg quality
     * @throws IOException when destination file is not writable or corrupt print resource is read
     */
    public static void savePrintProductionToFile(IGraphics graphics, CWResources resources, DataSourcePool dataSourcePool, Print print, File destFile, IGraphics.IImageFormat format, int quality) throws IOException {

        CachedFile cachedFile = getCachedFile(print, format, quality);

        // Runs only when no cached copy can be copied to destFile; the file written here is then
        // stored in the cache.
        cachedFile.ensure(destFile, () -> {
            IBitmap resultBitmap = getPrintProductionBitmap(graphics, resources, dataSourcePool, print);
            try {
                try (OutputStream outputStream = new FileOutputStream(destFile)) {
                    Result<None, EncErr> encErrResult = UtilBitmap.encodeBitmap(resultBitmap, outputStream, format, quality);
                    if (!encErrResult.isOk()) {
                        throw new IOException(encErrResult.getErr().asException());
                    }
                }
            } finally {
                // The bitmap is destroyed even when encoding fails.
                resultBitmap.destroy();
            }

            // Copies metadata after encoding, so a file restored from the cache depends on having
            // been cached with this metadata.
            UtilWdgBitmap.transferMetaData(dataSourcePool, print.resource().get(), destFile);
        });
    }


    /**
     * Returns the resolution expectation for the final production of the print with respect to its print article,
     * taken from the article's dots per mm.
     */
    public static @DotsPerTenthsOfAMillimeter
    float getPrintArticleProductionDensity(CWResources resources, Print print) {
        // Converts dots per mm to dots per 1/10 mm. For example, 12 dots/mm gives 1.2.
        return UtilPrint.getArticle(resources, print).getSize().getDotsPermm() / 10f;
    }

    /**
     * Returns the article's yellow resolution, used as the lowest acceptable resolution.
     * For a comparision see {@link #getPrintArticleProductionDensity(CWResources, Print)}.
     */
    public static @DotsPerTenthsOfAMillimeter
    float getPrintArticleYellowDensity(CWResources resources, Print print) {
        return UtilPrint.getArticle(resources, print).getSize().getDpmmYellow() / 10f;
    }

    /**
     * Calculates the dots, which occur in a dot sized image and per tenths of a mm, when applying the current image matrix.
     * Keep in mind, that the dpm of the production does not necessarily match in x and y dimension.
     *
     * @return greater than {@link #getPrintArticleYellowDensity(CWResources, Print)} when everything is fine
     */
    public static @DotsPerTenthsOfAMillimeter
    float getPrintResourceProductionDensity(IGraphics graphics, CWResources resources, DataSourcePool dataSourcePool, Print print) throws IOException {
        Vec2f imageSize = getPrintResourceSize(graphics, dataSourcePool, print);
        Vec2f outputSize = getPrintProductionSize(resources, print, imageSize);
        IMatrix matrix = getPrintProductionMatrix(graphics, resources, print, imageSize, outputSize);
        // Uses one radius as the scale, so a different x and y scale is averaged into a single
        // value.
        float unitsPerDot = matrix.mapRadius(1);

        // For example, an article density of 1.2 with 2 output units per image dot gives 0.6 image
        // dots per 1/10 mm.
        float dotsPerTenthMm = getPrintArticleProductionDensity(resources, print) / unitsPerDot;

        return dotsPerTenthMm;
    }

    public static boolean isPrintResourceDensityOkay(IGraphics graphics, CWResources resources, DataSourcePool dataSourcePool, Print print) throws IOException {
        // The comparison is strict: a density exactly equal to the yellow limit counts as too low.
        return getPrintResourceProductionDensity(graphics, resources, dataSourcePool, print) > getPrintArticleYellowDensity(resources, print);
    }
}
