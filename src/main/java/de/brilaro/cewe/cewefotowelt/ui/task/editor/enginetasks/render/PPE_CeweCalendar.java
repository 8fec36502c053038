/*
 * Builds a layered calendar preview. The shared preview renderer draws the Month1 group and then
 * the Cover group, each into its own width-by-height bitmap. Both bitmaps are placed with scaling,
 * rotation and offsets onto a transparent offscreen bitmap, which is then copied onto the target
 * canvas. The month render reports progress over the first half of the callback range and the
 * cover over the second half, and the cover is drawn last, so it sits on top.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CeweCalendar<PrjDocument extends ProjectDocument> extends PPE_Cewe{
    private final UIController mController;

    private IBitmap mProductPreview;

    /**
     * Engine graphics used for every bitmap and canvas created in render; the paints come from the
     * target canvas's graphics instead.
     */
    private IGraphics mGraphics;

    public PPE_CeweCalendar(UIController controller, PRE_Cewe engineRenderPreview,
                            CWProject<PrjDocument> project, CalendarEditor ModelEditor) {
        mGraphics = controller.getGraphicsForEngines();
        mEngineRenderPreview = engineRenderPreview;
        mController = controller;
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> callback) {
        ArtworkDrawer ad = new ArtworkDrawer(mController.getGraphicsForEngines(),
                mController.getCEWE().getModule(CWMResources.class).getFactory(), 0.4f);
        ad.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);

        mProductPreview = mGraphics.createBitmap(width, height);
        mProductPreview.eraseColor(0x00000000);
        ICanvas productPreviewCanvas = mGraphics.createCanvas(mProductPreview);

        IPaint pb = canvas.getGraphics().createPaint();
        pb.setAntiAlias(true);
        pb.setFilterBitmap(true);

        IBitmap bmp = mGraphics.createBitmap(width, height);
        ICanvas resizedX3 = mGraphics.createCanvas(bmp);
        // This scale about the center is set before save(), so it stays on the composite canvas
        // for both later draws; at width 1000 everything shrinks to three quarters toward x = 500.
        productPreviewCanvas.scale(.75f,.75f,width/2f,height/2f);
        mEngineRenderPreview.drawGroupPreview(resizedX3, GroupId.Month1,
                width, height, ad, ComposedProgress.interval(callback,0,0.5f));
        productPreviewCanvas.save();
        productPreviewCanvas.translate(width * 0.125f,0f);
        productPreviewCanvas.rotate(4.2f, width/2, height/2);
        productPreviewCanvas.drawBitmap(bmp, 0, 0, pb);
        productPreviewCanvas.restore();

        IBitmap bmp2 = mGraphics.createBitmap(width, height);
        ICanvas resizedX4 = mGraphics.createCanvas(bmp2);
        // Combines with the 0.75 still in effect, so the cover is drawn at 0.75 × 1.05 = 0.7875 of
        // full size.
        productPreviewCanvas.scale(1.05f,1.05f,width/2f,height/2f);
        mEngineRenderPreview.drawGroupPreview(resizedX4, GroupId.Cover, width, height,
                ad, ComposedProgress.interval(callback,0.5f,1));
        productPreviewCanvas.save();
        productPreviewCanvas.translate(width * -0.075f,0f);
        // Source and destination both cover the whole bitmap, so the rects add no scaling; only
        // the canvas transform places it.
        Rect bitmapRect1 = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
        productPreviewCanvas.drawBitmap(bmp2, bitmapRect1, bitmapRect1,pb);
        productPreviewCanvas.restore();

        IPaint pb2 = canvas.getGraphics().createPaint();
        pb2.setAntiAlias(true);
        pb2.setFilterBitmap(true);

        canvas.drawBitmap(mProductPreview, 0, 0, pb2);
    }

}
