/*
 * Checks one image area in four ways. It compares the resolution with the context's minimum DPI,
 * checks that the image id exists and its data decodes to a size, checks that the decoded size
 * would fit in physical memory, and checks that the image matrix keeps the image covering the
 * whole area. supply runs these in order and collects every issue found. The size from the access
 * step feeds both the memory check and the matrix check, so those two run only when access
 * succeeded.
 */
package de.brilaro.cewe.project.check.internal;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.project.check.CheckContext;
import de.brilaro.cewe.project.check.issues.AreaBrokenIssue;
import de.brilaro.cewe.project.check.issues.ImageAccessIssue;
import de.brilaro.cewe.project.check.issues.ImageLowResolutionIssue;
import de.brilaro.cewe.project.check.issues.ImageMatrixIssue;
import de.brilaro.cewe.project.check.issues.ImageTooLargeIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class ImageChecker extends AreaCheckerBase {

    /**
     * Shared by all instances, so only one checker at a time takes the memory estimate.
     */
    private static Object mMemoryTestLock = new Object();
    private AreaImage mAreaImage;

    /**
     * Slack, in raw image pixels, allowed on each side before the image counts as not covering the
     * area.
     */
    private static float GAP_TOLERANCE = .1f;

    public ImageChecker(CheckContext context, List<Plane> planes, Area area){
        super(context, planes, area);
        mAreaImage = area.getAbstraction(AreaImage.class);
    }

    private static float[][] getRectPoints(RectF rect) {
        return new float[][]{
                {rect.left, rect.top},
                {rect.right, rect.top},
                {rect.left, rect.bottom},
                {rect.right, rect.bottom}};
    }

    /** Warn, if the {@link Matrix} property shows the image being placed at least partly outside the area,
     * where it actually is visible. */
    protected ImageMatrixIssue checkImageMatrixIssue(Dimension originalImageDimension) throws InterruptedException {
        // For the raw image, we simply check, if all corners are in the identity region.
        float[] imageMatrixFloats = new float[9];
        mAreaImage.getImageMatrix(imageMatrixFloats);
        // The nine floats form a 3x3 transform from raw image coordinates into area coordinates,
        // which is why its inverse is used below to map the area corners back.
        Matrix imageMatrix = new Matrix(imageMatrixFloats);

        float[] df1 = new float[]{-GAP_TOLERANCE, -GAP_TOLERANCE};
        float[] df2 = new float[]{
                originalImageDimension.getWidth() + GAP_TOLERANCE,
                originalImageDimension.getHeight() + GAP_TOLERANCE};
        // Example: a 400 by 300 image accepts mapped corners in the box from -0.1,-0.1 to
        // 400.1,300.1.
        RectF acceptableRawImageCoverage = new RectF(df1[0], df1[1], df2[0], df2[1]);

        RectF areaRect = new RectF(0, 0, getArea().getWidth(), getArea().getHeight());
        float[][] areaCorners = getRectPoints(areaRect);

        // to transform the area into raw image (identity), we need to apply the inverse matrix
        IMatrix invMat = new Matrix();
        imageMatrix.invert(invMat);
        // Example: with an identity matrix, a 400 by 300 image and a 500 by 300 area, the corner
        // 500,0 maps to 500,0, which is outside 400.1, so an issue is returned at the first
        // failing corner.
        for (float[] areaCorner : areaCorners) {
            float[] rawPoint = new float[2];
            invMat.mapPoints(areaCorner, rawPoint);
            if (!acceptableRawImageCoverage.contains(rawPoint[0], rawPoint[1])) {
                return new ImageMatrixIssue(getArea(), getAreaPlanes());
            }
        }
        return null;
    }

    protected ImageTooLargeIssue checkImageTooLargeIssue(Dimension originalImageDimension) {
        // Example: 3000 by 2000 pixels gives 3000*2000*4*2 = 48,000,000 bytes.
        int imageSizeInBytes = originalImageDimension.getWidth() * originalImageDimension.getHeight() * 4 // ARGB
                * 2 // tolerance
                ;

        try
        {
            synchronized (mMemoryTestLock) {
                long unusedMemorySpace =
                        MemoryManager.getPhysicalMemorySize() - (200 * 1024 * 1024) - imageSizeInBytes;
                if (unusedMemorySpace < 0) {
                    // Thrown only to reach the catch below, so this estimate and any
                    // OutOfMemoryError or OutOfMemoryRuntimeException raised inside the block end
                    // in the same too-large issue.
                    throw new OutOfMemoryError("likely won't fit");
                }
            }
        }
        catch (OutOfMemoryError | OutOfMemoryRuntimeException e) {
            return new ImageTooLargeIssue(getArea(), getAreaPlanes());
        }

        return null;
    }

    protected ImageLowResolutionIssue checkImageLowResolutionIssue() {
        double dpi = mAreaImage.getDPI();
        double minDpi = getContext().getMinDPI();
        // Only a DPI strictly below the minimum is reported; a DPI equal to it passes.
        if(dpi < minDpi) {
            return new ImageLowResolutionIssue(getArea(), getAreaPlanes());

        }
        return null;
    }


    public static Result<Dimension, DecErr> checkAccessAndGetImageDimension(DataSourcePool pool, Id id) throws InterruptedException {
        DataSource cache = pool.getCache().isPresent() ? pool.getCache().get() : VFS.getCache();
        Result<Dimension, DecErr> result = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, id, cache, true);
        Interrupt.check();

        // log appropriately
        if (result.hasErr()) {
            // A failure caused by interruption is turned back into InterruptedException, so a
            // cancelled check is not reported as an access issue.
            if (Interrupt.traceContainsInterrupt(result.getErr().asException())) {
                throw new InterruptedException();
            }
            Log.e(ImageChecker.class, "Check failed for " + id.toString(), result.getErr().asException());
        } else {
            Log.d(ImageChecker.class, "Check succeeded for " + id.toString());
        }
        return result;
    }

    @Override
    public List<Issue> supply() throws InterruptedException {
        List<Issue> list = new ArrayList<Issue>();

        // Runs before the id check, so a low-resolution issue is reported even when the image is
        // missing or unreadable.
        Collections.addIfNotNull(list, checkImageLowResolutionIssue());

        Id id = mAreaImage.getImage();
        if (id == null) {
            list.add(new AreaBrokenIssue(getArea(), getAreaPlanes(), new IllegalStateException("image datasource id missing")));
        } else {
            Result<Dimension, DecErr> dimenRes = checkAccessAndGetImageDimension(getContext().getDSPool(), id);
            if (dimenRes.hasErr()) {
                list.add(new ImageAccessIssue(getArea(), getAreaPlanes(), id, dimenRes.getErr().asException()));
            } else {
                Collections.addIfNotNull(list, checkImageTooLargeIssue(dimenRes.get()));
                Collections.addIfNotNull(list, checkImageMatrixIssue(dimenRes.get()));
            }
        }

        return list;
    }
   
}
