package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * PrjEngineCtrlCard is the card specific implementation of {@link AbsPrjEngineCtrl} which only takes
 * {@link ProjectDocumentCard} as valid data model.
 *
 */
public class PrjEngineCtrlCard extends AbsPrjEngineCtrl<ProjectDocumentCard> {

    // individual instances of the input- and output engines
    private PEE_CeweCard               mPrjEditEngine;
    private PPE_CeweCard               mPrjPreviewEngine;
    private PTE_CeweCard               mPrjTouchEngine;
    // model reference (instead of mData)
    CardEditor                         mCardEditor;
    // callbacks for individual callbacks within this PrjEngine
    private PEE_CeweCard.CardSpecificCallbacks  mCardCallbacks;

    /**
     * @param controller    a UIController instance
     * @param ceweCard      the ImageController instance
     * @param cewePrj       The project
     * @param cardEditor    The cardEditor instance containing the model
     */
    public PrjEngineCtrlCard(UIController controller, ImageController ceweCard, CWProject<ProjectDocumentCard> cewePrj, CardEditor cardEditor)
    {
        // The base constructor receives the editor and the graphics from the controller;
        // mCardEditor is assigned only after it returns, so any engine factory called from super
        // sees it as null.
        super(controller, controller.getGraphicsForEngines(), cewePrj, ceweCard, cardEditor);
        mCardEditor = cardEditor;

        // Engines are built last, once mCardEditor is set, because the edit and preview factories
        // hand it to the card engines.
        initEngines();
    }

    @Override
    public void dispatchProject()
    {
        // The base dispatch runs first so getProject() and getCurrentPrjGrpId() reflect the new
        // project before the preview engine and callbacks are told.
        super.dispatchProject();
        // Null until createProductPreviewEngine has run.
        if(mPrjPreviewEngine != null)
            mPrjPreviewEngine.setProject(getProject());

        if (mCardCallbacks != null) {
            mCardCallbacks.onModelChanged();
            // Keeps the design picker in step with the group that is current after the dispatch.
            mCardCallbacks.selectDesignInPicker(mCardEditor.getDesign(getCurrentPrjGrpId()));
        }
    }

    /**
     * Pass null to stop forwarding; every forwarder below checks for null on each call.
     */
    public void setCardCallbacks(PEE_CeweCard.CardSpecificCallbacks callbacks) {
        mCardCallbacks = callbacks;
    }

    // --------------------------------------------------
    // creation of the child engines
    // --------------------------------------------------


    @Override
    protected synchronized PEE_CeweCard createProjectEditEngine(UIController controller, ImageController artwork,
                                                                int orientation, float width, SnapController pager) {
        // Idempotent: createProjectTouchEngine also calls this, so a second call must return the
        // same instance rather than build a new one.
        if(mPrjEditEngine!=null) return mPrjEditEngine;
        mPrjEditEngine = new PEE_CeweCard(controller, artwork, orientation, width, mAreaHelper, mCardEditor, pager,
                mImagePreviewsCallbacks);
        // Each callback is read from mCardCallbacks at call time, so a listener set later with
        // setCardCallbacks still receives events from an engine created earlier.
        mPrjEditEngine.setCardCallbacks(new PEE_CeweCard.CardSpecificCallbacks() {
            @Override
            public void onModelChanged() {
                // forward this call, in order for the activity to be notified of the card-model-change
                if (mCardCallbacks != null) mCardCallbacks.onModelChanged();
            }

            @Override
            public void makeUndoSnapshot(final HistoryAction reason) {
                if (mCardCallbacks != null) mCardCallbacks.makeUndoSnapshot(reason);
            }


            @Override
            public void onDesignSet(Id designId) {
                if (mCardCallbacks != null) mCardCallbacks.onDesignSet(designId);
            }

            @Override
            public void selectDesignInPicker(Design design) {
                if (mCardCallbacks != null) mCardCallbacks.selectDesignInPicker(design);
            }

            @Override
            public void invalidateRenderEngine() {
                if (mCardCallbacks != null) mCardCallbacks.invalidateRenderEngine();
            }
        });
        return mPrjEditEngine;
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe rendering, CWProject<ProjectDocumentCard> prj) {
        // Unlike the edit and touch engines this is not cached; each call replaces the engine that
        // dispatchProject updates.
        mPrjPreviewEngine = new PPE_CeweCard(controller, rendering, prj, mCardEditor);
        return mPrjPreviewEngine;
    }

    @Override
    protected synchronized PTE_CeweCard createProjectTouchEngine(Context context, ImageController artwork, int orientation, float width, SnapController pager) {
        // Idempotent, and synchronized with the edit-engine factory so both share one edit engine.
        if(mPrjTouchEngine!=null) return mPrjTouchEngine;
        // The touch engine needs the edit engine's extra buttons, so the edit engine is created or
        // reused first.
        PEE_CeweCard mProductInputEngine = createProjectEditEngine(getController(), artwork, orientation, width, pager);
        mPrjTouchEngine = new PTE_CeweCard(context, mGraphics, orientation, width, mAreaHelper, pager, mImagePreviewsCallbacks, mProductInputEngine.getExtraButtons());
        return mPrjTouchEngine;
    }


    // -----------------------------------------------------
    // Card specific implementations of the AbsPrjEngineCtrl
    // -----------------------------------------------------

    /** a card has a custom order of groups; only groups present in the data are added */
    @Override
    protected List<Group> getGroupsOrdered() {
        ArrayList<Group> groups = new ArrayList<>();
        // Locks the editor and then the data, in that order; other code taking both locks should
        // use the same order to avoid deadlock.
        synchronized (mCardEditor) {
            synchronized (getData()) {
            // first, navigate through the abstract GroupIds of the project

            for (int i = 0; i < mCardEditor.getNumCards(); i++) {
                GroupId groupId = GroupId.getCardGroup(i, true, true);
                if(getData().hasGroup(groupId))
                    groups.add(getData().getGroup(groupId));

                groupId = GroupId.getCardGroup(i, false, true);
                if(getData().hasGroup(groupId))
                    groups.add(getData().getGroup(groupId));

                groupId = GroupId.getCardGroup(i, false, false);
                if(getData().hasGroup(groupId))
                    groups.add(getData().getGroup(groupId));

                groupId = GroupId.getCardGroup(i, true, false);
                if(getData().hasGroup(groupId))
                    groups.add(getData().getGroup(groupId));
            }
            }
        }
        return groups;
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float clampAreaWidth) {
        // Built for the group current at call time; a later group change is not reflected in this
        // drawer.
        return new ArtworkDrawerCard(getController().getGraphicsForEngines(), getController().getCEWE().getModule(CWMResources.class).getFactory(), clampAreaWidth, getData(), getCurrentPrjGrpId());
    }

    @Override
    public void movePrjGrp(GroupId from, GroupId to) {
        // since we have a fixed order of groups, the groups may not be moved within a card
        throw new IllegalStateException("This may not be done manually");
    }

    @Override
    public void removePrjGrp(GroupId groupId) {
        // since we have a fixed order of groups, the groups may not be removed from a card
        throw new IllegalStateException("This may not be done manually");
    }

    @Override
    protected void onChangedPrjGrpId(GroupId newGroupId) {
        super.onChangedPrjGrpId(newGroupId);
        // Runs after the base update so the orientation follows the group that is now current.
        setProjectGroupOrientation(newGroupId);
    }

    // rotate the input- and output engines
    public void setProjectGroupOrientation(GroupId groupId) {
        // The orientation comes from the editor's rotation for this group, not from the current
        // group.
        setProjectOrientation(UtilWDYPPM.Orientation.getOrientation(mCardEditor.getGroupRotation(groupId)));
    }

    /** A card group may be swapped without target if it is a real group (not a "dummy" group)
     * and has no design set.
     */
    @Override
    protected boolean isSwapWithoutTargetAllowed() {
        // Both checks use the current group; a group that is not real or that has a design never
        // allows it.
        return mCardEditor.isRealGroup(getCurrentPrjGrpId()) && !mCardEditor.groupHasDesign(getCurrentPrjGrpId());
    }

    /** toggles the orientation of the card document and records an undo snapshot */
    public void rotateProduct() {
        // Flips the document flag, then re-applies the orientation of the current group, and only
        // then records the undo snapshot so the snapshot holds the rotated state.
        mCardEditor.getDocument().setNonDefaultOrientation(!mCardEditor.getDocument().isNonDefaultOrientation());
        setProjectGroupOrientation(getCurrentPrjGrpId());
        dispatchUndoSnapshot(HistoryAction.ROTATE_PROJECT_ORIENTATION);
    }

    public void refreshCardEditor() {
        // Re-applies the editor's own document as its model, forcing the editor to rebuild from
        // it.
        mCardEditor.setModel(mCardEditor.getDocument());
    }


    @Override
    public boolean shouldShowStoryboardHints() {
        return false;
    }
}
