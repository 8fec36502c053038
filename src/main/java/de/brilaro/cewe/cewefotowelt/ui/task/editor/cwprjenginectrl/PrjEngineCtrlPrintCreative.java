/*
 * Connects the print-creative edit, touch and preview engines to the shared project engine
 * controller, and turns touch-engine callbacks into model edits. Adding, copying, moving and
 * removing a print each lock the model editor and then its document. Each then changes the model,
 * drops the cached group order and records an undo snapshot. Size mode draws vertical help lines
 * from the model editor's fractions scaled by the page bottom. Those lists, and a map from rounded
 * ratio to "n:d" label, are shared by updateHelpLines, the size listener and undo/redo. An
 * optional listener receives page size and page add/remove events.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.math.Fraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrjEngineCtrlPrintCreative extends AbsPrjEngineCtrl<ProjectDocumentCreativePrint>
{
    /**
     * Created once by createProjectEditEngine and then returned on every later call, so the touch
     * engine and this controller work on the same instance.
     */
    private PEE_CewePrintCreative       mPrjEditEngine;
    private PTE_CewePrintCreative       mPrjTouchEngine;
    /**
     * May be null; every call site checks it before notifying.
     */
    private ListenerPrjEngineCtrlPrintCreative mListener;
    /**
     * Every page add, copy, move and remove locks this object's monitor first and then its
     * document's monitor, always in that order.
     */
    private PrintCreativeEditor                mModelEditor;
    /**
     * Positions of the solid lines, each a fraction times the page bottom: index 0 is the first
     * fraction (minimum) and index 1 the last (maximum). The matching Text list holds their "n:d"
     * labels at the same indexes.
     */
    private ArrayList<Float> mVerHelpLinesMinMax           = new ArrayList<>();
    private ArrayList<String> mVerHelpLinesMinMaxText   = new ArrayList<>();
    /**
     * Positions of the dashed lines for the fractions between the first and the last one; size
     * mode also uses them as snap lines.
     */
    private ArrayList<Float> mVerHelpLinesAspectRatio           = new ArrayList<>();
    private ArrayList<String> mVerHelpLinesAspectRatioText   = new ArrayList<>();
    /**
     * Maps a ratio rounded to two decimals to its "n:d" label. updateHelpLines only puts entries,
     * so labels from groups visited earlier stay in the map. A lookup for a ratio with no entry
     * yields null.
     */
    private HashMap<Float, String> mFracsMap = new HashMap<>();

    public interface ListenerPrjEngineCtrlPrintCreative
    {
        /**
         * In the calls below, both size values are the model editor's right and bottom of the
         * current group.
         */
        void onSizeModeEnabled(float pageWidthMM, float pageHeightMM);
        void onSizeModeDisabled(float pageWidthMM, float pageHeightMM);
        void onSizeStart(float pageWidthMM, float pageHeightMM);
        void onSizeSet(float pageWidthMM, float pageHeightMM);
        void onSizeEnd(float pageWidthMM, float pageHeightMM);
        void onPageAdded(GroupId id);
        void onPageRemoved(GroupId id);
    }

    public PrjEngineCtrlPrintCreative( final UIController controller,
                                       final ImageController imagePreviewEngine,
                                       CWProject<ProjectDocumentCreativePrint> project,
                                       final PrintCreativeEditor modelEditor )
    {
        super(controller, controller.getGraphicsForEngines(),
              project, imagePreviewEngine, modelEditor);

        // Assigned before initEngines, so mModelEditor is already set for anything initEngines
        // triggers.
        mModelEditor = modelEditor;
        initEngines();
    }

    /**
     * Finds the position of id in the ordered group list by reference (==), not by equals. For ids
     * [A, B, C] and id B, the result is 1. A null id, a null list or an id that is not found all
     * give 0, the same value as the first group.
     */
    protected int getGrpIndex( GroupId id )
    {
        if (id == null) return 0;
        List<GroupId> ids = getGroupIdsOrdered();
        if (ids != null)
        {
            for (int i = 0; i < ids.size(); i++)
            {
                if (ids.get(i) == id)
                {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    protected PEE_CewePrintCreative createProjectEditEngine(final UIController controller,
                                                            final ImageController imagePreviewEngine,
                                                            int rendererCount, float displayScaleFactor,
                                                            SnapController snapController )
    {
        // Later calls return the cached engine and ignore their arguments.
        if (mPrjEditEngine == null)
        {
            mPrjEditEngine = new PEE_CewePrintCreative(controller, imagePreviewEngine,
                                                        rendererCount, displayScaleFactor, mAreaHelper, mModelEditor,
                                                        snapController, mImagePreviewsCallbacks);
        }
        return mPrjEditEngine;
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer( final float displayScaleFactor )
    {
        // The artwork drawer takes its factory from the resources module of the controller's CEWE
        // instance.
        CWMResources resources = mController.getCEWE().getModule(CWMResources.class);
        return new ArtworkDrawer(mGraphics, resources.getFactory(), displayScaleFactor);
    }

    @Override
    public void movePrjGrp(GroupId prjGrpIdFrom, GroupId prjGrpIdTo)
    {
        synchronized (mModelEditor)
        {
            synchronized (mModelEditor.getDocument())
            {
                // The move happens under both locks, so the model editor and its document are not
                // changed concurrently through these paths.
                mModelEditor.movePrint(prjGrpIdFrom, prjGrpIdTo);
                // Cleared after the move so the next getGroupIdsOrdered call reflects the new
                // order, and before the undo snapshot is taken.
                clearGroupIdsOrdered();
                dispatchUndoSnapshot(HistoryAction.SWAP_PAGES);
                Log.i(getClass().getSimpleName(), "Move Print! (" + prjGrpIdFrom.name() + ")");
            }
        }
    }

    @Override
    public void removePrjGrp(GroupId prjGrpId)
    {
        // Removes the print through the shared removal path, then shows a short toast with the
        // delete message.
        removeGrp(prjGrpId, false);
        showPageRemovedToast();
    }

    private void showPageRemovedToast()
    {
        final Toast toast = Toast.makeText(mController.getContext(),
                                           mController.getResources().getString(R.string.delete_creative_print),
                                           Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onChangedPrjGrpId(GroupId prjGrpId)
    {
        // The base class switches groups first. The help lines are then rebuilt because their
        // positions depend on the new group's fractions and bottom.
        super.onChangedPrjGrpId(prjGrpId);
        updateHelpLines(prjGrpId);
        Log.i(getClass().getSimpleName(), "Change GroupId! (" + prjGrpId.name() + ")");
    }

    private void removeGrp(GroupId prjGrpId, boolean collectUndoAction)
    {
        synchronized (mModelEditor)
        {
            synchronized (mModelEditor.getDocument())
            {
                // Removes the print, invalidates the cached order, records the undo step and
                // notifies the listener, all while both locks are held.
                mModelEditor.removePrint(prjGrpId);
                clearGroupIdsOrdered();
                dispatchUndoSnapshot(HistoryAction.REMOVE_PAGES);

                if ( mListener != null )
                {
                    mListener.onPageRemoved(prjGrpId);
                }

                // Update current page.
                if (getCurrentPrjGrpId().getLogicalPageNumber() > 0 &&
                    getCurrentPrjGrpId().getLogicalPageNumber() >= prjGrpId.getLogicalPageNumber())
                {
                    // Example: current page 3 and removed page 2 give 3 > 0 and 3 >= 2, so the
                    // view steps back one page. If the current page is 0, this branch is skipped
                    // and the next check runs.
                    gotoPrevPrjGrpId();
                    Log.i(getClass().getSimpleName(), "Page Goto previous!");
                }
                else if (getCurrentPrjGrpId().getLogicalPageNumber() >= prjGrpId.getLogicalPageNumber())
                {
                    // Reached only when the current page number is 0 and the removed page number
                    // is 0 or lower, so the view stays on the first page and is just redrawn. If
                    // the current page comes before the removed one, neither branch runs.
                    invalidate();
                    Log.i(getClass().getSimpleName(), "Page Just invalidate!");
                }

                // After any removal, the view matrix is reset with false whichever branch ran.
                resetViewMatrix(false);
                Log.i(getClass().getSimpleName(), "Remove Print! (" + prjGrpId.name() + ")");
            }
        }
    }

    /**
     * Rebuilds the help lines and the size-mode button label for the current group.
     */
    public void updateHelpLines()
    {
        updateHelpLines(getCurrentPrjGrpId());
    }

    private void updateHelpLines(GroupId prjGrpId)
    {
        // The four lists are cleared before the fraction check, so if the exception below is
        // thrown they are left empty.
        mVerHelpLinesMinMax.clear();
        mVerHelpLinesMinMaxText.clear();
        mVerHelpLinesAspectRatio.clear();
        mVerHelpLinesAspectRatioText.clear();

        float bottom = mModelEditor.getBottom(prjGrpId);

        List<Fraction> fracs = mModelEditor.getFractions(prjGrpId);

        if ( fracs.size() < 2 )
        {
            // Both the minimum and maximum lines need a distinct first and last fraction.
            throw new IllegalStateException("We need at least 2 fracs for min and max!");
        }

        // We expect to have the minimum as first and maximum as last frac!
        Fraction frac = fracs.get(0);
        // Example: fraction 1/2 with bottom 200 puts a line at 100 labelled "1:2".
        mVerHelpLinesMinMax.add(frac.floatValue() * bottom);
        mVerHelpLinesMinMaxText.add(frac.getNumerator() + ":" + frac.getDenominator());

        frac = fracs.get(fracs.size() - 1);
        mVerHelpLinesMinMax.add(frac.floatValue() * bottom);
        mVerHelpLinesMinMaxText.add(frac.getNumerator() + ":" + frac.getDenominator());

        // Only the inner fractions become dashed lines. With exactly two fractions, this loop does
        // not run and the dashed lists stay empty.
        for ( int i = 1; i < fracs.size() - 1; i++ )
        {
            Fraction f2 = fracs.get(i);
            mVerHelpLinesAspectRatio.add(fracs.get(i).floatValue() * bottom);
            mVerHelpLinesAspectRatioText.add(f2.getNumerator() + ":" + f2.getDenominator());
        }

        // Every fraction, including the first and last, gets a label under its rounded value so
        // the button text can be looked up by the page's ratio.
        for (Fraction fraction : fracs) {
            mFracsMap.put(
                    roundFrac(fraction.floatValue()),
                    fraction.getNumerator() + ":" + fraction.getDenominator()
            );
        }

        // The current ratio is right divided by bottom, rounded the same way as the map keys. For
        // right 300 and bottom 200, the key is 1.5. If no fraction rounds to that key, the button
        // text is set to null.
        float frac2 = roundFrac(mModelEditor.getRight(prjGrpId) / mModelEditor.getBottom(prjGrpId));
        mPrjEditEngine.setBtnSizeModeText(mFracsMap.get(frac2));
    }

    /**
     * Rounds to two decimals by scaling by 100, rounding to an int and dividing back. For example,
     * 0.6667 becomes 66.67, then 67, then 0.67. The map keys and the lookups both use this
     * function, so equal ratios produce equal Float keys.
     */
    private float roundFrac(float frac) {
        return (float) Math.round(frac * 100) / 100;
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(final Context context,
                                                final ImageController imagePreviewEngine,
                                                int rendererCount,
                                                float DisplayScaleFactor,
                                                SnapController snapController )
    {
        // This call returns the already created edit engine when one exists, so touch and edit
        // share one instance.
        final PEE_CewePrintCreative pee = createProjectEditEngine(mController,
                                                                    imagePreviewEngine,
                                                                    rendererCount,
                                                                    DisplayScaleFactor,
                                                                    snapController);
        mPrjTouchEngine = new PTE_CewePrintCreative(context,
                                                    rendererCount,
                                                    DisplayScaleFactor,
                                                    pee,
                                                    mAreaHelper,
                                                    mModelEditor,
                                                    snapController,
                                                    mImagePreviewsCallbacks);
        mPrjTouchEngine.setListenerOnSize( new PTE_CewePrintCreative.ListenerOnSize()
        {
            // Set each time size mode is enabled, and kept on this single listener object between
            // size sessions. It decides whether width changes resize the content and whether
            // leaving size mode calls avoidBleedRect.
            boolean mResizedContent = false;

            @Override
            public void onSizeModeEnabled()
            {
                GroupId prjGrpId = getCurrentPrjGrpId();

                // The help lines are computed only if no minimum/maximum line exists yet.
                // Otherwise the lists from the last updateHelpLines call are reused.
                if ( mVerHelpLinesMinMax.size() < 1 )
                {
                    updateHelpLines(prjGrpId);
                }

                pee.setCustomHelpLinesSolidV(mVerHelpLinesMinMax, mVerHelpLinesMinMaxText);
                pee.setCustomHelpLinesDashedV( mVerHelpLinesAspectRatio, mVerHelpLinesAspectRatioText );

                // Only the dashed intermediate ratios act as snap lines; the minimum and maximum
                // lines do not snap.
                mPrjTouchEngine.setForCustomToolSnapLinesV(mVerHelpLinesAspectRatio);

                // Any selection is cleared before size mode turns on in the edit engine.
                clearSelection();

                mPrjEditEngine.setSizeModeEnabled(true);

                if (mListener != null)
                {
                    mListener.onSizeModeEnabled( mModelEditor.getRight(prjGrpId),
                            mModelEditor.getBottom(prjGrpId) );
                }

                postInvalidateView();

                float right = mModelEditor.getRight(prjGrpId);
                float bottom = mModelEditor.getBottom(prjGrpId);

                // The content-resize flag is fixed at the page size read when size mode starts,
                // after the listener has been notified.
                mResizedContent = mPrjEditEngine.isContentNewSize(right, bottom);
            }

            @Override
            public void onSizeWidthStart()
            {
                GroupId prjGrpId = getCurrentPrjGrpId();
                if (mListener != null)
                {
                    mListener.onSizeStart( mModelEditor.getRight(prjGrpId), mModelEditor.getBottom(prjGrpId) );
                }
            }

            @Override
            public void onSizeWidthSet(final float newWidth)
            {
                GroupId prjGrpId = getCurrentPrjGrpId();
                // The new width is written to the model first. When the content is flagged for
                // resizing, the content is then resized and area positions are recomputed for the
                // new width and current bottom.
                mModelEditor.setNewRight(prjGrpId, newWidth);
                if (mResizedContent)
                {
                    mPrjEditEngine.resizeContentIfNeeded(newWidth, mModelEditor.getBottom(prjGrpId), false);
                }

                invalidate();
                if (mResizedContent)
                {
                    mPrjEditEngine.computeAreaPositions(newWidth, mModelEditor.getBottom(prjGrpId));
                }

                if (mListener != null)
                {
                    mListener.onSizeSet( mModelEditor.getRight(prjGrpId), mModelEditor.getBottom(prjGrpId) );
                }
            }

            @Override
            public void onSizeWidthEnd()
            {
                // The group comes from the edit engine here, while the start and set callbacks use
                // getCurrentPrjGrpId.
                GroupId prjGrpId = mPrjEditEngine.getProjectGroupId();
                if (mListener != null)
                {
                    mListener.onSizeEnd( mModelEditor.getRight(prjGrpId), mModelEditor.getBottom(prjGrpId) );
                }
            }

            @Override
            public void onSizeModeDisabled()
            {
                // Passing null removes the custom solid and dashed lines and the snap lines added
                // when size mode was enabled.
                pee.setCustomHelpLinesSolidV( null );
                pee.setCustomHelpLinesDashedV( null );
                mPrjTouchEngine.setForCustomToolSnapLinesV(null);

                if ( !mResizedContent )
                {
                    // Runs only when size mode started without the content flagged for resizing.
                    pee.avoidBleedRect();
                }

                mPrjEditEngine.setSizeModeEnabled(false);

                GroupId prjGrpId = mPrjEditEngine.getProjectGroupId();
                if (mListener != null)
                {
                    mListener.onSizeModeDisabled( mModelEditor.getRight(prjGrpId), mModelEditor.getBottom(prjGrpId) );
                }

                // The button label is refreshed from the final rounded ratio, using the same
                // lookup as updateHelpLines, and may be null if no fraction matches.
                float round = roundFrac(mModelEditor.getRight(prjGrpId) / mModelEditor.getBottom(prjGrpId));
                mPrjEditEngine.setBtnSizeModeText(mFracsMap.get(round));

                // The render engine's selection is cleared and the view redrawn after leaving size
                // mode.
                mEngineRender.clearSelection();
                invalidate();
            }
        } );
        mPrjTouchEngine.setListenerOnClickPageAdd(id ->
        {
            synchronized (mModelEditor)
            {
                synchronized (mModelEditor.getDocument())
                {
                    // The new print gets the width (right) of the print it was added from. The
                    // cached order is then dropped and an ADD_PAGES undo step is recorded before
                    // the current page moves to the next one.
                    GroupId printId = mModelEditor.addPrint(id, true);
                    mModelEditor.setNewRight(printId, mModelEditor.getRight(id), true);
                    clearGroupIdsOrdered();
                    dispatchUndoSnapshot(HistoryAction.ADD_PAGES);
                    if (mListener != null)
                    {
                        mListener.onPageAdded(printId);
                    }

                    // Update current page.
                    gotoNextPrjGrpId();
                }
            }
        } );

        // Removal from the page button goes through the same path as removePrjGrp but shows no
        // toast.
        mPrjTouchEngine.setListenerOnClickPageRem(id -> removeGrp(id, true));

        mPrjTouchEngine.setListenerOnClickPageCopy(new PTE_Cewe.ListenerOnClick()
        {
            @Override
            public void onClick(GroupId prjGrpId)
            {
                synchronized (mModelEditor)
                {
                    synchronized (mModelEditor.getDocument())
                    {
                        // The areas are copied from the current group, while the width is copied
                        // from the clicked group prjGrpId. The new print is added with false here,
                        // while a plain add uses true.
                        GroupId currentGrpId = getCurrentPrjGrpId();
                        GroupId newId = mModelEditor.addPrint(prjGrpId, false);
                        recreateLayout(currentGrpId, newId);
                        mModelEditor.setNewRight(newId, mModelEditor.getRight(prjGrpId), false);
                        clearGroupIdsOrdered();
                        dispatchUndoSnapshot(HistoryAction.ADD_PAGES);
                        if (mListener != null)
                        {
                            mListener.onPageAdded(newId);
                        }

                        // Update current page.
                        gotoNextPrjGrpId();
                    }
                }
            }
        });

        return mPrjTouchEngine;
    }

    /**
     * Copies the layout of one group into another: every user and background area is copied with
     * its rectangle and rotation, except areas that have a drawing abstraction. Text content is
     * not kept, because HTML areas in the copy are marked empty.
     */
    private void recreateLayout(GroupId from, GroupId to) {
        final List<Area> userAreas = getData().getGroup(from).getSubGroup(SubGroupId.USER()).getSortedAreas();
        // One scratch rectangle is reused for every area to pass geometry from the original to the
        // copy.
        final RectF tmp = new RectF();
        for (Area area : userAreas) {
            if (area.hasAbstraction(AreaDrawing.class)) {
                continue;
            }

            // The copy is a new area of the same type in the target's user subgroup; its
            // abstractions come from that type, not from the original.
            Area copiedArea = getData().addArea(to, SubGroupId.USER(), area.getType());
            area.get(tmp);
            copiedArea.set(tmp);
            copiedArea.setRotation(area.getRotation());
            if (copiedArea.hasAbstraction(AreaHtml.class)) {
                copiedArea.getAbstraction(AreaHtml.class).setEmpty(true);
            }

            AreaBorder orgAreaBorder =
                    area.hasAbstraction(AreaBorder.class) ? area.getAbstraction(AreaBorder.class) : null;
            AreaBorder copiedAreaBorder =
                    copiedArea.hasAbstraction(AreaBorder.class) ? copiedArea.getAbstraction(AreaBorder.class) : null;
            BorderSettings orgBorderSettings = orgAreaBorder != null ? orgAreaBorder.getBorderSettings() : null;
            // If the original has no border abstraction, a border on the copy receives null
            // settings.
            if (copiedAreaBorder != null) {
                copiedAreaBorder.setBorderSettings(orgBorderSettings);
            }
        }

        final List<Area> backgroundAreas = getData().getGroup(from).getSubGroup(SubGroupId.BACKGROUND()).getSortedAreas();
        for (Area area : backgroundAreas) {
            if (area.hasAbstraction(AreaDrawing.class)) {
                continue;
            }

            Area copiedArea = getData().addArea(to, SubGroupId.BACKGROUND(), area.getType());
            area.get(tmp);
            copiedArea.set(tmp);
            copiedArea.setRotation(area.getRotation());

            // Production background attributes are copied only when both the original and the copy
            // have that abstraction.
            if (area.hasAbstraction(AreaProductionBackground.class) &&
                copiedArea.hasAbstraction(AreaProductionBackground.class)) {
                AreaProductionBackground orgPrdBg = area.getAbstraction(AreaProductionBackground.class);
                AreaProductionBackground copyPrdBg = copiedArea.getAbstraction(AreaProductionBackground.class);
                copyPrdBg.setAlignment(orgPrdBg.getAlignment());
                copyPrdBg.setBackground(orgPrdBg.getBackground());
                copyPrdBg.setMulticolorFading(orgPrdBg.getMulticolorFading());
                copyPrdBg.setMulticolorHue(orgPrdBg.getMulticolorHue());
                // The rotation is copied only when it is not null, so a null rotation leaves the
                // copy's default in place.
                if ( orgPrdBg.getRotation() != null )
                {
                    copyPrdBg.setRotation(orgPrdBg.getRotation());
                }
            }
        }
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(UIController controller,PRE_Cewe prePresenter, CWProject<ProjectDocumentCreativePrint> project)
    {
        // The preview engine gets the same model editor as the edit and touch engines.
        return new PPE_CewePrintCreative<>( controller, prePresenter, project, mModelEditor );
    }

    public void disableSizeMode()
    {
        // The touch engine must already exist; it is assigned only in createProjectTouchEngine.
        mPrjTouchEngine.disableSizeMode();
    }

    public boolean isSizeModeEnabled()
    {
        return mPrjTouchEngine.isSizeModeEnabled();
    }

    public void setListenerOnSizeChanged(ListenerPrjEngineCtrlPrintCreative listener)
    {
        mListener = listener;
    }

    @Override
    protected List<Group> getGroupsOrdered()
    {
        // The group order comes straight from the model editor, so its order after a move or add
        // is the order the controller uses.
        return mModelEditor.getGroups();
    }

    public void updateDrawingAreas()
    {
        mPrjEditEngine.updateDrawingAreas();
    }

    @Override
    protected void onRedone() {
        // After redo, the model editor is pointed at the project's current model and the view goes
        // to the saved active group, both before the base handling. Then the size button label is
        // refreshed for the current group.
        mModelEditor.setModel(getProject().getModel().get());
        gotoPrjGrpId( getData().getEditorSettings().getActiveGroup() );
        super.onRedone();

        float frac = roundFrac(mModelEditor.getRight(getCurrentPrjGrpId()) / mModelEditor.getBottom(getCurrentPrjGrpId()));
        mPrjEditEngine.setBtnSizeModeText(mFracsMap.get(frac));
    }

    @Override
    protected void onUndone() {
        // Undo follows the same order as redo: reload the model, go to the saved active group, run
        // the base handling, then refresh the label from the rounded ratio.
        mModelEditor.setModel(getProject().getModel().get());
        gotoPrjGrpId( getData().getEditorSettings().getActiveGroup() );
        super.onUndone();

        float frac = roundFrac(mModelEditor.getRight(getCurrentPrjGrpId()) / mModelEditor.getBottom(getCurrentPrjGrpId()));
        mPrjEditEngine.setBtnSizeModeText(mFracsMap.get(frac));
    }

    @Override
    public boolean shouldShowStoryboardHints()
    {
        // Storyboard hints are always requested for this product.
        return true;
    }
}
