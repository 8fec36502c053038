/*
 * Draws a photoscreen preview as a single image: the shared preview renderer renders the Cover
 * group's CUT plane into a bitmap, and that bitmap is then centered on the target canvas.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CewePhotoscreen<PrjDocument extends ProjectDocument> extends PPE_Cewe{
    private final CWProject<PrjDocument> mProject;
    private final UIController mController;

    private final PhotoscreenEditor mModelEditor;

    public PPE_CewePhotoscreen(UIController controller, PRE_Cewe engineRenderPreview,
                               CWProject<PrjDocument> project, PhotoscreenEditor ModelEditor) {
        mEngineRenderPreview = engineRenderPreview;
        mProject = project;
        mController = controller;
        mModelEditor = ModelEditor;
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> callback) {
        // The drawer is built on the target canvas's graphics rather than the engine graphics,
        // with 0.1f as its numeric argument and the photoscreen editor passed through.
        ArtworkDrawerPhotoscreenPreview ad = new ArtworkDrawerPhotoscreenPreview(canvas.getGraphics(),
                mController.getCEWE().getModule(CWMResources.class).getFactory(), 0.1f,
                mModelEditor);
        ad.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
        // The renderer returns the bitmap itself and receives the whole callback, so this single
        // render covers the full progress range.
        IBitmap bmp = mEngineRenderPreview
                .drawGroupPreviewIntoBmp(width, height, GroupId.Cover, PlaneCategory.CUT, ad, callback);
        UtilRender.renderCenteredImage(canvas, bmp, width, height);
    }

}
