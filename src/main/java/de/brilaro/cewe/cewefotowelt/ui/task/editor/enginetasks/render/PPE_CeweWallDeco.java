/*
 * Draws a wall decoration preview as one image. A wall-deco artwork drawer with transparent
 * clipping is passed to the shared preview renderer, which returns a bitmap of the Cover group's
 * CUT plane, and that bitmap is centered on the target canvas.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CeweWallDeco<PrjDocument extends ProjectDocument> extends PPE_Cewe{
    private final CWProject<PrjDocument> mProject;
    private final UIController mController;

    private final WallDecoEditor mModelEditor;

    public PPE_CeweWallDeco(UIController controller, PRE_Cewe engineRenderPreview,
                            CWProject<PrjDocument> project, WallDecoEditor ModelEditor) {
        mEngineRenderPreview = engineRenderPreview;
        mProject = project;
        mController = controller;
        mModelEditor = ModelEditor;
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> callback) {
        // The drawer is typed as ArtworkDrawer but is an ArtworkDrawerWallDeco, built on the
        // target canvas's graphics with 1f as its numeric argument and the wall-deco editor.
        ArtworkDrawer ad = new ArtworkDrawerWallDeco(canvas.getGraphics(),
                mController.getCEWE().getModule(CWMResources.class).getFactory(), 1f,
                mModelEditor);
        ad.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
        // This one render takes the caller's whole progress range, and the returned bitmap goes
        // straight to UtilRender for placement within width by height.
        IBitmap bmp = mEngineRenderPreview
                .drawGroupPreviewIntoBmp(width, height, GroupId.Cover, PlaneCategory.CUT, ad, callback);
        UtilRender.renderCenteredImage(canvas, bmp, width, height);
    }

}
