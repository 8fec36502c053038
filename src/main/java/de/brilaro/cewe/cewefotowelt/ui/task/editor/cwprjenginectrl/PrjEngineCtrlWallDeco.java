/*
 * Specializes the project engine controller for wall-decoration projects. It hands one shared
 * WallDecoEditor to the edit engine, the artwork drawer and the product preview engine, which the
 * base class requests through its create hooks. The constructor stores that editor before calling
 * initEngines, so any create hook reached from there already sees it. Groups cannot be moved or
 * removed, and the group order is read from the editor. After an undo or redo, the editor is
 * pointed at the model the project then holds.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CeweWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.ArtworkDrawerWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePoster;
import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class PrjEngineCtrlWallDeco extends AbsPrjEngineCtrl<ProjectDocumentWallDeco>
{

    /**
     * Cached edit engine. createProjectEditEngine builds it once, and the resize and area-position
     * helpers do nothing while it is still null.
     */
    private PEE_CeweWallDeco projectEditEngine;
    /**
     * Holds the last drawer that createArtworkDrawer built, so updateArtworkDrawer can refresh it.
     * It is null until that hook has run.
     */
    private ArtworkDrawerWallDeco mArtworkDrawer;

    /**
     * The same editor that is passed to the base class as the master model editor. It is shared by
     * the edit engine, the drawer and the preview engine.
     */
    private WallDecoEditor mModelEditor;

    public PrjEngineCtrlWallDeco(UIController uiController, ImageController imgUtil, CWProject<ProjectDocumentWallDeco> project, WallDecoEditor masterModelEditor)
    {
        super(uiController, uiController.getGraphicsForEngines(), project, imgUtil, masterModelEditor);

        mModelEditor = masterModelEditor;

        initEngines();
    }

    @Override
    protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiController, ImageController imgUtil, int editorWidth, float dp2Pixel,
            SnapController snapController)
    {

        // Created only on the first call. Later calls return that first engine and ignore their
        // new width, scale and snap controller arguments.
        if (projectEditEngine == null)
        {
            projectEditEngine = new PEE_CeweWallDeco(uiController, imgUtil, editorWidth, dp2Pixel, mAreaHelper, mModelEditor, snapController, mImagePreviewsCallbacks);
        }

        return projectEditEngine;
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float dp2Pixel)
    {
        // A new drawer is built on every call. It draws with the resource factory of the
        // CWMResources module and reads from the shared editor.
        mArtworkDrawer = new ArtworkDrawerWallDeco(mGraphics, mController.getCEWE().getModule(CWMResources.class).getFactory(), dp2Pixel, mModelEditor);
        return mArtworkDrawer;
    }

    public void updateArtworkDrawer()
    {
        // Does nothing when no drawer has been created yet.
        if (mArtworkDrawer != null)
        {
            mArtworkDrawer.update();
        }
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController imgUtil, int editorWidth, float scale, SnapController snapController)
    {
        // Wall decoration reuses the poster touch engine. The imgUtil argument is not passed on.
        return new PTE_CewePoster(context, editorWidth, scale, mAreaHelper, snapController, mImagePreviewsCallbacks);
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController uiController, PRE_Cewe renderEngine,
            CWProject<ProjectDocumentWallDeco> project)
    {
        return new PPE_CeweWallDeco<ProjectDocumentWallDeco>(uiController, renderEngine, project, mModelEditor);
    }

    /**
     * Always throws, so callers must not offer group moving for this product.
     */
    @Override
    public void movePrjGrp(GroupId groupId, GroupId groupId2)
    {
        // NOT permitted
        throw new RuntimeException("PosterGroups can't be moved!");
    }

    /**
     * Always throws, so removing a group is never allowed here.
     */
    @Override
    public void removePrjGrp(GroupId groupId)
    {
        // NOT permitted
        throw new RuntimeException("PosterGroups can't be removed!");
    }

    @Override
    protected List<Group> getGroupsOrdered()
    {
        // The group order is whatever order the editor's group list has.
        return mModelEditor.getGroups();
    }

    @Override
    public boolean shouldShowStoryboardHints()
    {
        // Storyboard hints are never shown for wall decoration.
        return false;
    }

    public void resizeContentIfNeeded(float mEditorWidth, float mEditorHeight)
    {
        // Does nothing before the edit engine exists. The call passes true as its third argument.
        if (projectEditEngine != null)
        {
            projectEditEngine.resizeContentIfNeeded(mEditorWidth, mEditorHeight, true);
        }
    }

    public void computeAreaPositions(float mEditorWidth, float mEditorHeight)
    {
        if (projectEditEngine != null)
        {
            projectEditEngine.computeAreaPositions(mEditorWidth, mEditorHeight);
            // The matrices are saved right after the positions are recomputed, so the saved state
            // matches the new editor size.
            projectEditEngine.saveMatrices();
        }
    }

    @Override
    protected void onRedone()
    {
        super.onRedone();
        // The base class finishes the redo first. The editor is then given the project's current
        // model, so it works on the model the project now holds.
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    protected void onUndone()
    {
        super.onUndone();
        // The same as for redo: the editor is reset to the project's current model after the base
        // undo has completed.
        mModelEditor.setModel(getProject().getModel().get());
    }
}
