/*
 * Builds a layered photobook preview. The DoublePage2 group is rendered first and the Cover group
 * second, each into its own full-size bitmap. Both are placed with scaling, rotation and offsets
 * onto a transparent offscreen bitmap that is then copied onto the target canvas. The photobook
 * artwork drawer is told each group before the renderer draws it, and progress is split into
 * halves, with the double page first.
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
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CewePhotobook<PrjDocument extends ProjectDocument> extends PPE_Cewe{
    private final CWProject<PrjDocument> mProject;
    private final UIController mController;

    private IPaint mPreviewTextPaint;

    private IBitmap mProductPreview;

    int drawnGroupNr = 2;

    private IGraphics mGraphics;
    /**
     * Book editor handed to every ArtworkDrawerPhotobook that render builds.
     */
    private final BookEditor mModelEditor;

    public PPE_CewePhotobook(UIController controller, PRE_Cewe engineRenderPreview,
                             CWProject<PrjDocument> project, BookEditor ModelEditor) {
        mGraphics = controller.getGraphicsForEngines();
        mEngineRenderPreview = engineRenderPreview;
        mProject = project;
        mController = controller;
        mModelEditor = ModelEditor;
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> callback) {
        ArtworkDrawerPhotobook ad = new ArtworkDrawerPhotobook(mController.getGraphicsForEngines(),
                mController.getCEWE().getModule(CWMResources.class).getFactory(),mModelEditor, 0.4f);
        ad.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
        mProductPreview = mGraphics.createBitmap(width, height);
        mProductPreview.eraseColor(0x00000000);
        ICanvas productPreviewCanvas = mGraphics.createCanvas(mProductPreview);

        IPaint pb = canvas.getGraphics().createPaint();
        pb.setAntiAlias(true);
        pb.setFilterBitmap(true);

        IBitmap bmp = mGraphics.createBitmap(width, height);
        ICanvas resizedX3 = mGraphics.createCanvas(bmp);
        // Set before save() and so kept for both draws; combined with the later 0.9 it puts the
        // cover at 0.8 × 0.9 = 0.72 of full size.
        productPreviewCanvas.scale(.8f,.8f,width/2f,height/2f);
        // The drawer's group must match the group id passed to the renderer just below; the same
        // order is repeated for the cover.
        ad.setGroupId(GroupId.DoublePage2);
        mEngineRenderPreview.drawGroupPreview(resizedX3, GroupId.DoublePage2,
                width, height, ad, ComposedProgress.interval(callback,0,0.5f));

        productPreviewCanvas.save();
        // Tilts the spread by -4.2 about the center and shifts it left and up, by 40 and 100 units
        // at 1000 × 1000; the cover later uses the opposite tilt and shifts right and down.
        productPreviewCanvas.rotate(-4.2f, width/2, height/2);
        productPreviewCanvas.translate(-0.04f * width,-0.1f * height);
        productPreviewCanvas.drawBitmap(bmp, 0, 0, pb);
        productPreviewCanvas.restore();

        IBitmap bmp2 = mGraphics.createBitmap(width, height);
        ICanvas resizedX4 = mGraphics.createCanvas(bmp2);
        productPreviewCanvas.scale(.9f,.9f,width/2f,height/2f);
        ad.setGroupId(GroupId.Cover);
        mEngineRenderPreview.drawGroupPreview(resizedX4, GroupId.Cover, width, height,
                ad, ComposedProgress.interval(callback,0.5f,1));

        productPreviewCanvas.save();
        productPreviewCanvas.rotate(4.2f, width/2, height/2);
        productPreviewCanvas.translate(0.1f * width,0.1f * height);
        // only the right half of the cover is drawn, on top of the double page
        Rect bitmapRect1 = new Rect(bmp2.getWidth() / 2, 0, bmp2.getWidth(), bmp2.getHeight());
        // The same rect serves as source and destination, so the half keeps its position; for an
        // odd width such as 1001 the integer halving starts it at column 500.
        productPreviewCanvas.drawBitmap(bmp2, bitmapRect1, bitmapRect1,pb);
        productPreviewCanvas.restore();

        IPaint pb2 = canvas.getGraphics().createPaint();
        pb2.setAntiAlias(true);
        pb2.setFilterBitmap(true);

        canvas.drawBitmap(mProductPreview, 0, 0, pb2);
    }

}
