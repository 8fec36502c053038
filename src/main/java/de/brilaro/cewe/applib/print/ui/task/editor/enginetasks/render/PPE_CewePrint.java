/*
 * Draws a print collection as a pile of up to three tilted photos onto the offscreen bitmap
 * mProductPreview, sized to the surface, and then copies it onto the given canvas. The first three
 * prints with non-null resources are picked in list order. Each photo is decoded to fit a 4:3 or
 * 3:4 box, chosen by its rotated orientation, into its own surface-sized layer. That layer is
 * drawn through a rotated and translated canvas and then destroyed. With no resources, a
 * placeholder drawable stands in for the main photo.
 */
package de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render;

import android.graphics.Bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.utils.UtilsBitmap;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.math.Vec2i;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.List;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Renders the product preview of a {@link PrintCollection}.
 */
public class PPE_CewePrint extends PPE_Cewe {

    private final CWProject<PrintCollection> mProject;

    private final UIController mController;

    /**
     * Creates every offscreen bitmap and canvas used in render.
     */
    private IGraphics  mGraphics;
    private IBitmap    mProductPreview;
    private IPaint     mPreviewTextPaint;

    public PPE_CewePrint(UIController controller, PRE_Cewe engineRenderPreview, CWProject<PrintCollection>
            project) {
        mGraphics = controller.getGraphicsForEngines();
        mEngineRenderPreview = engineRenderPreview;
        // Sets the inherited preview engine and turns off its empty placeholders.
        mEngineRenderPreview.setEmptyPlaceholdersEnabled(false);
        mProject = project;
        mController = controller;
    }

    /**
     * Returns the decoded bitmap, or throws a RuntimeException wrapping the first decoder error
     * when there is none.
     */
    protected IBitmap resultOf(BitmapLookAndFeel.AdvancedBitmapResult task) {
        IBitmap nullable = task.getBitmap().asNullable();
        if (nullable != null) {
            return nullable;
        } else {
            throw new RuntimeException(task.getDecoderError().get(0).asException());
        }
    }

    /**
     * Decodes the resource to fit inside w×h using the EXACT loader, and fails through resultOf.
     */
    protected IBitmap decodeBitmap(IGraphics graphics, DataSourcePool dspool, Id id, int w, int h) {
        return resultOf(BitmapLookAndFeelFactory.fitInside(graphics, w, h).execute(dspool, id, StandardBitmapLoader
                .EXACT));
    }

    @Override
    public void render(ICanvas iCanvas, int surfaceWidth, int surfaceHeight) {
        // Combines the project's data sources and attaches the VFS cache for all decoding below.
        DataSourcePool pool = DataSourcePool.merge(mProject.getDSPool());
        pool.setCache(VFS.getCache());

        // Each render replaces the preview bitmap, so the previous one is destroyed first.
        if (mProductPreview != null) {
            mProductPreview.destroy();
        }
        mProductPreview = mGraphics.createBitmap(surfaceWidth, surfaceHeight);
        // A zero colour clears the preview to fully transparent, so only the photos show.
        mProductPreview.eraseColor(0x0000);
        ICanvas canvas = mGraphics.createCanvas(mProductPreview);

        IPaint paint = iCanvas.getGraphics().createPaint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // A quarter of the shorter side sets the box size. Example: an 800×600 surface gives
        // u=150, so a 600×450 landscape box or a 450×600 portrait box.
        int u = Math.min(surfaceWidth, surfaceHeight) / 4;

        // fetch three resources
        Id r1 = null;
        Id r2 = null;
        Id r3 = null;
        int index = 0;
        PrintCollection col = mProject.getModel().get();
        List<Print> prints = col.prints().get();

        // The three loops share index and skip prints without a resource. Example: resources
        // [null, A, B, null, C] give r1=A, r2=B, r3=C.
        while (r1 == null && index < prints.size()) {
            r1 = prints.get(index).resource().get();
            index++;
        }

        while (r2 == null && index < prints.size()) {
            r2 = prints.get(index).resource().get();
            index++;
        }

        while (r3 == null && index < prints.size()) {
            r3 = prints.get(index).resource().get();
            index++;
        }

        if (r2 != null) {
            IBitmap layer = mGraphics.createBitmap(surfaceWidth, surfaceHeight);
            ICanvas layerCanvas = mGraphics.createCanvas(layer);
            // This scale is applied outside save/restore, so every later draw on canvas is also at
            // half size about the centre.
            canvas.scale(0.5f, 0.5f, surfaceWidth / 2f, surfaceHeight / 2f);

            Vec2i wh = new Vec2i(u * 4, u * 3);
            try {
                // If the dimensions cannot be read, the photo falls back to the landscape box.
                Dimension dim = UtilBitmap.getRotatedDimension(mGraphics, pool, r2, VFS.getCache(), false).get();
                if (dim.getWidth() < dim.getHeight()) {
                    wh = new Vec2i(u * 3, u * 4);
                }
            } catch (Throwable t) {
            }
            IBitmap part = decodeBitmap(mGraphics, pool, r2, wh.x, wh.y);
            layerCanvas.drawBitmap(part, 0, 0, null);
            part.destroy();
            canvas.save();
            // The second photo is drawn first, so it lies underneath, tilted 4.2° and shifted
            // right and up.
            canvas.rotate(4.2f, surfaceWidth / 2, surfaceHeight / 2);
            canvas.translate(surfaceWidth * 0.5f, surfaceHeight * -0.4f);
            canvas.drawBitmap(layer, 0, 0, paint);
            canvas.restore();
            layer.destroy();
        }

        /*
         * Main image
         */
        IBitmap layer = mGraphics.createBitmap(surfaceWidth, surfaceHeight);
        ICanvas layerCanvas = mGraphics.createCanvas(layer);
        IBitmap part;
        float dx;
        // With no resource at all, the placeholder is drawn shifted by 5% of the width.
        if (r1 == null) {
            dx = surfaceWidth * 0.05f;
            Bitmap bmp = UtilsBitmap.decodeSampledBitmapFromResource(mController.getResources(),
                    R.drawable.placedholder_image, u * 4, u * 3);
            part = AndroidBitmap.wrap(bmp);
        } else {
            Vec2i wh = new Vec2i(u * 4, u * 3);
            try {
                IGraphics igc = mGraphics;
                Id r = r1;
                // When three photos exist, the middle layer shows r3 and r1 moves to the front
                // layer below; otherwise this layer shows r1.
                if (r3 != null) {
                    r = r3;
                }

                ImageInfo imageInfo = UtilBitmap.decodeInfo(igc, pool, r).get();
                Dimension dim = imageInfo.getRotatedSize();
                if (dim.getWidth() < dim.getHeight()) {
                    wh = new Vec2i(u * 3, u * 4);
                }
            } catch (Throwable t) {
            }
            dx = 0;
            Id r = r1;
            if (r3 != null) {
                r = r3;
            }
            part = decodeBitmap(mGraphics, pool, r, wh.x, wh.y);
        }
        layerCanvas.drawBitmap(part, dx, 0, null);
        part.destroy();

        canvas.save();
        // With a second photo behind it, the main layer tilts the other way and moves left; alone,
        // it is shrunk to 80% and moved right.
        if (r2 != null) {
            canvas.rotate(-4.2f, surfaceWidth / 2, surfaceHeight / 2);
            canvas.translate(surfaceWidth * -0.3f, surfaceHeight * -0.1f);
        } else {
            canvas.scale(0.8f, 0.8f, surfaceWidth / 2f, surfaceHeight / 2f);
            canvas.translate(surfaceWidth * 0.1f, 0f);
        }
        Rect r = new Rect(0, 0, layer.getWidth(), layer.getHeight());
        // The source and destination rectangles are identical, so the layer is copied unscaled.
        canvas.drawBitmap(layer, r, r, paint);
        canvas.restore();
        layer.destroy();

        // The front photo is r1, tilted 10° the other way and moved right and down.
        if (r3 != null) {
            layer = mGraphics.createBitmap(surfaceWidth, surfaceHeight);
            layerCanvas = mGraphics.createCanvas(layer);
            Vec2i wh = new Vec2i(u * 4, u * 3);
            try {
                Dimension dim = UtilBitmap.getRotatedDimension(mGraphics, pool, r1, VFS.getCache(), false).get();
                if (dim.getWidth() < dim.getHeight()) {
                    wh = new Vec2i(u * 3, u * 4);
                }
            } catch (Throwable t) {
            }
            part = decodeBitmap(mGraphics, pool, r1, wh.x, wh.y);
            layerCanvas.drawBitmap(part, 0, 0, null);
            part.destroy();
            canvas.save();
            canvas.rotate(-10, surfaceWidth / 2, surfaceHeight / 2);
            canvas.translate(surfaceWidth * 0.2f, surfaceHeight * 0.3f);
            canvas.drawBitmap(layer, 0, 0, paint);
            canvas.restore();
            layer.destroy();
        }

        // A fresh paint with the same settings copies the finished preview onto the target canvas
        // at its origin.
        paint = iCanvas.getGraphics().createPaint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        iCanvas.drawBitmap(mProductPreview, 0, 0, paint);
    }
}
