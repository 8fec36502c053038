/*
 * Photobook editing controller built on AbsPrjEngineCtrl. It lazily builds and caches the artwork
 * drawer and edit engine around one shared BookEditor, and creates the touch, preview and render
 * engines from the same editor and area helper. The touch engine's add-page and remove-pages
 * buttons run model changes through runInWaitingDialog while holding the document's monitor. After
 * each change the code clears cached group and area data, records an undo snapshot, notifies the
 * listener and refreshes the add/remove button state in the edit engine. Undo and redo point the
 * editor back at the project's current document.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.widget.Toast;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PRE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotobook;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;

import std.concurrent.FlatLock;

public class PrjEngineCtrlPhotobook extends AbsPrjEngineCtrl<ProjectDocumentBook> {

    /**
     * Receives page add/remove notifications; stays null until setListener is called, and the
     * add/remove-pages callbacks skip it while null.
     */
    private ListenerPrjEngineCtrlPhotobook mListener;

    /**
     * Created on the first createArtworkDrawer call and reused afterwards, so later quality values
     * passed in have no effect.
     */
    private ArtworkDrawerPhotobook mArtworkDrawerPhotobook;
    /**
     * Cached by createProjectEditEngine; updateLastPageButtons dereferences it, so it must exist
     * before that method runs.
     */
    private PEE_CewePhotobook mPrjEditEngine;
    private PTE_CewePhotobook mPrjTouchEngine;

    /**
     * The same BookEditor instance handed to the base class, used for every page add, remove and
     * move in this controller.
     */
    private final BookEditor mModelEditor;

    public PrjEngineCtrlPhotobook(UIController uiController, ImageController imageController, CWProject<ProjectDocumentBook> project,
                                  BookEditor bookEditor) {
        super(uiController, uiController.getGraphicsForEngines(), project, imageController, bookEditor);
        // Assigned before initEngines because the engine factory methods in this class read
        // mModelEditor.
        mModelEditor = bookEditor;
        initEngines();
    }

    /**
     * Every task given to runInWaitingDialog passes through this lock's tryLocked.
     */
    private FlatLock uiLock = new FlatLock();

    /**
     * Shows a non-cancellable waiting dialog, then, under uiLock, waits for one empty task to
     * finish on the main thread before running the given task.
     */
    private void runInWaitingDialog(final Runnable runnable) {

        WaitingDialog.forRunnable(getController().getContext(), false, null, new Runnable() {
            @Override
            public void run() {
                uiLock.tryLocked(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            main.ran(new Runnable() {
                                @Override
                                public void run() {
                                    // empty task, only used to wait for the main thread
                                }
                            });
                        } catch (InterruptedException e) {
                            // If the wait is interrupted, the task is dropped and no page change
                            // happens.
                            return;
                        }
                        runnable.run();
                    }
                });
            }


        });

    }

    /**
     * Linear search by reference identity (==) rather than equals. A null id, a null list or an id
     * not in the list all return 0, so 0 cannot tell the first group from "not found". Example:
     * with ordered ids [A, B, C], B gives 1 and an unknown id gives 0.
     */
    protected int getGrpIndex(GroupId grpId) {
        if (grpId == null)
            return 0;

        List<GroupId> grpIds = getGroupIdsOrdered();
        if (grpIds != null) {
            for (int i = 0; i < grpIds.size(); ++i) {
                GroupId cmp = grpIds.get(i);
                if (cmp == grpId)
                    return i;
            }
        }
        return 0;
    }


    /**
     * Builds the photobook drawer once. Its background-ready callback posts an invalidate of the
     * editor view so the prepared background is drawn. The drawer's group id is refreshed on every
     * call.
     */
    @Override
    protected IArtworkDrawer createArtworkDrawer(float qualitySScale) {
        if (mArtworkDrawerPhotobook == null) {
            CWMResources cwmResources = mController.getCEWE().getModule(CWMResources.class);
            mArtworkDrawerPhotobook = new ArtworkDrawerPhotobook(mGraphics, cwmResources.getFactory(), mModelEditor, qualitySScale);
            mArtworkDrawerPhotobook.setOnBackgroundPreparationFinished(() -> PrjEngineCtrlPhotobook.this.getView(getController().getContext()).postInvalidate());
        }
        // The group id is only pushed when one is current; otherwise the drawer keeps its previous
        // group.
        if (getCurrentPrjGrpId() != null)
            mArtworkDrawerPhotobook.setGroupId(getCurrentPrjGrpId());

        return mArtworkDrawerPhotobook;
    }

    /**
     * Keeps the drawer's group in step with page changes; the null check covers changes that
     * happen before the drawer exists.
     */
    @Override
    protected void onChangedPrjGrpId(GroupId grpId) {
        super.onChangedPrjGrpId(grpId);
        if (mArtworkDrawerPhotobook != null) {
            mArtworkDrawerPhotobook.setGroupId(grpId);
        }
    }

    /**
     * Creates the edit engine once; arguments on later calls are ignored. The drawer it receives
     * is built at quality 0.4 only if no drawer exists yet.
     */
    @Override
    protected PEE_CewePhotobook createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController controller, ImageController imageController,
                                                        int viewportResolution, float qualitySScale, SnapController snapController) {
        if (mPrjEditEngine == null) {
            mPrjEditEngine = new PEE_CewePhotobook(controller, imageController, viewportResolution, qualitySScale,
                    mAreaHelper, mModelEditor, snapController, mImagePreviewsCallbacks, (ArtworkDrawerPhotobook) createArtworkDrawer(0.4f));
        }
        return mPrjEditEngine;
    }

    /**
     * Unlike the edit engine, a new touch engine is built on each call and replaces
     * mPrjTouchEngine. Both page button listeners are wired to it here.
     */
    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController imageController, int viewportResolution,
                                                float qualitySScale, SnapController snapController) {
        PEE_CewePhotobook peEngine = createProjectEditEngine(mController, imageController, viewportResolution, qualitySScale, snapController);

        // Must follow the edit-engine call above, because updateLastPageButtons writes into
        // mPrjEditEngine.
        updateLastPageButtons();

        mPrjTouchEngine = new PTE_CewePhotobook(context, mGraphics, imageController, viewportResolution, qualitySScale, mAreaHelper, peEngine, snapController, mImagePreviewsCallbacks);
        mPrjTouchEngine.setListenerOnClickAddPages(() -> PrjEngineCtrlPhotobook.this.runInWaitingDialog(
                () -> {
                    // Holding the document's monitor serialises this with movePrjGrp, removePrjGrp
                    // and the remove-pages task, which lock the same object.
                    synchronized (mModelEditor.getDocument()) {
                        // The capability check sits inside the lock, so no other locked edit can
                        // change the page count between the check and addPages.
                        if (mModelEditor.canAddPages()) {
                            try {
                                List<GroupId> groupIds = mModelEditor.addPages();
                                // Cached areas and the ordered group list are cleared before
                                // fixing drawing areas and taking the snapshot, so both see the
                                // new pages.
                                invalidateAreaCache();
                                clearGroupIdsOrdered();

                                AreaHelper.fixDrawingAreas(mModelEditor.getDocument());

                                // The snapshot is taken after fixDrawingAreas, so undoing returns
                                // to a state that already includes the fixed drawing areas.
                                dispatchUndoSnapshot(HistoryAction.ADD_PAGES);

                                if (mListener != null)
                                    mListener.onPageAdded(groupIds);

                                updateLastPageButtons();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Runs outside the lock and the canAddPages check, so the view is redrawn on
                    // the main thread even when no pages were added.
                    main.runLater(PrjEngineCtrlPhotobook.this::invalidate);
                }));

        // Mirrors the add-pages flow, but the snapshot comes before moving to the new last double
        // page. The area cache is cleared only after that move, and no explicit redraw is posted.
        mPrjTouchEngine.setListenerOnClickRemPages(() -> PrjEngineCtrlPhotobook.this.runInWaitingDialog(() -> {
            synchronized (mModelEditor.getDocument()) {
                if (mModelEditor.canRemovePages()) {
                    List<GroupId> groupIds = mModelEditor.removePages();

                    clearGroupIdsOrdered();

                    AreaHelper.fixDrawingAreas(mModelEditor.getDocument());
                    dispatchUndoSnapshot(HistoryAction.REMOVE_PAGES);
                    // Moves the view to the editor's last double page once the removal is
                    // recorded.
                    gotoPrjGrpId(mModelEditor.getLastDoublePage());
                    invalidateAreaCache();
                    if (mListener != null)
                        mListener.onPageRemoved(groupIds);

                    updateLastPageButtons();
                }
            }
        }));

        return mPrjTouchEngine;
    }

    /**
     * Carries the layout of one group over to another. Each non-drawing user area is matched to
     * the first unused new area of the same type, or a new area is added. Its rectangle, rotation
     * and border settings are copied, and matched areas are removed from the candidate list.
     * Background areas follow the same pattern, except that only production backgrounds match,
     * paired by page side. New user areas left unmatched are relocated inside the target group's
     * single-page cut inset.
     */
    private void recreateLayout(GroupId oldId, GroupId newId) {
        List<Area> oldAreas = getData().getGroup(oldId).getSubGroup(SubGroupId.USER()).getSortedAreas();
        List<Area> newAreas = getData().getGroup(newId).getSubGroup(SubGroupId.USER()).getSortedAreas();
        // One scratch rectangle is reused for every copy from an old area to a new one.
        RectF rect = new RectF();
        for (Area oldArea : oldAreas) {
            if (!oldArea.hasAbstraction(AreaDrawing.class)) {
                Area matchingArea = null;
                for (Area n : newAreas) {
                    if (oldArea.getType() == n.getType()) {
                        matchingArea = n;
                        break;
                    }
                }
                Area newArea = matchingArea;
                if (newArea == null) {
                    newArea = getData().addArea(newId, SubGroupId.USER(), oldArea.getType());
                }

                oldArea.get(rect);
                newArea.set(rect);
                newArea.setRotation(oldArea.getRotation());
                // Text areas in the target are marked empty, not given the old content.
                if (newArea.hasAbstraction(AreaHtml.class)) {
                    newArea.getAbstraction(AreaHtml.class).setEmpty(true);
                }

                // remove to avoid reuse
                if (matchingArea != null)
                    newAreas.remove(matchingArea);

                // Border settings are copied even when the old area has no border; in that case
                // the new border receives null settings.
                AreaBorder oldBorder = null;
                if (oldArea.hasAbstraction(AreaBorder.class))
                    oldBorder = oldArea.getAbstraction(AreaBorder.class);
                AreaBorder newBorder = null;
                if (newArea.hasAbstraction(AreaBorder.class))
                    newBorder = newArea.getAbstraction(AreaBorder.class);
                BorderSettings oldSettings = null;
                if (oldBorder != null)
                    oldSettings = oldBorder.getBorderSettings();

                if (newBorder != null)
                    newBorder.setBorderSettings(oldSettings);
            }
        }

        List<Area> oldBg = getData().getGroup(oldId).getSubGroup(SubGroupId.BACKGROUND()).getSortedAreas();
        List<Area> newBg = getData().getGroup(newId).getSubGroup(SubGroupId.BACKGROUND()).getSortedAreas();
        for (Area oldArea : oldBg) {
            if (!oldArea.hasAbstraction(AreaDrawing.class)) {
                Area matchingArea = null;
                // Only production backgrounds can match, paired by a left or right marker in the
                // id. For example, an old id containing page_production_background_left_ pairs
                // with the first unused new id containing the same marker. Any other background
                // always gets a freshly added area.
                for (Area n : newBg) {
                    // production backgrounds are matched by page side
                    if (oldArea.hasAbstraction(AreaProductionBackground.class) && n.hasAbstraction(AreaProductionBackground.class)) {
                        if ((oldArea.getId().contains("page_production_background_left_") && n.getId().contains("page_production_background_left_")) ||
                                (oldArea.getId().contains("page_production_background_right_") && n.getId().contains("page_production_background_right_"))) {
                            matchingArea = n;
                            break;
                        }
                    }
                }
                Area newArea = matchingArea;
                if (newArea == null) {
                    newArea = getData().addArea(newId, SubGroupId.BACKGROUND(), oldArea.getType());
                }

                oldArea.get(rect);
                newArea.set(rect);
                newArea.setRotation(oldArea.getRotation());

                if (oldArea.hasAbstraction(AreaProductionBackground.class) && newArea.hasAbstraction(AreaProductionBackground.class)) {
                    AreaProductionBackground aOld = oldArea.getAbstraction(AreaProductionBackground.class);
                    AreaProductionBackground aNew = newArea.getAbstraction(AreaProductionBackground.class);
                    aNew.setAlignment(aOld.getAlignment());
                    aNew.setBackground(aOld.getBackground());
                    aNew.setMulticolorFading(aOld.getMulticolorFading());
                    aNew.setMulticolorHue(aOld.getMulticolorHue());
                    // A null rotation on the old background is not copied, so the new area keeps
                    // its own.
                    if (aOld.getRotation() != null) {
                        aNew.setRotation(aOld.getRotation());
                    }
                }

                // remove to avoid reuse
                if (matchingArea != null)
                    newBg.remove(matchingArea);
            }
        }

        // By this point newAreas holds only the target's unmatched user areas, which are relocated
        // into this plane's inset rectangle.
        Plane p = mModelEditor.getDocument().getPlane(newId, PlaneType.SinglePageCut);
        UtilEditor.relocateUnusedAreas(mModelEditor.getDocument(), getProjectOrientation(), newAreas, p.getInset().asRectF(), mImagePreviewsCallbacks,
                mAreaHelper.createMatrixOperations(mImagePreviewsCallbacks), newId);
    }

    private void showPageRemovedToast() {
        Toast toast = Toast.makeText(mController.getContext(), mController.getResources().getString(R.string.delete_page), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Moves a page under the document monitor. The ordered-id cache is cleared before the snapshot
     * so the recorded state and later lookups reflect the new order.
     */
    @Override
    public void movePrjGrp(GroupId grpIdSrc, GroupId grpIdDest) {
        synchronized (mModelEditor.getDocument()) {
            mModelEditor.movePage(grpIdSrc, grpIdDest);
            clearGroupIdsOrdered();
            dispatchUndoSnapshot(HistoryAction.SWAP_PAGES);
        }
    }

    /**
     * Removes one page under the document monitor, picking the follow-up view action from where
     * the removed page sat.
     */
    @Override
    public void removePrjGrp(GroupId grpId) {
        synchronized (mModelEditor.getDocument()) {
            List<GroupId> groupIds = getGroupIdsOrdered();
            // Computed before removal, comparing by reference against the last id in the ordered
            // list.
            boolean lastGroupRemoved = grpId == groupIds.get(groupIds.size() - 1);
            getCurrentPrjGrpId();
            try {
                mModelEditor.removePage(grpId);

                clearGroupIdsOrdered();

                showPageRemovedToast();
                dispatchUndoSnapshot(HistoryAction.REMOVE_SINGLE_PAGE);


                // Both indices are looked up in the list rebuilt after removal, where a missing id
                // yields 0. If the page was not last and the indices match, a redraw is enough; if
                // it was last and they match, the view steps back one group.
                if (!lastGroupRemoved && getGrpIndex(getCurrentPrjGrpId()) == getGrpIndex(grpId))
                    invalidate();
                else if (getGrpIndex(getCurrentPrjGrpId()) == getGrpIndex(grpId))
                    gotoPrevPrjGrpId();

                // The view matrix is reset after any navigation above.
                resetViewMatrix(false);

                mListener.onSinglePageRemoved(grpId);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onUndone() {
        super.onUndone();
        updateLastPageButtons();

        // Undo or redo replaces the project model, so the editor is pointed at the current
        // document. super.onUndone has done so already, so updateLastPageButtons sees the
        // restored document.
        mModelEditor.setDocument(getProject().getModel().get());
    }

    /**
     * Same order as onUndone: base handling, button refresh, then the editor is pointed at the
     * restored document.
     */
    @Override
    protected void onRedone() {
        super.onRedone();
        updateLastPageButtons();

        mModelEditor.setDocument(getProject().getModel().get());
    }


    /**
     * Copies the editor's last double page and its add/remove capability into the edit engine's
     * buttons. It is called after engine creation, after each page add or remove, and after undo
     * and redo.
     */
    private void updateLastPageButtons() {
        mPrjEditEngine.setLastPageGrpId(mModelEditor.getLastDoublePage());
        mPrjEditEngine.setBtnRemEnabled(mModelEditor.canRemovePages());
        mPrjEditEngine.setBtnAddEnabled(mModelEditor.canAddPages());
    }


    @Override
    protected List<Group> getGroupsOrdered() {
        return mModelEditor.getGroups(true);
    }

    public void setListener(ListenerPrjEngineCtrlPhotobook listener) {
        mListener = listener;
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController controller, PRE_Cewe preEngine, CWProject<ProjectDocumentBook> project) {
        return new PPE_CewePhotobook<>(controller, preEngine, project, mModelEditor);
    }

    @Override
    public PRE_Cewe createProjectRenderEngine(de.brilaro.cewe.applib.core.ui.UIController controller, ImageController imageController) {
        return new PRE_CewePhotobook(controller, imageController, mAreaHelper, mImagePreviews);
    }

    @Override
    public boolean isEmptyDoublePageAppendedAfterPageDelete() {
        return true;
    }

    /**
     * Does nothing until the edit engine exists; otherwise forwards with the flag set to true for
     * the given group.
     */
    public void resizeContentIfNeeded(float desiredWidth, float desiredHeight, Group currentGrp) {
        if (mPrjEditEngine != null) {
            mPrjEditEngine.resizeContentIfNeeded(desiredWidth, desiredHeight, true, currentGrp);
        }
    }

    /**
     * Saves matrices right after computing positions for the same group, and does nothing before
     * the edit engine exists.
     */
    public void computeAreaPositions(float desiredWidth, float desiredHeight, Group currentGrp) {
        if (mPrjEditEngine != null) {
            mPrjEditEngine.computeAreaPositions(desiredWidth, desiredHeight, currentGrp);
            mPrjEditEngine.saveMatrices(currentGrp);
        }
    }

    /**
     * After base setup, looks up the photobook design style named by the project. Its font colour
     * becomes the static DrawController.DefaultForegroundColor, which is shared by every
     * controller.
     */
    @Override
    public void setupDesignStyles() {
        super.setupDesignStyles();

        final String styleId = getData().getDesignStyle();
        if (styleId != null) {
            final CWMResources resources = mController.getCEWE().getModule(CWMResources.class);

            try {
                final DesignStyle designStyle = resources.getFactory().getStyleProvider().getDesignStylePhotobook(styleId);

                // Opaque black in ARGB, kept when the style's colour string fails to parse.
                int color = 0xFF000000;
                try {
                    color = Color.parseColor(designStyle.getFonts().getColor());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                DrawController.DefaultForegroundColor = color;
            } catch (EntityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        return true;
    }

    /**
     * Falls back to the base behaviour until a touch engine exists. Otherwise focusOnArea chooses
     * between focusing the area to the right of the book and switching to the right page.
     */
    @Override
    public boolean trySwitchToNextSubgroup(boolean animatePageChange, boolean focusOnArea) {
        if (mPrjTouchEngine == null) {
            return super.trySwitchToNextSubgroup(animatePageChange, focusOnArea);
        }

        if (focusOnArea) {
            return mPrjTouchEngine.focusOnAreaRightOfBook(animatePageChange);
        } else {
            return mPrjTouchEngine.switchToRightPage(animatePageChange);
        }
    }

    /**
     * Mirror of trySwitchToNextSubgroup for the left side of the book.
     */
    @Override
    public boolean trySwitchToPrevSubgroup(boolean animatePageChange, boolean focusOnArea) {
        if (mPrjTouchEngine == null) {
            return super.trySwitchToPrevSubgroup(animatePageChange, focusOnArea);
        }

        if (focusOnArea) {
            return mPrjTouchEngine.focusOnAreaLeftOfBook(animatePageChange);
        } else {
            return mPrjTouchEngine.switchToLeftPage(animatePageChange);
        }
    }

    /**
     * Callbacks from this controller. onPageAdded and onPageRemoved receive the id lists returned
     * by BookEditor, and onSinglePageRemoved receives the removed page's id.
     */
    public interface ListenerPrjEngineCtrlPhotobook {

        void onPageAdded(List<GroupId> groupIds);

        void onPageRemoved(List<GroupId> groupIds);

        void onSinglePageRemoved(GroupId grpId);
    }
}
