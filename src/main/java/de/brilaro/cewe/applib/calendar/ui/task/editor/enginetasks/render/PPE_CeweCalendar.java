/*
 * Renders a calendar product preview as two stacked pages, composed in an offscreen bitmap that is
 * finally copied unchanged onto the target canvas. The first month page is drawn tilted and
 * shifted right, then the cover is drawn over it shifted left. Progress is split so the month page
 * reports the first half and the cover the second half.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import android.graphics.Color;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CeweCalendar<PrjDocument extends ProjectDocument> extends PPE_Cewe {

    private IGraphics mGraphics;
    private IBitmap mProductPreview;
    private final UIController mController;

    public PPE_CeweCalendar(UIController controller, PRE_Cewe engineRenderPreview, CWProject<ProjectDocumentCalendar> prj, CalendarEditor ppe) {
        mGraphics = controller.getGraphicsForEngines();
        mEngineRenderPreview = engineRenderPreview;
        mController = controller;
    }

    @Override
    public void render(ICanvas canvas, int w, int h, ProgressCallback<Float> progressCallback) {
        ArtworkDrawer artworkDrawerModelBuilder = new ArtworkDrawer(mController.getGraphicsForEngines(),
                mController.getCEWE().getModule(CWMResources.class).getFactory(), .4f);
        artworkDrawerModelBuilder.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);

        mProductPreview = mGraphics.createBitmap(w, h);
        mProductPreview.eraseColor(Color.TRANSPARENT);

        ICanvas productCanvas = mGraphics.createCanvas(mProductPreview);
        IPaint p = canvas.getGraphics().createPaint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        // Shrinks everything drawn into the composite to 75% about its centre, leaving room for
        // the offsets and rotation below.
        productCanvas.scale(.75f, .75f, w / 2.0f, h / 2.0f);


        {
            IBitmap preview = mGraphics.createBitmap(w, h);
            ICanvas surfaceCanvas = mGraphics.createCanvas(preview);
            mEngineRenderPreview.drawGroupPreview(surfaceCanvas, GroupId.Month1, w, h, artworkDrawerModelBuilder, ComposedProgress.interval(progressCallback, 0, .5f));

            productCanvas.save();
            productCanvas.translate(w * .125f, 0);
            // The shift and the 4.2 degree turn sit inside save/restore, so they affect only the
            // month page; because they act in the scaled space, w*.125 moves the page 0.09375w on
            // screen, which is 37.5 pixels for w=400.
            productCanvas.rotate(4.2f, w / 2, h / 2);
            productCanvas.drawBitmap(preview, 0, 0, p);
            productCanvas.restore();
        }
        {
            IBitmap preview = mGraphics.createBitmap(w, h);
            ICanvas surfaceCanvas = mGraphics.createCanvas(preview);
            // This scale sits outside any save/restore, so it stacks with the earlier one: the
            // cover is drawn at 0.7875 of full size about the centre, slightly larger than the
            // month page.
            productCanvas.scale(1.05f, 1.05f, w / 2.0f, h / 2.0f);

            mEngineRenderPreview.drawGroupPreview(surfaceCanvas, GroupId.Cover, w, h, artworkDrawerModelBuilder, ComposedProgress.interval(progressCallback, .5f, 1));

            productCanvas.save();
            productCanvas.translate(w * -.075f, 0);
            Rect r = new Rect(0, 0, preview.getWidth(), preview.getHeight());
            // Drawn after the month page, so the cover lies on top of it.
            productCanvas.drawBitmap(preview, r, r, p);
            productCanvas.restore();

        }

        IPaint paint = canvas.getGraphics().createPaint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(mProductPreview, 0, 0, paint);


    }

}
