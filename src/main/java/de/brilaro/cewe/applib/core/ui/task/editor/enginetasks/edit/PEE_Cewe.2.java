package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;
import android.graphics.Canvas;
import android.graphics.Paint;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.math.Vec2f;
import java.util.ArrayList;
import java.util.List;
import std.datasource.abstractions.dao.Id;

public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId> {
    private List<Float> mHelpLinesSolidV;
    private List<String> mHelpLinesSolidVText;
    private List<Float> mHelpLinesSolidH;
    private List<String> mHelpLinesSolidHText;
    private List<Float> mHelpLinesDashedV;
    private List<String> mHelpLinesDashedVText;
    private List<Float> mHelpLinesDashedH;

    private ListenerOnDirtyObjects mListenerOnDirtyObjects;

    private ToolMode mToolMode = ToolMode.NONE;


    protected final AreaHelper mAreaHelper;
    protected ImagePreviewsCallbacks mImagePreviewsCallbacks;

    private int mSizeOfNewAreaImage;

    private Paint mHelpLinesPaintWeakA;
    private Paint mHelpLinesPaintWeakB;
    private Paint mHelpLinesPaintWeakTransient;

    private List<String> mHelpLinesDashedHText;

    private final SnapController mSnapController;
    private PreparationLocker mPreparationLocker;

    private Boolean mObjSelCanZUp = null;
    private Boolean mObjSelCanZDown = null;

    private void drawBounds(final Canvas pCanvas) {
        // Bounds are drawn only for tool modes that are not in this list. They are shown as solid
        // lines along the edges of both the safe rect and the bleed rect.
        switch (mToolMode.type) {
            case NONE:
            case SEL_AREA_INNER_MATRIX:
            case ANY_AREA_INFO:
            case SEL_AREA_CUSTOM:
            case SEL_AREA_SWAP_CONTENT:
            case VIEW_CUSTOM:
            case VIEW_VIEW:
                break;
            default: {
                {
                    final RectF rectf = new RectF(getFullRectSafe());
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.left);
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.right);
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.top);
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.bottom);
                }
                {
                    final RectF rectf = new RectF(getFullRectBleed());
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.left);
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.right);
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.top);
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.bottom);
                }
                break;
            }
        }
    }

    private boolean drawCustomHelpLines(final Canvas pCanvas) {
        // When a text list is set, it is read with the same index as its position list and must be
        // at least as long, or get(i) throws.
        if (mHelpLinesSolidV != null) {
            if (mHelpLinesSolidVText != null) {
                for (int i = 0; i < mHelpLinesSolidV.size(); i++) {
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesSolidV.get(i), mHelpLinesSolidVText.get(i));
                }
            } else {
                for (final float v : mHelpLinesSolidV) {
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, v);
                }
            }
        }

        if (mHelpLinesSolidH != null) {
            if (mHelpLinesSolidHText != null) {
                for (int i = 0; i < mHelpLinesSolidH.size(); i++) {
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesSolidH.get(i), mHelpLinesSolidHText.get(i));
                }
            } else {
                for (final float v : mHelpLinesSolidH) {
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, v);
                }
            }
        }

        if (mHelpLinesDashedV != null) {
            if (mHelpLinesDashedVText != null) {
                for (int i = 0; i < mHelpLinesDashedV.size(); i++) {
                    drawHelpLineDashedV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesDashedV.get(i), mHelpLinesDashedVText.get(i));
                }
            } else {
                for (final float v : mHelpLinesDashedV) {
                    drawHelpLineDashedV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, v);
                }
            }
        }

        if (mHelpLinesDashedH != null) {
            if (mHelpLinesDashedHText != null) {
                for (int i = 0; i < mHelpLinesDashedH.size(); i++) {
                    drawHelpLineDashedH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesDashedH.get(i), mHelpLinesDashedHText.get(i));
                }
            } else {
                for (final float v : mHelpLinesDashedH) {
                    drawHelpLineDashedH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, v);
                }
            }
        }

        final SnapController.ActiveSnap activeSnapX = mSnapController.getActiveSnapX();
        final List<Vec2f> snapLines = new ArrayList<>();

        // Snap lines are drawn 2 dip wide, and their alpha follows the snap progress, where 0.5
        // gives an alpha of 127. The marks are then drawn 1 dip wide with the alpha left from the
        // last snap.
        mHelpLinesPaintWeakTransient.setStrokeWidth(UIProperties.dipToPix(2.0F));
        if (activeSnapX != null) {
            snapLines.addAll(activeSnapX.getMark());
            final int newAlpha = (int) (255 * activeSnapX.getProgress());
            mHelpLinesPaintWeakTransient.setAlpha(newAlpha);
            drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakTransient, activeSnapX.getPosSnap());
        }

        final SnapController.ActiveSnap activeSnapY = mSnapController.getActiveSnapY();
        if (activeSnapY != null) {
            snapLines.addAll(activeSnapY.getMark());
            final int newAlpha = (int) (255 * activeSnapY.getProgress());
            mHelpLinesPaintWeakTransient.setAlpha(newAlpha);
            drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakTransient, activeSnapY.getPosSnap());
        }

        mHelpLinesPaintWeakTransient.setStrokeWidth(UIProperties.dipToPix(1.0F));
        // marks come in pairs of start and end points
        for (int i = 0; i < snapLines.size(); i += 2) {
            final Vec2f v0 = snapLines.get(i);
            final Vec2f v1 = snapLines.get(i + 1);
            drawHelpLineDashed(pCanvas, mHelpLinesPaintWeakTransient, v0, v1);
        }

        return false;
    }

    protected void dispatchOnDirtyObjectsAll() {
        mListenerOnDirtyObjects.onDirtyObjectsAll();
    }

    protected void onPreviewInvalidated(final GroupId pGroupId) {
        mListenerOnDirtyObjects.onPreviewInvalidated(pGroupId);
    }

    final void dispatchOnRedraw() {
        mListenerOnDirtyObjects.onRedraw();
    }

    /**
     * The cached answers for moving the selection up or down in z order are cleared, so they are
     * worked out again on next use.
     */
    private void onDirtyExtrinsic() {
        mObjSelCanZUp = null;
        mObjSelCanZDown = null;
    }

    @Override
    public void swapAreas(final String pAreaIdA, final String pAreaIdB) {
        if (pAreaIdA.equals(pAreaIdB)) {
            return;
        }
        final Area areaA = getData().getArea(pAreaIdA);
        final Area areaB = getData().getArea(pAreaIdB);
        // The z order is swapped before the SVG check, so SVG areas get swapped stacking as well
        // as swapped content.
        getData().swapAreasZ(pAreaIdA, pAreaIdB);
        // For SVG areas only the content is swapped and the geometry stays where it is. The type
        // check looks at areaA alone.
        if (areaA.hasAbstraction(AreaSVG.class)) {
            swapContent(pAreaIdA, pAreaIdB);
            return;
        }
        // Area A's geometry is kept in locals before A is overwritten with B's values, so B can
        // then take A's old position, size and rotation.
        final float l = areaA.getLeft();
        final float t = areaA.getTop();
        final float w = areaA.getWidth();
        final float h = areaA.getHeight();
        final int r = areaA.getRotation();

        areaA.setLeft(areaB.getLeft());
        areaA.setTop(areaB.getTop());
        areaA.setWidth(areaB.getWidth());
        areaA.setHeight(areaB.getHeight());
        areaA.setRotation(areaB.getRotation());

        areaB.setLeft(l);
        areaB.setTop(t);
        areaB.setWidth(w);
        areaB.setHeight(h);
        areaB.setRotation(r);

        // Each area now has a new size, so the image matrix is reset and the drawing matrices of
        // the entangled areas and the attached areas are brought up to date for the new bounds.
        if (areaA.hasAbstraction(AreaImage.class)) {
            resetMatrixIntrinsic(areaA.getAbstraction(AreaImage.class));
        }
        mAreaHelper.updateEntangledDrawingMatrices(areaA);
        mAreaHelper.resetAttachedDrawingMatrices(areaA);

        if (areaB.hasAbstraction(AreaImage.class)) {
            resetMatrixIntrinsic(areaB.getAbstraction(AreaImage.class));
        }
        mAreaHelper.updateEntangledDrawingMatrices(areaB);
        mAreaHelper.resetAttachedDrawingMatrices(areaB);

        // The QR code is set up again with areaB as source and areaA as target, once both areas
        // have their new geometry.
        reInitializeQRCodeInNewArea(areaB, areaA);
    }

    @Override
    public void swapContent(final String pAreaIdA, final String pAreaIdB) {
        if (pAreaIdA.equals(pAreaIdB)) {
            return;
        }
        // Both areas are locked so preparation does not run on them in the middle of the swap. The
        // unlock in the finally block releases them even if the swap throws, including the
        // UnsupportedOperationException.
        mPreparationLocker.lockPreparation(pAreaIdA);
        mPreparationLocker.lockPreparation(pAreaIdB);
        try {
            final Area aArea = getData().getArea(pAreaIdA);
            final Area bArea = getData().getArea(pAreaIdB);
            AreaHelper.swapBorders(aArea, bArea);
            switch (aArea.getType()) {
                case SVG:
                    AreaHelper.swapSVGs(aArea.getAbstraction(AreaSVG.class), bArea.getAbstraction(AreaSVG.class));
                    mAreaHelper.swapMetaTags(aArea, bArea);

                    // The stored exception follows the swapped content, so an error recorded for
                    // one content stays with that content.
                    Throwable ez = getData().getException(aArea.getId());
                    getData().putException(aArea.getId(), getData().getException(bArea.getId()));
                    getData().putException(bArea.getId(), ez);
                    break;
                case Html:
                    AreaHtml aAreaHtml = aArea.getAbstraction(AreaHtml.class);
                    AreaHtml bAreaHtml = bArea.getAbstraction(AreaHtml.class);

                    // B's markup and empty flag are kept before B is overwritten, so A can take
                    // them afterwards.
                    String markup = bAreaHtml.getMarkup();
                    boolean isEmpty = bAreaHtml.isEmpty();
                    bAreaHtml.setMarkup(aAreaHtml.getMarkup());
                    bAreaHtml.setEmpty(aAreaHtml.isEmpty());
                    aAreaHtml.setMarkup(markup);
                    aAreaHtml.setEmpty(isEmpty);

                    Throwable t = ((ProjectDocument) mProject.getModel().get()).getException(pAreaIdA);
                    ((ProjectDocument) mProject.getModel().get()).putException(pAreaIdA, ((ProjectDocument) mProject.getModel().get()).getException(pAreaIdB));
                    ((ProjectDocument) mProject.getModel().get()).putException(pAreaIdB, t);

                    mAreaHelper.swapDrawingAreas(aArea, bArea);
                    mAreaHelper.swapMetaTags(aAreaHtml.getArea(), bAreaHtml.getArea());
                    // The drawing areas are swapped first, and only then are the z order, the
                    // attached matrices and the entangled matrices brought up to date for the new
                    // pairing.
                    restoreZOrderForEntangledAreas(bAreaHtml.getArea());
                    restoreZOrderForEntangledAreas(aAreaHtml.getArea());
                    mAreaHelper.resetAttachedDrawingMatrices(aAreaHtml.getArea());
                    mAreaHelper.resetAttachedDrawingMatrices(bAreaHtml.getArea());
                    mAreaHelper.updateEntangledDrawingMatrices(aAreaHtml.getArea());
                    mAreaHelper.updateEntangledDrawingMatrices(bAreaHtml.getArea());
                    break;
                case Image:
                    AreaImage aAreaImage = aArea.getAbstraction(AreaImage.class);
                    AreaImage bAreaImage = bArea.getAbstraction(AreaImage.class);

                    final Id tmpImage = bAreaImage.getImage();
                    bAreaImage.setImage(aAreaImage.getImage());
                    aAreaImage.setImage(tmpImage);

                    // Issue flags belong to the old content, so both areas are cleared before the
                    // exceptions are swapped.
                    mAreaHelper.clearAllIssueFlags(aArea);
                    mAreaHelper.clearAllIssueFlags(bArea);
                    Throwable tmpe = ((ProjectDocument) mProject.getModel().get()).getException(pAreaIdA);
                    ((ProjectDocument) mProject.getModel().get()).putException(pAreaIdA, ((ProjectDocument) mProject.getModel().get()).getException(pAreaIdB));
                    ((ProjectDocument) mProject.getModel().get()).putException(pAreaIdB, tmpe);

                    List<FilterSettings> tmpImageEffects = bAreaImage.getImageEffects();
                    bAreaImage.setImageEffects(aAreaImage.getImageEffects());
                    aAreaImage.setImageEffects(tmpImageEffects);

                    // An empty image has no intrinsic matrix to fit, so it is skipped here and its
                    // attached drawing matrices are reset further down.
                    if (!aAreaImage.isEmpty()) {
                        resetMatrixIntrinsic(aAreaImage);
                    }

                    if (!bAreaImage.isEmpty()) {
                        resetMatrixIntrinsic(bAreaImage);
                    }

                    mAreaHelper.swapDrawingAreas(aArea, bArea);
                    mAreaHelper.swapMetaTags(aAreaImage.getArea(), bAreaImage.getArea());
                    restoreZOrderForEntangledAreas(bAreaImage.getArea());
                    restoreZOrderForEntangledAreas(aAreaImage.getArea());
                    // The QR code is set up again after the meta tags and the z order are swapped,
                    // so it is built from the tags that are now on each area.
                    reInitializeQRCodeInNewArea(aAreaImage.getArea(), bAreaImage.getArea());
                    if (aAreaImage.isEmpty()) {
                        mAreaHelper.resetAttachedDrawingMatrices(aAreaImage.getArea());
                    }

                    if (bAreaImage.isEmpty()) {
                        mAreaHelper.resetAttachedDrawingMatrices(bAreaImage.getArea());
                    }

                    mAreaHelper.updateEntangledDrawingMatrices(aAreaImage.getArea());
                    mAreaHelper.updateEntangledDrawingMatrices(bAreaImage.getArea());

                    AreaHelper.swapAreaDecorations(aArea, bArea);
                    break;
                case HtmlWithAddress:
                case SVGCalendarium:
                case ProductionBackground:
                    // These area types cannot swap content and make the method throw. Any other
                    // unlisted type is quietly left alone.
                    throw new UnsupportedOperationException("Unsupported area type: " + aArea.getType());
                default:
                    break;
            }
        } finally {
            mPreparationLocker.unlockPreparation(pAreaIdA);
            mPreparationLocker.unlockPreparation(pAreaIdB);
        }
    }

    @Override
    public String createAreaFrom(final String pTargetAreaId, final Vec2f pPos, final RunnableOnce pCallback) {
        final Area targetArea = getData().getArea(pTargetAreaId);
        String newAreaId = null;
        switch (targetArea.getType()) {
            case SVG: {
                final AreaSVG targetAreaSvg = targetArea.getAbstraction(AreaSVG.class);
                final AreaSVG areaSvg = createAreaSvg(pPos);
                // The inner matrix is a 3x3 matrix, so 9 floats are copied from the target to the
                // new SVG area.
                final float[] matrix = new float[9];
                targetAreaSvg.getInnerMatrix(matrix);
                areaSvg.setInnerMatrix(matrix);
                areaSvg.setSVG(targetAreaSvg.getSVG());
                areaSvg.setWidth(targetArea.getWidth());
                areaSvg.setHeight(targetArea.getHeight());
                if (targetArea.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT)) {
                    areaSvg.getArea().getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
                }
                if (targetArea.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    areaSvg.getArea().getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
                }
                newAreaId = areaSvg.getArea().getId();
                break;
            }
            case Html: {
                final AreaHtml targetAreaHtml = targetArea.getAbstraction(AreaHtml.class);
                final AreaHtml areaHtml = createAreaHtml(pPos);
                final float[] matrix = new float[9];
                targetAreaHtml.getInnerMatrix(matrix);
                areaHtml.setInnerMatrix(matrix);
                areaHtml.setBackgroundColor(targetAreaHtml.getBackgroundColor());
                areaHtml.setAutomaticallyManagedTextSize(targetAreaHtml.isAutomaticallyManagedTextSize());
                areaHtml.setMaxAutoTextSize(targetAreaHtml.getMaxAutoTextSize());
                areaHtml.setCeweTag(targetAreaHtml.getCeweTag());
                setHtml(areaHtml, targetAreaHtml.getMarkup());
                areaHtml.setWidth(targetArea.getWidth());
                areaHtml.setHeight(targetArea.getHeight());
                newAreaId = areaHtml.getArea().getId();
                break;
            }
            case Image: {
                final AreaImage targetAreaImage = targetArea.getAbstraction(AreaImage.class);
                // The new image area takes the target's image and its width and height, so the
                // copy matches the source size.
                final Area newArea = createAreaImage(targetAreaImage.getImage(), pPos, true, null, true, new Vec2f(targetArea.getWidth(), targetArea.getHeight()));

                // The image effects move to the new area, and the target is left with a fresh
                // empty list so that both do not refer to one list.
                newArea.getAbstraction(AreaImage.class).setImageEffects(targetAreaImage.getImageEffects());
                targetAreaImage.setImageEffects(new ArrayList<>());

                // Meta tags are swapped, not copied, so tag based state such as the QR code moves
                // over to the new area.
                mAreaHelper.swapMetaTags(targetAreaImage.getArea(), newArea);
                reInitializeQRCodeInNewArea(targetAreaImage.getArea(), newArea);
                if (targetArea.hasAbstraction(AreaDecoration.class)) {
                    AreaHelper.copyAreaDecorations(targetArea.getAbstraction(AreaDecoration.class), newArea.getAbstraction(AreaDecoration.class));
                }
                dispatchOnDirtyObjectsAll();
                newAreaId = newArea.getId();
                break;
            }
            case HtmlWithAddress:
            case SVGCalendarium:
            case ProductionBackground:
                throw new UnsupportedOperationException("Unsupported area type: " + targetArea.getType());
            default:
                break;
        }
        // newAreaId is still null for types that fall through to the default branch, and then
        // there is no border, drawing or z order handling, though the callback still runs.
        if (newAreaId != null) {
            final Area newArea = getData().getArea(newAreaId);
            // Borders and drawing areas are swapped, which moves them from the target to the new
            // area. After that the new area's matrices and z order are rebuilt.
            AreaHelper.swapBorders(targetArea, newArea);
            mAreaHelper.swapDrawingAreas(targetArea, newArea);
            mAreaHelper.resetAttachedDrawingMatrices(newArea);
            mAreaHelper.updateEntangledDrawingMatrices(getData().getArea(newAreaId));
            restoreZOrderForEntangledAreas(getData().getArea(newAreaId));
        }
        // The callback runs whether or not an area was created.
        if (pCallback != null) {
            pCallback.run();
        }
        return newAreaId;
    }


    @Override
    public boolean setContent(final Object pContent, final ISelectionFilter pSelectionFilter, final OnSetContentListener pOnSetContentListener) {
        // The whole lookup and placement holds the lock on the document, so another thread cannot
        // fill the empty area between finding it and setting its content.
        synchronized (getData()) {
            Area empty = getEmptyArea((SelectionFilterArea) pSelectionFilter);
            if (empty == null) {

                // no empty area: place the content at a random position inside the spawn plane or the safe rect
                final float w = mSizeOfNewAreaImage / mViewMatrixS;
                final float h = mSizeOfNewAreaImage / mViewMatrixS;
                final float l, t, iw, ih;
                if (getGroup().hasPlane(PlaneType.Spawn)) {
                    final RectF spawn = getGroup().getPlane(PlaneType.Spawn).getInset().asRectF();
                    // l and t are the lowest possible centre, half a square inside the top left
                    // edge, and iw and ih are the free range for that centre, so the whole square
                    // stays inside the rectangle. A 1000 wide spawn inset at left 0 with w 150
                    // gives centres from 75 to 925.
                    l = spawn.left + w / 2;
                    t = spawn.top + h / 2;
                    iw = spawn.width() - w;
                    ih = spawn.height() - h;
                } else {
                    iw = getFullRectSafe().width() - w;
                    ih = getFullRectSafe().height() - h;
                    l = getFullRectSafe().left + w / 2;
                    t = getFullRectSafe().top + h / 2;
                }
                // If the rectangle is smaller than the square, iw or ih turns negative and the
                // random centre can fall outside the rectangle.
                setContent(pContent, new Vec2f((float) (l + Math.random() * iw), (float) (t + Math.random() * ih)), pOnSetContentListener);
                return true;
            } else {
                return setContent(empty, pContent, pOnSetContentListener);
            }
        }
    }

    protected String[] setLayout(final Template template, final RectF clipToSide) {
        synchronized (getData()) {
            // The centres of the drawing areas are saved before the template changes the layout,
            // and put back afterwards.
            final AreaHelper.DrawingAreasCenterInfos drawingAreaCenterInfos = mAreaHelper.gatherDrawingAreaCenterInfos(getGroup());
            final String[] setLayoutResults = UtilEditor.setTemplate(getData(), getProjectGroupId(), mImagePreviewsCallbacks, template, getTemplateFontConfig(), (area, preventNewNotReplacableRect) -> isAreaInPlane(area, preventNewNotReplacableRect), clipToSide, getFullRectSafe(), getFullRectBleed(), getProjectOrientation(), true, getMatrixOperations());
            // If restoring the centres fails, the error is only printed. The layout result is
            // still returned, and the drawing areas are updated.
            try {
                mAreaHelper.restoreDrawingAreaCenters(drawingAreaCenterInfos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateDrawingAreas(getGroup());
            return setLayoutResults;
        }
    }

    public UtilEditor.MatrixOperations getMatrixOperations() {
        return mAreaHelper.createMatrixOperations(mImagePreviewsCallbacks);
    }

    public void updateDrawingAreas() {
        updateDrawingAreas(getGroup());
    }

    public void updateDrawingAreas(final Group group) {
        for (final Area area : group.getSortedAreas()) {
            if (area.hasAbstraction(AreaDrawing.class)) {
                //first update the area and then force update the areas using this drawing
                final RectF rectf = getFullRectBleed(mPrjGroupId);
                area.setLeft(rectf.left);
                area.setTop(rectf.top);
                area.setWidth(rectf.width());
                area.setHeight(rectf.height());

                //make sure the matrix applies
                final List<Area> drawingUsedBy = UtilArea.getAllEntangledAreas(area);
                for (Area drawingUser : drawingUsedBy) {
                    // Matrices are updated only for entangled image areas that hold an image.
                    // Other entangled areas are skipped.
                    if (drawingUser.hasAbstraction(AreaImage.class) && !drawingUser.getAbstraction(AreaImage.class).isEmpty()) {
                        mAreaHelper.updateEntangledDrawingMatrices(drawingUser);
                    }

                    restoreZOrderForEntangledAreas(area);
                }

            }
        }
    }
}
