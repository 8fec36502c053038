/*
 * Builds a print preview from one or two pages. When the editor reports more than one group, Page1
 * is rendered and drawn first, tilted and shifted right, and Page0 is drawn over it, tilted the
 * other way and shifted left. Otherwise Page0 alone is drawn at reduced size. Each page goes
 * through the shared preview renderer into its own full-size bitmap, and the layers are composed
 * on a transparent offscreen bitmap that is copied onto the target canvas.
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
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CewePrintCreative<PrjDocument extends ProjectDocument> extends PPE_Cewe{
    private final CWProject<PrjDocument> mProject;
    private final UIController mController;

    private IPaint mPreviewTextPaint;

    private IBitmap mProductPreview;

    int drawnGroupNr = 2;

    private IGraphics mGraphics;
    private final PrintCreativeEditor mModelEditor;

    public PPE_CewePrintCreative(UIController controller, PRE_Cewe engineRenderPreview,
                                 CWProject<PrjDocument> project, PrintCreativeEditor ModelEditor) {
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

        mProductPreview = mGraphics.createBitmap(width, height);
        mProductPreview.eraseColor(0x00000000);
        ICanvas productPreviewCanvas = mGraphics.createCanvas(mProductPreview);

        IPaint pb = canvas.getGraphics().createPaint();
        pb.setAntiAlias(true);
        pb.setFilterBitmap(true);

        // The group count is read here and again below, and both checks must agree for the
        // two-page layout; zero or one group yields only Page0.
        if (mModelEditor.getGroupCount()>1){
            IBitmap bmp2 = mGraphics.createBitmap(width, height);
            ICanvas resizedX4 = mGraphics.createCanvas(bmp2);
            // Set outside save(), so Page0 below is also drawn at 0.7 in the two-page case.
            productPreviewCanvas.scale(.7f,.7f,width/2f,height/2f);
            // Both page renders get the same callback, each over its full range rather than a
            // share of it.
            mEngineRenderPreview.drawGroupPreview(resizedX4, GroupId.Page1, width, height,
                    ad, callback);
            productPreviewCanvas.save();
            productPreviewCanvas.rotate(4.2f, width/2, height/2);
            // At 1000 × 1000 this shifts the page 200 units right and 50 up, after the 4.2 tilt
            // about the center.
            productPreviewCanvas.translate(width * 0.2f,height * -0.05f);
            productPreviewCanvas.drawBitmap(bmp2, 0, 0, pb);
            productPreviewCanvas.restore();
        }

        IBitmap bmp = mGraphics.createBitmap(width, height);
        ICanvas resizedX3 = mGraphics.createCanvas(bmp);
        mEngineRenderPreview.drawGroupPreview(resizedX3, GroupId.Page0, width, height,
                ad,callback);

        productPreviewCanvas.save();
        if (mModelEditor.getGroupCount()>1){
            productPreviewCanvas.rotate(-4.2f, width/2, height/2);
            productPreviewCanvas.translate(width * -0.2f,0f);
        }else{
            // With a single page no tilt is applied; this 0.8 scale sits inside save() and is
            // undone by restore().
            productPreviewCanvas.scale(.8f, .8f, width/2f, height/2f);
            productPreviewCanvas.translate(width * -0.0f ,0f);
        }
        Rect bitmapRect1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        productPreviewCanvas.drawBitmap(bmp, bitmapRect1, bitmapRect1,pb);
        productPreviewCanvas.restore();

        IPaint pb2 = canvas.getGraphics().createPaint();
        pb2.setAntiAlias(true);
        pb2.setFilterBitmap(true);

        canvas.drawBitmap(mProductPreview, 0, 0, pb2);
    }

}
