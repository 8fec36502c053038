/*
 * Renders a poster preview from the Cover group alone. The shared preview renderer draws it into a
 * full-size bitmap using an artwork drawer with transparent clipping. That bitmap is copied
 * unchanged onto a cleared offscreen composite, and the composite is drawn onto the target canvas
 * at the origin. The single render receives the caller's callback over its whole range.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CewePoster<PrjDocument extends ProjectDocument> extends PPE_Cewe{
    private final CWProject<PrjDocument> mProject;
    private final UIController mController;

    private IPaint mPreviewTextPaint;

    private IBitmap mProductPreview;

    int drawnGroupNr = 2;

    private IGraphics mGraphics;
    private final PosterEditor mModelEditor;

    public PPE_CewePoster(UIController controller, PRE_Cewe engineRenderPreview,
                          CWProject<PrjDocument> project, PosterEditor ModelEditor) {
        mGraphics = controller.getGraphicsForEngines();
        mEngineRenderPreview = engineRenderPreview;
        mProject = project;
        mController = controller;
        mModelEditor = ModelEditor;
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> callback) {
        ArtworkDrawer ad = new ArtworkDrawer(mController.getGraphicsForEngines(),
                mController.getCEWE().getModule(CWMResources.class).getFactory(), 0.4f);
        ad.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);

        // Recreated on every call at the requested size and cleared to fully transparent, so
        // nothing from an earlier render shows through.
        mProductPreview = mGraphics.createBitmap(width, height);
        mProductPreview.eraseColor(0x00000000);
        ICanvas productPreviewCanvas = mGraphics.createCanvas(mProductPreview);

        IPaint pb = canvas.getGraphics().createPaint();
        pb.setAntiAlias(true);
        pb.setFilterBitmap(true);

        IBitmap bmp = mGraphics.createBitmap(width, height);
        ICanvas resizedX3 = mGraphics.createCanvas(bmp);
        // No scale, rotation or offset is set on the composite canvas here, so the cover fills it
        // one to one.
        mEngineRenderPreview.drawGroupPreview(resizedX3, GroupId.Cover, width, height, ad, callback);

        // save() and restore() bracket a draw with no transform change, so the canvas state is the
        // same after it as before.
        productPreviewCanvas.save();
        productPreviewCanvas.drawBitmap(bmp, 0, 0, pb);
        productPreviewCanvas.restore();

        IPaint pb2 = canvas.getGraphics().createPaint();
        pb2.setAntiAlias(true);
        pb2.setFilterBitmap(true);

        canvas.drawBitmap(mProductPreview, 0, 0, pb2);
    }

}
