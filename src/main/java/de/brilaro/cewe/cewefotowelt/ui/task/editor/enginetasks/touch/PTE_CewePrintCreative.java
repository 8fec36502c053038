/*
 * Adds a print-creative layer to the touch editor: on-screen buttons toggle a width-editing mode,
 * drag the right edge of the project, and add, remove or copy pages. On touch down,
 * containsToolViewCustom hit-tests the buttons and stores the result in mToolModeTouchDown.
 * onToolModeChanged then copies that result into mToolMode, and the move and up handlers act on
 * those two fields. Width mode rescales the view so that the widest allowed width fits. Drags
 * report a clamped width to ListenerOnSize. While the project is swapped, they also shift the view
 * from a saved start matrix.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.graphics.Rect;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.math.Fraction;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;

/**
 * ToolMode mit mîndestens zwei Tools
 * <p/>
 * Wechsel des Tools durch Tap auf Button SIZE_MODE mode.
 * Über Touch kann im Sinne eines arbiträren Tools die Breite verändert werden.
 * <p/>
 */
public class PTE_CewePrintCreative extends PTE_Cewe {


    /**
     * Supplies button state and hit rectangles in view pixels, and receives the active tool so the
     * view can show it.
     */
    public static interface ViewButtons {

        public boolean isBtnPageAddVisible();
        public boolean isBtnPageAddEnabled();
        public boolean isBtnPageCopyEnabled();
        public boolean isBtnPageRemEnabled();
        public float getMarginLeft();

        public void setToolMode(ToolModePrintCreative toolMode);


        /**
         * Buttons für erweiterte SizeMode-Modi, die den üblichen ToolModes (NONE, TOOL, VIEW_CUSTOM) untergeordnet
         * sind.
         */
        public Rect getViewHitRectBtnSizeModeWidth();
        public Rect getViewHitRectBtnSizeWidth();
        public Rect getViewHitRectBtnPageAdd();
        public Rect getViewHitRectBtnPageRem();
        public Rect getViewHitRectBtnPageCopy();

    }


    /**
     * Callbacks arrive in this order: enabled, one start per width drag, a set on each move and on
     * release, one end per drag, then disabled.
     */
    public interface ListenerOnSize {
        public void onSizeModeEnabled();

        public void onSizeModeDisabled();

        public void onSizeWidthStart();

        public void onSizeWidthSet(float sizeWidth);

        public void onSizeWidthEnd();


    }


    /**
     * SIZE_WIDTH and CANCEL are only produced while width mode is on. SIZE_MODE_TOGGLE and the
     * page tools are only produced while it is off.
     */
    public static enum ToolModePrintCreative {
        NONE,
        SIZE_MODE_TOGGLE,
        SIZE_WIDTH,
        PAGE_ADD,
        PAGE_REM,
        PAGE_COPY,
        CANCEL
    }

    private ListenerOnClick mListenerOnClickPageAdd;
    private ListenerOnClick mListenerOnClickPageRem;
    private ListenerOnClick mListenerOnClickPageCopy;

    /**
     * The tool in effect for the current gesture, taken from mToolModeTouchDown when the tool mode
     * changes, and used on touch up.
     */
    private ToolModePrintCreative   mToolMode;
    /**
     * The button hit at touch down. Moving outside the CANCEL area can reset it to NONE during the
     * gesture.
     */
    private ToolModePrintCreative   mToolModeTouchDown;
    private boolean                 mSizeModeEnabled                = false;

    private float                   mTouchDownX;
    private float                   mTouchDownY;

    private ListenerOnSize          mListenerOnSize;

    private float                   mTouchDownSizeWidth;
    /**
     * The view matrix at the start of width editing. Swapped-project drags recompute the view from
     * it instead of accumulating shifts.
     */
    private IMatrix                 mStartViewMatrix                = mGraphics.createMatrix();

    private PrintCreativeEditor     mModelEditor;

    private final ViewButtons       mViewButtons;

    /**
     * Width bounds as factors of the project height; with height 100, min 0.5 and max 1.5 allow
     * widths from about 50 to 150.
     */
    private float                   mWidthFracMin;
    private float                   mWidthFracMax;

    /**
     * Horizontal centre of the cut rectangle when width mode was entered, used to offset the view
     * as the rectangle grows.
     */
    private float                   mStartCenterX;

    public PTE_CewePrintCreative(Context context,
                                 int prjGroupId,
                                 float density,
                                 ViewButtons viewButtons,
                                 AreaHelper areaHelper,
                                 PrintCreativeEditor modelEditor,
                                 SnapController snapController,
                                 ImagePreviewsCallbacks imagePreviewsCallbacks){
        super(context, AndroidGraphics.getInstance(), prjGroupId, density, areaHelper, snapController, imagePreviewsCallbacks);

        mViewButtons = viewButtons;
        mModelEditor = modelEditor;
    }

    @Override
    protected void onSetProjectGroupId(GroupId prjGroupId, GroupId prjGroupIdOld) {
        super.onSetProjectGroupId(prjGroupId, prjGroupIdOld);
        // The first entry is used as the minimum and the last as the maximum. An empty list makes
        // get(0) throw.
        List<Fraction> fractions = mModelEditor.getFractions(prjGroupIdOld);
        mWidthFracMin = fractions.get(0).floatValue();
        mWidthFracMax = fractions.get(fractions.size()-1).floatValue();
    }

    @Override
    protected boolean containsToolViewCustom(float viewX, float viewY) {
        // With an object selected, the buttons are ignored and the superclass decides alone.
        if (getObjSelected() != null)
            return super.containsToolViewCustom(viewX, viewY);

        // The view coordinates are multiplied by mViewMatrixS and truncated to int pixels, because
        // the button rectangles are integer Rects.
        mToolModeTouchDown = getHitTool((int) (mViewMatrixS*viewX), (int) (mViewMatrixS * viewY));
        return mToolModeTouchDown != ToolModePrintCreative.NONE
                ||
                super.containsToolViewCustom(viewX, viewY);
    }


    private ToolModePrintCreative getHitTool(int viewX, int viewY) {
        // Checks run in a fixed order and the first match wins. Page buttons also need their
        // visible or enabled flag.
        if (!mSizeModeEnabled && mViewButtons.getViewHitRectBtnSizeModeWidth().contains(viewX, viewY))
            return ToolModePrintCreative.SIZE_MODE_TOGGLE;

        if (mSizeModeEnabled && mViewButtons.getViewHitRectBtnSizeWidth().contains(viewX, viewY))
            return ToolModePrintCreative.SIZE_WIDTH;

        if (!mSizeModeEnabled && mViewButtons.isBtnPageAddVisible() && mViewButtons.getViewHitRectBtnPageAdd().contains(viewX, viewY))
            return ToolModePrintCreative.PAGE_ADD;

        if (!mSizeModeEnabled && mViewButtons.isBtnPageRemEnabled() && mViewButtons.getViewHitRectBtnPageRem().contains(viewX, viewY))
            return ToolModePrintCreative.PAGE_REM;

        if (!mSizeModeEnabled && mViewButtons.isBtnPageCopyEnabled() && mViewButtons.getViewHitRectBtnPageCopy().contains(viewX, viewY))
            return ToolModePrintCreative.PAGE_COPY;

        // In width mode, a touch that hits no button counts as CANCEL. Releasing it leaves width
        // mode.
        if (mSizeModeEnabled)
            return ToolModePrintCreative.CANCEL;

        return ToolModePrintCreative.NONE;
    }


    @Override
    protected void onToolModeChanged(ToolMode toolModeNew) {
        if (toolModeNew == ToolMode.VIEW_CUSTOM){
            // The base tool mode handling is skipped when a button was hit, so a button press does
            // not also start the default view interaction.
            if (mToolModeTouchDown == ToolModePrintCreative.NONE)
                super.onToolModeChanged(toolModeNew);
            mToolMode = mToolModeTouchDown;
            if (mToolMode == ToolModePrintCreative.SIZE_WIDTH)
                dispatchOnSizeStartWidth();
        }
        else {
            super.onToolModeChanged(toolModeNew);
            // Any other tool mode ends the custom tool, and the view buttons are told NONE below.
            mToolMode = ToolModePrintCreative.NONE;
        }
        mViewButtons.setToolMode(mToolMode);
    }


    @Override
    protected void onTouchDownViewToolCustom(float prjX, float prjY) {
        mTouchDownX = prjX;
        mTouchDownY = prjY;

        if (mToolModeTouchDown == ToolModePrintCreative.SIZE_WIDTH) {
            // Remembers the current right edge. The snap offset keeps the finger's distance to
            // that edge, so snapping applies to the edge and not the finger.
            mTouchDownSizeWidth = mModelEditor.getRight(getProjectGroupId());
            setSnapOffset(prjX - mTouchDownSizeWidth, 0);
        }
    }

    @Override
    protected boolean onTouchMoveViewToolCustom(float prjX, float prjY) {
        // Returning true keeps the gesture going. A width drag reports true once it passes the
        // tool check in dispatchOnSizeWidth.
        if (mToolModeTouchDown == ToolModePrintCreative.SIZE_WIDTH)
            return dispatchOnSizeWidth(prjX);

        // Wird der Finger im CANCEL-Modus weit genug bewegt, wird der ToolMode auf NONE gesetzt.
        if (mToolModeTouchDown == ToolModePrintCreative.CANCEL
                && checkIfEditMode(mTouchDownX, mTouchDownY, prjX, prjY)) {
            mToolModeTouchDown = ToolModePrintCreative.NONE;
            return false;
        }
        // A button gesture continues only while the finger stays on the same button. Sliding off
        // it makes this return false.
        return mToolModeTouchDown == ToolModePrintCreative.NONE
                ||
                mToolModeTouchDown == getHitTool((int) (prjX*mViewMatrixS), (int) (prjY*mViewMatrixS));
    }


    private void toggleSizeMode() {
        if (mSizeModeEnabled)
            disableSizeMode();
        else
            enableSizeMode();
    }

    @Override
    protected void onTouchUpViewToolCustom(float prjX, float prjY) {
        switch(mToolMode) {
            case SIZE_MODE_TOGGLE:
                toggleSizeMode();
                break;
            case SIZE_WIDTH:
                // The final position is dispatched once more before the end callback, so listeners
                // get the release value.
                dispatchOnSizeWidth(prjX);
                dispatchOnSizeEndWidth();
                break;

            case PAGE_ADD:
                // PAGE_ADD checks both enabled and visible again at release. Remove and copy rely
                // on the checks made at hit-test time.
                if (mListenerOnClickPageAdd != null && mViewButtons.isBtnPageAddEnabled() && mViewButtons.isBtnPageAddVisible())
                    mListenerOnClickPageAdd.onClick(getProjectGroupId());
                break;

            case PAGE_REM:
                if (mListenerOnClickPageRem != null)
                    mListenerOnClickPageRem.onClick(getProjectGroupId());
                break;

            case PAGE_COPY:
                if (mListenerOnClickPageCopy != null)
                    mListenerOnClickPageCopy.onClick(getProjectGroupId());
                break;

            case CANCEL:
                disableSizeMode();
                break;

            default:
                break;
        }

        // The superclass is called for every tool, after the tool-specific action.
        super.onTouchUpViewToolCustom(prjX, prjY);
    }


    private void enableSizeMode() {
        if (mSizeModeEnabled)
            return;

        // Nicht-querformatige Projekte werden zum Editieren der Breite auf ihre maximale Breite skaliert.
        RectF rectObj = getFullRectCut();
        mStartCenterX = rectObj.centerX();

        mViewMatrix.getValues(mTmpMatrixValuesA);
        mStartViewMatrix.setValues(mTmpMatrixValuesA);

        // The project bottom serves as both the base width and the height, so the fraction bounds
        // act as width-to-height ratios.
        float prjWidth = mModelEditor.getBottom(getProjectGroupId());
        float prjHeight = prjWidth;

        if (!isProjectWidthHeightSwapped())
            setMinMaxZoomAndCenterView(prjWidth * mWidthFracMax, prjHeight, mViewPortWidth, mViewPortHeight, true, null, false);
        else {
            // Skalierung und Verschiebung werden direkt auf mGDviewMatrix gesetzt.
            RectF rectNew = new RectF(rectObj);
            float prjWidthNew = prjWidth * mWidthFracMax;
            rectNew.right = rectNew.left + prjWidthNew;
            float paddingLeft = getPaddingLeft();
            float contentWidth = getViewportWidth() - paddingLeft - getPaddingRight();
            float contentHeight = getViewportHeight() - getPaddingTop() - getPaddingBottom();
            float scale = computeFillScale(prjWidthNew, prjHeight, getViewportWidth(), getViewportHeight(), true);
            // How far the centre of the rectangle moves when it is widened to the maximum. The
            // same amount is added on X and subtracted on Y, matching the view offset used in
            // dispatchOnSizeWidth.
            float translateX = mStartCenterX-rectNew.centerX();
            float transX = paddingLeft + contentWidth / 2f - (getPrjLeftToResetViewMatrix(prjWidthNew) + translateX)*scale;
            float transY = getPaddingTop() + contentHeight/2f - (getPrjTopToResetViewMatrix(prjHeight) - translateX)*scale;
            mGDviewMatrix.setScaleTranslate(scale, scale, transX, transY, true);
        }
        mSizeModeEnabled = true;
        // VIEW_CUSTOM must be allowed here, or width drags and the cancel tap would not reach the
        // custom handlers. disableSizeMode clears the list again.
        addAllowedToolMode(ToolMode.VIEW_CUSTOM);
        if (mListenerOnSize != null)
            mListenerOnSize.onSizeModeEnabled();
    }

    public void disableSizeMode(){
        if (!mSizeModeEnabled)
            return;

        // Restores the normal fitted view before the flag drops, so listeners see the editor
        // already back in normal mode.
        resetViewMatrix(true);

        mSizeModeEnabled = false;
        clearAllowedToolModeList();

        if (mListenerOnSize != null)
            mListenerOnSize.onSizeModeDisabled();
    }

    private void dispatchOnSizeStartWidth() {
        if (mListenerOnSize != null)
            mListenerOnSize.onSizeWidthStart();
    }


    @Override
    protected void onViewMatrixChangedByGD(IMatrix matrix) {
        super.onViewMatrixChangedByGD(matrix);
        // Keeps the width-drag baseline in step when GD changes the view, for example after the
        // zoom animation, so later drags start from the current view.
        mStartViewMatrix.set(matrix);
    }

    private boolean dispatchOnSizeWidth(float prjX) {
        if (mToolMode == ToolModePrintCreative.NONE)
            return false;

        if (!mGDviewMatrix.hasAnimationEnded())
            return true;

        // Worked example: an edge at 100, touch down at 110 and a move to 150 give 140. With
        // height 100 and bounds 0.5 and 1.5, the value stays within 50.1 to 149.9, so 140 is kept.
        // A move to 200 is clamped to 149.9.
        float sizeWidth = mTouchDownSizeWidth + prjX - mTouchDownX;
        float prjHeight = mModelEditor.getBottom(getProjectGroupId());

        sizeWidth = Math.max(mWidthFracMin * prjHeight + 0.1f, sizeWidth);
        sizeWidth = Math.min(mWidthFracMax * prjHeight - 0.1f, sizeWidth);
        if (mListenerOnSize != null)
            mListenerOnSize.onSizeWidthSet(sizeWidth);

        if (isProjectWidthHeightSwapped()) {
            RectF rect = getFullRectCut();
            // Starts again from the saved matrix and moves the view by the centre's shift in view
            // units, +x and −x on the two axes, so the content stays put as the width changes.
            mStartViewMatrix.getValues(mTmpMatrixValuesA);
            mViewMatrix.setValues(mTmpMatrixValuesA);
            final float translateX = (mStartCenterX - rect.centerX()) * mViewMatrixS;
            mViewMatrix.postTranslate(translateX, -translateX);
            dispatchViewMatrix(mViewMatrix);
        }
        return true;
    }

    private void dispatchOnSizeEndWidth() {
        if (mListenerOnSize != null)
            mListenerOnSize.onSizeWidthEnd();
    }



    public void setListenerOnSize(ListenerOnSize listener) {
        mListenerOnSize = listener;
    }

    /**
     * Lets callers check whether width mode is on before calling disableSizeMode, which returns
     * early when it is off.
     */
    public boolean isSizeModeEnabled(){
        return mSizeModeEnabled;
    }

    public void setListenerOnClickPageAdd(ListenerOnClick listenerOnClickPageAdd) {
        mListenerOnClickPageAdd = listenerOnClickPageAdd;
    }

    public void setListenerOnClickPageCopy(ListenerOnClick listenerOnClickPageCopy) {
        mListenerOnClickPageCopy = listenerOnClickPageCopy;
    }

    public void setListenerOnClickPageRem(ListenerOnClick listenerOnClickPageRem) {
        mListenerOnClickPageRem = listenerOnClickPageRem;
    }
}
