/*
 * Sets up the postcard editor's project engine. The constructor passes the shared graphics and the
 * model editor to the base controller, then builds the engines, and the factory methods here
 * supply the postcard touch, edit and preview engines. The PostcardEditor model editor is shared
 * state: it supplies the ordered groups and is pointed at the project's current model after each
 * undo or redo. Address edits write markup and status into the project document, then redraw and
 * record an undo snapshot. Moving or removing groups is refused by throwing.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.edit.PEE_CewePostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.render.PPE_CewePostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.touch.PTE_CewePostcard;
import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.postcard.PropertiesAddress;
import de.brilaro.cewe.ppm.PostcardMarkupGenerator;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.enums.AddressEnums;

import java.util.List;
import java.util.Locale;

public class PrjEngineCtrlPostcard extends AbsPrjEngineCtrl<ProjectDocumentPostcard> {
    private PEE_CewePostcard mPrjEditEngine;
    private PostcardEditor mModelEditor;

    public PrjEngineCtrlPostcard(UIController uiController, CWProject<ProjectDocumentPostcard> cwProject,
                                 PostcardEditor modelEditor, ImageController imageController) {
        super(uiController, uiController.getGraphicsForEngines(), cwProject, imageController, modelEditor);
        // Assigned before initEngines(), because createProjectEditEngine hands mModelEditor to the
        // edit engine and would pass null if that factory ran first.
        mModelEditor = modelEditor;
        initEngines();
    }


    @Override
    protected IArtworkDrawer createArtworkDrawer(float scaleX) {
        // Draws artwork with the shared engine graphics and the resource factory from the
        // CWMResources module, scaled by scaleX.
        ArtworkDrawer artworkDrawer = new ArtworkDrawer(mGraphics,
                mController.getCEWE().getModule(CWMResources.class).getFactory(), scaleX);
        return artworkDrawer;
    }

    /**
     * Writes the address into the ARTWORK_ADDRESS area with markup built for the given locale,
     * clears the area's placeholder flag and stores the status id in that area's address
     * properties. Only after all writes does it request a redraw and record an ADDRESS_CHANGED
     * undo snapshot, so the snapshot holds the whole change.
     */
    public void setAddress(ProjectDocument pdoc, Address adr, Locale locale, AddressEnums.Status status) {
        AreaHtmlWithAddress abstraction = pdoc.getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
        abstraction.setAddress(adr,PostcardMarkupGenerator.getPostcardMarkup(mController.getCEWE().getModule(CWMResources.class).getFactory(), locale));
        abstraction.setPlaceholderAddress(false);

        PropertiesAddress addStuff = pdoc.getProperties(PropertiesAddress.class, UID.ARTWORK_ADDRESS);
        addStuff.setStatus(status.getId());

        postInvalidateView();
        dispatchUndoSnapshot(HistoryAction.ADDRESS_CHANGED);
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController imageController, int width, float scale, SnapController snapController) {
        return new PTE_CewePostcard(context, mGraphics, width, scale, mAreaHelper, snapController, mImagePreviewsCallbacks);

    }

    @Override
    protected PEE_Cewe createProjectEditEngine(UIController uiController, ImageController imageController, int width, float scale, SnapController snapController) {
        // The edit engine is created once and cached; later calls return that instance and ignore
        // the width, scale and controllers passed in.
        if (mPrjEditEngine == null) {
            mPrjEditEngine = new PEE_CewePostcard(uiController, imageController, width, scale, mAreaHelper, mModelEditor,
                    snapController,mImagePreviewsCallbacks
            );
        }
        return mPrjEditEngine;
    }

    @Override
    public IProductPreviewEngine createProductPreviewEngine(UIController uiController, PRE_Cewe preCewe, CWProject<ProjectDocumentPostcard> cwProject) {
        // Builds the postcard preview engine from the controller and the given render engine.
        return new PPE_CewePostcard<ProjectDocumentPostcard>(uiController, preCewe);
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // Group order comes straight from the model editor, so it follows whichever model that
        // editor currently holds.
        return mModelEditor.getGroups();
    }

    /**
     * Always throws a RuntimeException, because postcard groups keep a fixed order; callers must
     * not offer reordering.
     */
    @Override
    public void movePrjGrp(GroupId grp, GroupId after) {
        //Postcard Groups can't be removed
        throw new RuntimeException("PostcardGroups can't be removed!");
    }

    /**
     * Always throws a RuntimeException, because postcard groups cannot be removed.
     */
    @Override
    public void removePrjGrp(GroupId id) {
        //Postcard Groups can't be removed
        throw new RuntimeException("PostcardGroups can't be removed!");
    }

    @Override
    protected void onUndone() {
        super.onUndone();

       // Runs after the base undo has restored the project model, so the model editor is pointed
       // at the restored model and later edits and getGroupsOrdered use it rather than the
       // replaced one.
       mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    protected void onRedone() {
        super.onRedone();

        // Same as after undo: the model editor is switched to the model the base redo restored.
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        // The postcard editor shows no storyboard hints.
        return false;
    }


}
