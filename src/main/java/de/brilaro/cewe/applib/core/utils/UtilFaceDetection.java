/*
 * Finds faces in an area's image with the Android FaceDetector and rewrites the area's image
 * matrix so the found faces fill the area. runFaceDetection queues one centerOnFaces call per area
 * of a group on a fixed thread pool and shows a cancelable progress dialog for a combined task.
 * centerOnFaces locks the area and gets a face rect in original image pixels from
 * getFacesRectWithAndroidFaceDetector. It then checks that rect with rectIsVisibleIn, may union it
 * with getVisibleAARect, widens it with normalizeRectAspect and maps it onto the area. Interrupt
 * checks between costly steps let a cancel stop the work early.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class UtilFaceDetection {

    // If this is false, the removed wdg face detection is requested, which throws
    public static boolean USE_ANDROID_FACE_DETECTION = true;


    /**
     * @param id a loadable bitmap id
     * @return the RectF wich contains the faces or null if no faces was found
     */
    public static RectF getFacesRectWithAndroidFaceDetector(DataSourcePool pool, Id
            id) throws Exception {

        // An InterruptedException thrown here is what runFaceDetection reports as an Interrupted
        // error instead of a failure.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

        // The rotated size read here is the coordinate space of the returned rect.
        Result<ImageInfo, DecErr> imageInfoResult = UtilBitmap.getImageInfo(SkiaGraphics.getInstance(), pool, id, false);
        if (imageInfoResult.hasErr()) {
            throw imageInfoResult.getErr().asException();
        }
        int originWidth = imageInfoResult.get().getRotatedSize().getWidth();
        int originHeight = imageInfoResult.get().getRotatedSize().getHeight();
        // A zero height keeps the aspect at 1, which avoids a division by zero.
        float originAspect = 1f;
        if (originHeight != 0) {
            originAspect = (float) originWidth / (float) originHeight;
        }

        // Detection runs on a copy about 500 px high; a 4000x3000 image has aspect 1.333 and is
        // decoded at 666x500.
        int height = 500;
        int width = (int) ((float) height * originAspect);
        BitmapLookAndFeel.AdvancedBitmapResult result = BitmapLookAndFeelFactory.fitInside(SkiaGraphics.getInstance(),
                width, height).execute(pool, id, StandardBitmapLoader.EXACT);
        IBitmap bitmap = result.getBitmap().asNullable();

        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

        // When decoding gives no bitmap, the first decoder error is thrown.
        if (bitmap == null) {
            throw result.getDecoderError().get(0).asException();
        }

        // pad to an even width
        if (bitmap.getWidth() % 2 != 0) {
            // Android's FaceDetector needs an even bitmap width, so a 667 px wide bitmap becomes
            // 668 px, with nothing drawn into the new column. From here on, bitmap refers to the
            // padded copy.
            IBitmap bmp = bitmap.getGraphics().createBitmap(bitmap.getWidth() + 1, bitmap.getHeight());
            ICanvas canvas = bmp.getGraphics().createCanvas(bmp);
            canvas.drawBitmap(bitmap, 0, 0, canvas.getGraphics().createPaint());
            bitmap = bmp;
        }

        //convert it to RGB_565 for the face detection
        android.graphics.Bitmap androidBitmap = AndroidBitmap.createAndroidBitmap(bitmap).getDelegate().copy(android
                .graphics.Bitmap.Config.RGB_565, true);

        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();


        // The detector's size must match the bitmap passed to findFaces, and it finds at most 5
        // faces.
        android.media.FaceDetector fd = new android.media.FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 5); //max 5 faces
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

        FaceDetector.Face[] faces = new FaceDetector.Face[5];
        // findFaces fills the first count slots of the array and leaves the rest unused.
        int count = fd.findFaces(androidBitmap, faces);
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();


        // Returns null when the detector found no face.
        if (count <= 0) {
            return null;
        }

        // Starts inverted at the float extremes so the first accepted face sets every edge through
        // min and max.
        RectF all = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int i = 0; i < count; ++i) {
            FaceDetector.Face f = faces[i];
            // Faces with confidence below 0.3 are left out of the bounds.
            if (f.confidence() < 0.3f) {
                continue; // confidence too low
            }

            PointF midPoint = new PointF();
            f.getMidPoint(midPoint);
            // A square of side twice the eye distance, centred on the point between the eyes.
            RectF rect = new RectF(//
                    midPoint.x - f.eyesDistance(), //
                    midPoint.y - f.eyesDistance(), //
                    midPoint.x + f.eyesDistance(), //
                    midPoint.y + f.eyesDistance());
            float width2 = rect.width();
            float height2 = rect.height();
            // Grows the square by half its width on each side, one height upward and two heights
            // downward, clamped to the bitmap. With midpoint (100,100) and eye distance 20, the
            // square 80..120 becomes left 60, top 40, right 140, bottom 200.
            rect.left = Math.max(rect.left - width2 / 2, 0);
            rect.top = Math.max(rect.top - height2 / 1, 0);
            rect.right = Math.min(rect.right + width2 / 2, bitmap.getWidth());
            rect.bottom = Math.min(rect.bottom + height2 * 2, bitmap.getHeight());

            // Accumulates the union of all accepted face rects.
            all.left = Math.min(all.left, rect.left);
            all.top = Math.min(all.top, rect.top);
            all.right = Math.max(all.right, rect.right);
            all.bottom = Math.max(all.bottom, rect.bottom);
        }

        //scale result back to original image size
        float scale = originWidth * 1f / bitmap.getWidth();
        // One factor, originWidth / bitmap width, scales both axes because the decode kept the
        // aspect; for 4000 over 666 it is about 6.006.
        all.left *= scale;
        all.right *= scale;
        all.top *= scale;
        all.bottom *= scale;

        return all;
    }


    /**
     * @param id a laodable bitmap id
     * @return the RectF wich contains the faces or null if no faces was found
     */
    @Deprecated
    public static RectF getFacesRect(DataSourcePool pool, Id id) throws Exception {
        // Throws NotYetImplementedException unless USE_ANDROID_FACE_DETECTION is true.
        if (!USE_ANDROID_FACE_DETECTION) {
            throw new NotYetImplementedException("wdg Facedetection is removed! use Android FaceDetector");
        } else {
            return getFacesRectWithAndroidFaceDetector(pool, id);
        }
    }

    /**
     * get bounding rect of image in area coordinates space.
     */
    public static RectF getVisibleAARect(final AreaImage aa) throws Exception {
        // Inverts the image matrix so points in area space map back into image space. The result
        // is the axis-aligned bounds of the area's four corners in image pixels.
        Matrix matrix = new Matrix();
        float[] ma = new float[9];
        aa.getImageMatrix(ma);
        matrix.setValues(ma);
        matrix.invert(matrix);

        RectF all = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

        // The corners in order are (0,0), (0,h), (w,h) and (w,0) of the area.
        float[] points = new float[8];// corners of the area
        points[0] = 0;
        points[1] = 0;
        points[2] = 0;
        points[3] = aa.getArea().getHeight();
        points[4] = aa.getArea().getWidth();
        points[5] = aa.getArea().getHeight();
        points[6] = aa.getArea().getWidth();
        points[7] = 0;


        matrix.mapPoints(points);

        for (int i = 0; i < 8; i += 2) {
            // Each mapped coordinate is truncated toward zero before it widens the bounds.
            all.left = Math.min(all.left, (int) points[i]);
            all.right = Math.max(all.right, (int) points[i]);
            all.top = Math.min(all.top, (int) points[i + 1]);
            all.bottom = Math.max(all.bottom, (int) points[i + 1]);
        }

        return all;
    }

    /**
     * Checks if the rect of the given bitmap in area coordinates is visible in the specific aa
     */
    public static boolean rectIsVisibleIn(final RectF rect, final AreaImage aa) {
        // Maps the rect's four corners with the forward image matrix into area space. It returns
        // true only if all four lie within 0..width and 0..height, edges included.
        Matrix matrix = new Matrix();
        float[] ma = new float[9];
        aa.getImageMatrix(ma);
        matrix.setValues(ma);


        float[] points = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect
                .bottom};
        matrix.mapPoints(points);

        for (int i = 0; i < 8; i += 2) {
            if (points[i] < 0 || points[i] > aa.getArea().getWidth()) {
                return false;
            }
            if (points[i + 1] < 0 || points[i + 1] > aa.getArea().getHeight()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Grows the rect along its shorter dimension so its aspect equals the area's, keeping it
     * centred, then shifts it back inside the bitmap on that axis. With area 300x200 (aspect 1.5)
     * and rect 10..110 by 0..100, the extra width is 150-100=50, giving left -15 and right 135.
     * The shift then gives 0..150. Only the adjusted axis is shifted; centerOnFaces rejects a
     * result that still lies outside the image.
     */
    public static void normalizeRectAspect(final RectF rect, final Dimension areaSize, Dimension bitmapSize) {
        // if the aspect of the rect dont matches the aspect of the canvas, we have to expand the image size to make it work without distortion

        float areaAspect = 1f * areaSize.getWidth() / areaSize.getHeight();
        float rectAspect = 1f * rect.width() / rect.height();

        // A lower rect aspect means the rect is too narrow, so width is added; otherwise height is
        // added.
        if (rectAspect < areaAspect) {
            // rect is thinner then area needs
            float multiplyer = areaAspect * (rect.height()) - rect.width();
            rect.left -= multiplyer / 2;
            rect.right += multiplyer / 2;
            if (rect.left < 0) {
                rect.right -= rect.left;
                rect.left = 0;
            }
            if (rect.right > bitmapSize.getWidth()) {
                rect.left -= rect.right - bitmapSize.getWidth();
                rect.right = bitmapSize.getWidth();
            }
        } else {
            // rect is to fat
            float multiplyer = rect.width() / areaAspect - (rect.height());
            rect.top -= multiplyer / 2;
            rect.bottom += multiplyer / 2;
            if (rect.top < 0) {
                rect.bottom -= rect.top;
                rect.top = 0;
            }
            if (rect.bottom > bitmapSize.getHeight()) {
                rect.top -= rect.bottom - bitmapSize.getHeight();
                rect.bottom = bitmapSize.getHeight();
            }
        }
    }


    /**
     * Centers the image of the area on the detected faces
     */
    public static void centerOnFaces(DataSourcePool pool, final Area area) throws Exception {
        // Serializes the read and write of this area's image matrix with other code that locks the
        // same area object.
        synchronized (area) {
            // Areas without an image abstraction, or with an empty image, are left untouched.
            if (!area.hasAbstraction(AreaImage.class)) {
                return;
            }

            final AreaImage aa = area.getAbstraction(AreaImage.class);

            if (aa.isEmpty()) {
                return;
            }

            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

            RectF rect;
            // With the flag false, this goes through getFacesRect, which throws.
            if (USE_ANDROID_FACE_DETECTION) {
                rect = getFacesRectWithAndroidFaceDetector(pool, aa.getImage());
            } else {
                rect = getFacesRect(pool, aa.getImage());
            }


            if (rect == null) {
                return;
            }

            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

            // With face cropping disabled, an image whose faces are already fully visible keeps
            // its matrix. With it enabled, the image is always cropped to the faces.
            if (!ViewManagementConsole.facecropEnabled() && rectIsVisibleIn(rect, aa)) {
                return; // faces are already visible
            }


            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();


            // Union with the current view, so the view is only extended to take in the faces.
            if (!ViewManagementConsole.facecropEnabled()) {
                // include the currently visible rect
                rect.union(getVisibleAARect(aa));
            }


            // if the aspect of the rect dont matches the aspect of the canvas, we have to expand the image size to make it work without distortion
            Result<ImageInfo, DecErr> imageInfoResult = UtilBitmap.getImageInfo(SkiaGraphics.getInstance(), pool, aa.getImage(), false);

            // The rotated image size bounds the rect, in the same pixel space as the face rect.
            normalizeRectAspect(rect, new Dimension((int) area.getWidth(), (int) area.getHeight()), imageInfoResult.get().getRotatedSize());

            // If the aspect-corrected rect reaches past the image, the matrix stays unchanged.
            if (!new RectF(0, 0, imageInfoResult.get().getRotatedSize().getWidth(), imageInfoResult.get().getRotatedSize().getHeight()).contains(rect)) {
                return; // our bitmap area fit does not fit in bitmap
            }


            // Four point pairs make setPolyToPoly map the rect's corners onto the area's corners,
            // a scale plus translation. Rect (100,50)-(400,250) onto a 300x200 area gives scale 1
            // and translation (-100,-50).
            Matrix matrix = new Matrix();
            matrix.setPolyToPoly(new float[]{rect.left, rect.top, rect.right, rect.top, rect.right, rect
                    .bottom, rect.left, rect.bottom}, 0, new float[]{0, 0, area
                    .getWidth(), 0, area.getWidth(), area.getHeight(), 0, area.getHeight()}, 0, 4);
            float[] ma = new float[9];
            matrix.getValues(ma);
            aa.setImageMatrix(ma);
        }
    }


    /**
     * Runs the (android builtin) face detection and centers the bitmaps on it
     * <p>
     * see {@link #centerOnFaces(DataSourcePool, de.brilaro.cewe.wdyppm.v1.Area)}
     */
    public static Task runFaceDetection(Context context, final DataSourcePool pool, final ProjectDocument doc, GroupId
            gid) {
        // One thread per available processor; the pool is shut down when the combined task is
        // done.
        final ExecutorService exc = Exec.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), "fd", 5);
        // Kept so the completion handler can interrupt each per-area task.
        final List<Task> tasks = new ArrayList<>(8);
        // Iterate over all areas
        Group group = doc.getGroup(gid);
        List<Area> areas = group.getSortedAreas();

        // Execute face detection on all areas (background)
        for (final Area area : areas) {
            // Each task returns none on success, Interrupted for an InterruptedException, and
            // Failed for any other exception, after logging it.
            tasks.add(Task.create(exc, () -> {
                try {
                    centerOnFaces(pool, area);
                } catch (InterruptedException e) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
                } catch (Exception e) {
                    Log.e(UtilFaceDetection.class, e);
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                }


                return Result.none();
            }));
        }

        // Create combined task which is done when all other tasks finished
        final Task task = Task.withAll(exc, all -> {
            // At this point all areas were processed
            for (Object o : all) {
                Result result = (Result) o;
                if (result.hasErr()) {
                    Result.err(result.getErr());
                }
            }
            // Per-area errors are logged inside each task; the combined task completes with none.
            return Result.none();

        }, tasks.toArray(new Task[tasks.size()]));

        // If the combined task ends with an interrupt error, each per-area task is interrupted.
        // The pool is shut down in every case so its threads can end.
        task.whenDone(Exec.inBackground(), (Function<Result, Result>) v -> {
            if (v.hasErr() && UtilDSError.isInterrupt((Err) v.getErr())) {
                for (Task t : tasks) {
                    t.interrupt();
                }
            }

            exc.shutdown();
            return Result.none();
        });

        // Show progress dialog while processing is running
        Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.CANCELABLE, task);

        return task;
    }
}
