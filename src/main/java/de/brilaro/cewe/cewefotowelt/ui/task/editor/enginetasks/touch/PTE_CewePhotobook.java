/*
 * Extends the project touch engine for photobooks with two on-screen page buttons and single-page
 * navigation in portrait. A touch down records which enabled button was hit, and moves keep the
 * press only while the finger stays on that button. The tool-mode change publishes the press to
 * PageButtons, and touch up fires the matching click listener. In portrait the view centres on the
 * left or right page cut plane of the current group, picking the one whose centring translation is
 * closest to the present one. Snapping and plane collision are adjusted for areas that cross the
 * middle of the spread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.graphics.Rect;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

public class PTE_CewePhotobook extends PTE_Cewe {

    /**
     * Mode published to PageButtons after each tool-mode change; NONE unless a button press was
     * accepted.
     */
    private ToolModePhotobook mToolMode = ToolModePhotobook.NONE;
    /**
     * Button hit at the last touch down, reset on every touch-down check and read by move and
     * mode-change handling.
     */
    private ToolModePhotobook mToolModeTouchDown;

    /**
     * Supplies the button hit rectangles in the space the scaled touch points are tested in, their
     * enabled and visible state, and receives the active mode.
     */
    public static interface PageButtons {
        public Rect getViewHitRectBtnAddPages();

        public Rect getViewHitRectBtnRemPages();

        public boolean isButtonAddEnabled();

        public boolean isButtonRemoveEnabled();

        public boolean isPageButtonsVisible();

        public void setToolMode(ToolModePhotobook toolMode);
    }

    public static interface ListenerOnClick {
        public void onClick();
    }


    public static enum ToolModePhotobook {
        NONE,
        ADD_PAGES,
        REM_PAGES
    }

    private final PageButtons mPagesButtons;
    private ListenerOnClick mListenerOnClickAddPages;
    private ListenerOnClick mListenerOnClickRemPages;

    public PTE_CewePhotobook(Context context, IGraphics idpwdg, ImageController imageController, int viewPortSize, float zoomMin,
                             AreaHelper areaHelper, PageButtons pageButtons,
                             SnapController snapCon, ImagePreviewsCallbacks imageCallbacks) {
        super(context, idpwdg, viewPortSize, zoomMin, areaHelper, snapCon, imageCallbacks);
        mPagesButtons = pageButtons;
    }

    @Override
    protected boolean containsToolViewCustom(float touchX, float touchY) {
        // Reset first so a touch while the buttons are hidden never keeps a button from an earlier
        // press.
        mToolModeTouchDown = ToolModePhotobook.NONE;
        if (!mPagesButtons.isPageButtonsVisible()) {
            return super.containsToolViewCustom(touchX, touchY);
        }
        // use tool view coordinates for the prj view...
        mToolModeTouchDown = getHitTool((int) (touchX * mViewMatrixS), (int) (touchY * mViewMatrixS));
        return mToolModeTouchDown != ToolModePhotobook.NONE || super.containsToolViewCustom(touchX, touchY);
    }

    /**
     * Add is tested before remove, so where both enabled rectangles contain the point ADD_PAGES
     * wins; a disabled button is never hit.
     */
    private ToolModePhotobook getHitTool(int touchX, int touchY) {
        if (mPagesButtons.isButtonAddEnabled() && mPagesButtons.getViewHitRectBtnAddPages().contains(touchX, touchY)) {
            return ToolModePhotobook.ADD_PAGES;
        }
        if (mPagesButtons.isButtonRemoveEnabled() && mPagesButtons.getViewHitRectBtnRemPages().contains(touchX, touchY)) {
            return ToolModePhotobook.REM_PAGES;
        }
        return ToolModePhotobook.NONE;
    }

    @Override
    protected boolean onTouchMoveViewToolCustom(float touchX, float touchY) {
        // True while no button was pressed or the finger is still over the pressed one; sliding
        // onto the other button or off both gives false.
        return mToolModeTouchDown == ToolModePhotobook.NONE || mToolModeTouchDown == getHitTool((int) (touchX * mViewMatrixS), (int) (touchY * mViewMatrixS));
    }

    @Override
    protected void onToolModeChanged(ToolMode mode) {
        // For VIEW_CUSTOM the base class only hears of the change when no page button was pressed;
        // any other mode clears the button mode.
        if (mode == ToolMode.VIEW_CUSTOM) {
            if (mToolModeTouchDown == ToolModePhotobook.NONE) {
                super.onToolModeChanged(mode);
            }
            mToolMode = mToolModeTouchDown;
        } else {
            super.onToolModeChanged(mode);
            mToolMode = ToolModePhotobook.NONE;
        }
        mPagesButtons.setToolMode(mToolMode);
    }

    @Override
    protected void onTouchUpViewToolCustom(float touchX, float touchY) {
        // NONE matches no case, so only a button press fires a listener; unset listeners are
        // skipped and super always runs afterwards.
        switch (mToolMode) {
            case ADD_PAGES:
                if (mListenerOnClickAddPages != null) {
                    mListenerOnClickAddPages.onClick();
                }
                break;
            case REM_PAGES:
                if (mListenerOnClickRemPages != null) {
                    mListenerOnClickRemPages.onClick();
                }
                break;
        }
        super.onTouchUpViewToolCustom(touchX, touchY);
    }

    /**
     * In portrait only one page cut is fitted; with forceRedraw the chosen plane is the right cut
     * for groups whose main side is right and the left cut otherwise, whichever page is nearer.
     */
    @Override
    protected boolean setMinMaxZoomAndCenterView(float animWidth, float animHeight, int viewPortWidth, int viewPortHeight, boolean animate, Runnable runnable, boolean forceRedraw) {

        // Landscape
        if (viewPortWidth >= viewPortHeight) {
            return super.setMinMaxZoomAndCenterView(animWidth, animHeight, viewPortWidth, viewPortHeight, animate, runnable, forceRedraw);
        }

        // Centered on Left / Right page cut
        if (isOnLeftPage(animHeight, viewPortWidth, viewPortHeight)) {
            // Left page
            if (forceRedraw && currentGroupHasMainSubgroupOnTheRight()) {
                // left page focus on the Right area if the Group has an area on the Right side:
                return centerOnPlane(animHeight, viewPortWidth, viewPortHeight, animate, runnable, PlaneType.RightPageCut, false);
            }
            // left page normal / default focus on the plane
            return centerOnPlane(animHeight, viewPortWidth, viewPortHeight, animate, runnable, PlaneType.LeftPageCut, false);
        } else {
            // Right page
            if (forceRedraw && !currentGroupHasMainSubgroupOnTheRight()) {
                // Right page focus on the Left area if the Group has an area on the Left side:
                return centerOnPlane(animHeight, viewPortWidth, viewPortHeight, animate, runnable, PlaneType.LeftPageCut, false);
            }
            // Right page normal / default focus on the plane
            return centerOnPlane(animHeight, viewPortWidth, viewPortHeight, animate, runnable, PlaneType.RightPageCut, false);
        }
    }

    /**
     * The page whose centring translation is closest to the current mViewMatrixX wins; a tie,
     * including both distances being 0 when there is no group, counts as the right page.
     */
    private boolean isOnLeftPage(float prjHeight, int viewPortWidth, int viewPortHeight) {
        final float diffLeft = getDiffToPlane(prjHeight, viewPortWidth, viewPortHeight, PlaneType.LeftPageCut);
        final float diffRight = getDiffToPlane(prjHeight, viewPortWidth, viewPortHeight, PlaneType.RightPageCut);
        return diffLeft < diffRight;
    }

    private float getDiffToPlane(float prjHeight, int viewPortWidth, int viewPortHeight, PlaneType plane) {
        Group group = getGroup();
        if (group == null) return 0;
        // currently ignore insets for width of plane!
        final float animWidthCut = group.getPlane(plane).getWidth();
        final float offset = group.getPlane(plane).getInset().getLeft();
        final float scale = computeFillScale(animWidthCut, prjHeight, viewPortWidth, viewPortHeight, true);
        // Same horizontal centring as centerOnPlane: with a 1080 px viewport and 40 px side
        // paddings the centre is 1000 / 2 + 40 = 540, from which the scaled project left and plane
        // inset are subtracted.
        final float translateX = (viewPortWidth - getPaddingLeft() - getPaddingRight()) / 2.0f + getPaddingLeft() - getPrjLeftToResetViewMatrix(animWidthCut) * scale
                - offset * scale;
        return Math.abs(translateX - mViewMatrixX);
    }

    /**
     * Fits the plane width and the given height into the viewport with computeFillScale and
     * centres it, returning what setScaleTranslate reports; with no group nothing changes and
     * false is returned.
     */
    private boolean centerOnPlane(float animHeight, int viewPortWidth, int viewPortHeight, boolean animate, Runnable runnable, PlaneType plane, boolean forceRedraw) {
        Group group = getGroup();
        if (group == null) return false;
        // currently ignore insets for width of plane!
        final float animWidthCut = group.getPlane(plane).getWidth();
        final float offset = group.getPlane(plane).getInset().getLeft();
        final float scale = computeFillScale(animWidthCut, animHeight, viewPortWidth, viewPortHeight, true);
        float translateX = (viewPortWidth - getPaddingLeft() - getPaddingRight()) / 2.0f + getPaddingLeft() - getPrjLeftToResetViewMatrix(animWidthCut) * scale
                - offset * scale;
        float translateY = (viewPortHeight - getPaddingTop() - getPaddingBottom()) / 2.0f + getPaddingTop() - getPrjTopToResetViewMatrix(animHeight) * scale;
        // forceRedraw shifts by one scaled plane width, to the right for the left cut and to the
        // left for the right cut, bringing what lies beyond that page's outer side into view.
        if (forceRedraw && plane == PlaneType.LeftPageCut) {
            translateX += animWidthCut * scale;
        } else if (forceRedraw && plane == PlaneType.RightPageCut) {
            translateX -= animWidthCut * scale;
        }
        return mGDviewMatrix.setScaleTranslate(scale, scale, translateX, translateY, animate, runnable);
    }

    /**
     * Either listener may stay null; touch up then does nothing for that button.
     */
    public void setListenerOnClickAddPages(ListenerOnClick listenerOnClickAddPages) {
        mListenerOnClickAddPages = listenerOnClickAddPages;
    }

    public void setListenerOnClickRemPages(ListenerOnClick listenerOnClickRemPages) {
        mListenerOnClickRemPages = listenerOnClickRemPages;
    }


    @Override
    protected boolean borderSnap_move(float[] touchDownMatrixVal, RectF normDstRect, Area area) {
        // Applies only to areas marked as a video-storage QR code that cross the horizontal middle
        // of the cut rect: with cut width 2000, left 950 and right 1100, deltaX is -50 and
        // touchDownMatrixVal[0] grows by 50 before the base snapping runs.
        if (area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
            if (normDstRect.left < getFullRectCut().width() / 2 && normDstRect.right > getFullRectCut().width() / 2) {
                float deltaX = normDstRect.left - getFullRectCut().width() / 2;
                touchDownMatrixVal[0] -= deltaX;
            }
        }
        return super.borderSnap_move(touchDownMatrixVal, normDstRect, area);
    }

    @Override
    protected boolean isAreaCollidingWithPlane(float[] areaPoly, boolean enabled) {
        // detect where the poly is located at
        boolean leftPage = false;
        boolean rightPage = false;
        RectF fullRectCut = getFullRectCut();
        // Checks the x of the four corners at even indices against half of fullRectCut.right; a
        // corner exactly on that line counts for neither page.
        for (int index = 0; index < 8; index += 2) {
            if (areaPoly[index] < fullRectCut.right / 2) {
                leftPage = true;
            } else if (areaPoly[index] > fullRectCut.right / 2) {
                rightPage = true;
            }
        }
        // an area spanning both pages always counts as enabled
        return super.isAreaCollidingWithPlane(areaPoly, enabled || leftPage && rightPage);
    }

    /**
     * True only for the Cover and DoublePage0 groups; used to pick which page a forced recentre
     * shows.
     */
    private boolean currentGroupHasMainSubgroupOnTheRight() {
        Group group = getGroup();
        switch (group.getId()) {
            case Cover:
            case DoublePage0:
                return true;
            default:
                return false;
        }
    }

    /**
     * Each page-switch method does nothing and returns false in landscape or when the view is
     * already on the other side; otherwise it recentres using the project height the view matrix
     * is reset with.
     */
    public boolean switchToRightPage(boolean animate) {
        if (mViewPortWidth >= mViewPortHeight) return false;
        if (isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.RightPageCut, false);
        }
        return false;
    }

    public boolean focusOnAreaLeftOfBook(boolean animate) {
        if (mViewPortWidth >= mViewPortHeight) return false;
        if (isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            // Stays on the left page but passes true, so the view shifts one page width to show
            // what lies left of it.
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.LeftPageCut, true);
        }
        return false;
    }

    public boolean focusOnAreaRightOfBook(boolean animate) {
        if (mViewPortWidth >= mViewPortHeight) return false;
        if (!isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            // Mirror of the left case: shifts one page width past the right page.
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.RightPageCut, true);
        }
        return false;
    }

    public boolean switchToLeftPage(boolean animate) {
        if (mViewPortWidth >= mViewPortHeight) return false;
        if (!isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.LeftPageCut, false);
        }
        return false;
    }


}
