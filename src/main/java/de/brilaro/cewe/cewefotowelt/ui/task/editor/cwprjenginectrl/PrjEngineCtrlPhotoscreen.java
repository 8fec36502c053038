/*
 * Photoscreen editing controller built on AbsPrjEngineCtrl. Its groups are fixed, so moving or
 * removing one throws. The edit engine and artwork drawer are each created once around one shared
 * PhotoscreenEditor. The edit engine may be built while mArtworkDrawer is still null and receives
 * the drawer later through setArtworkDrawer. createArtworkDrawer therefore needs the edit engine
 * to exist first. Undo and redo hand the restored model back to the editor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotoscreen;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.ProjectDocumentPhotoscreen;
import de.brilaro.cewe.photoscreen.render.ArtworkDrawerPhotoscreen;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class PrjEngineCtrlPhotoscreen extends AbsPrjEngineCtrl<ProjectDocumentPhotoscreen> {

    private ArtworkDrawerPhotoscreen mArtworkDrawer;
    private PEE_CewePhotoscreen mPrjEditEngine;
    private PhotoscreenEditor mModelEditor;

    public PrjEngineCtrlPhotoscreen(UIController uiController, CWProject<ProjectDocumentPhotoscreen> project, ImageController imageController,
                                    PhotoscreenEditor modelEditor) {
        super(uiController, uiController.getGraphicsForEngines(), project, imageController, modelEditor);
        // Assigned before initEngines because the engine factory methods read mModelEditor.
        mModelEditor = modelEditor;

        initEngines();
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe preEngine, CWProject<ProjectDocumentPhotoscreen> project) {
        return new PPE_CewePhotoscreen<>(controller, preEngine, project, mModelEditor);
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController imageController, int viewportResolution, float qualitySScale,
                                                SnapController snapController) {
        // Built anew on each call and not cached. Unlike the photobook version, it gets neither
        // the image controller nor the edit engine.
        return new PTE_CewePhotoscreen(context, getController().getGraphicsForEngines(), viewportResolution, qualitySScale, mAreaHelper,
                snapController, mImagePreviewsCallbacks);
    }

    @Override
    protected PEE_Cewe createProjectEditEngine(UIController controller, ImageController imageController, int viewportResolution, float qualitySScale,
                                               SnapController snapController) {
        // Cached after the first call. mArtworkDrawer is passed as it stands, which may be null;
        // createArtworkDrawer supplies the drawer later.
        if (mPrjEditEngine == null) {
            mPrjEditEngine = new PEE_CewePhotoscreen(controller, imageController, viewportResolution, qualitySScale, mAreaHelper, mModelEditor,
                    mArtworkDrawer, snapController, mImagePreviewsCallbacks);
        }
        return mPrjEditEngine;
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        return mModelEditor.getGroups();
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float qualitySScale) {
        // Created once, so only the first quality value counts. It is also passed to the edit
        // engine, which must already exist here.
        if (mArtworkDrawer == null) {
            CWMResources cwmResources = mController.getCEWE().getModule(CWMResources.class);
            mArtworkDrawer = new ArtworkDrawerPhotoscreen(mGraphics, cwmResources.getFactory(), qualitySScale, mModelEditor, UIProperties.dipToPix(1f));
            mPrjEditEngine.setArtworkDrawer(mArtworkDrawer);
        }
        return mArtworkDrawer;
    }

    /**
     * Recomputes the drawer's folding rectangle for the current full viewport scale; the drawer
     * must have been created first.
     */
    public void invalidateArtwork() {
        mArtworkDrawer.updateFoldingRect(mGraphics, getFullViewportScale(false));
    }

    /**
     * Throws an unchecked exception, so callers must not offer page moves for photoscreens.
     */
    @Override
    public void movePrjGrp(GroupId grpIdSrc, GroupId grpIdDest) {
        throw new RuntimeException("PhotoscreenGroups can't be moved!");
    }

    /**
     * Throws an unchecked exception, so callers must not offer page removal for photoscreens.
     */
    @Override
    public void removePrjGrp(GroupId grpId) {
        throw new RuntimeException("PhotoscreenGroups can't be removed!");
    }

    /**
     * Does nothing until the edit engine exists.
     */
    public void resizeContentIfNeeded(float desiredWidth, float desiredHeight) {
        if (mPrjEditEngine != null) {
            mPrjEditEngine.resizeContentIfNeeded(desiredWidth, desiredHeight, true);
        }
    }

    /**
     * Saves matrices right after computing positions; does nothing before the edit engine exists.
     */
    public void computeAreaPositions(float desiredWidth, float desiredHeight) {
        if (mPrjEditEngine != null) {
            mPrjEditEngine.computeAreaPositions(desiredWidth, desiredHeight);
            mPrjEditEngine.saveMatrices();
        }
    }

    /**
     * After the base class restores the project model, the editor is switched to that model.
     */
    @Override
    protected void onRedone() {
        super.onRedone();
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    protected void onUndone() {
        super.onUndone();
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        return false;
    }
}
