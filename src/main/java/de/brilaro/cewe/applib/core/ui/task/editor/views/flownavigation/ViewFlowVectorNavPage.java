package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Toast;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidPaint;

import java.util.ArrayList;
import java.util.List;

import std.Lang;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewFlowVectorNavPage extends ViewAbsFlowNavPage {
    /**
     * Value for deciding if the dot is a long press in comparison to a simple tab. Unit is Milliseconds.
     */
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    /**
     * Value for deciding if a tab was made on the nav
     */
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    /**
     * time the user has to wait until page switch after drag and drop has started
     */
    private static final int DND_PAGE_SWITCH_TIMEOUT = 2 * (TAP_TIMEOUT + LONGPRESS_TIMEOUT);
    /**
     * used to make sure that the complete animation we are used to is drawn on the first draw. Note: use only in debug
     * mode. If true, the nr of drawn bitmaps on each side gets dynamically updated.
     */
    private static boolean DEBUG_CHANGE_NR_OF_DRAWN_BITMAPS_DYNAMICALLY = false;
    private static float speed = 100f;
    private static int frameCounter = 0;
    private final float standardSpeed = 100f;
    private final float deleteAddAnimationSpeed = 400f;
    private Bitmap[] mBmpMask;
    private int mPrevI;
    private int nrOfDrawnBitmapsOnEachSide = 1;
    Task<List<GetGroupStateResult>> mGetGroupStatesTask = Task.create(Result.ok(new ArrayList<>()));
    Task<None> mUpdateGroupStatesTask = Task.create(Result.none());
    /**
     * When the last frame was drawn by the GPU
     */
    private long lastSystemTime;
    /**
     * Time in milliseconds between the last two frames
     */
    private float deltaTime;
    private UIController mController;
    // scratch dot reused for the position calculations
    private Dot tempDot;
    private Dot[] dots = new Dot[0];
    private RectF drawingRect = new RectF();
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private com.brilaro.wdg.RectF viewRectOfSelectedDot = new com.brilaro.wdg.RectF();
    /**
     * the difference (as multiplier for standard distance) between 1st dot and the other dots if the first dot is pulled
     * away.
     */
    private float xAxisRemoveOffset = 0f;
    /**
     * the size multiplier of the arbitrary dot if it is pulled away
     */
    private float mDetachedMainDotSize = 2.25f;

    /**
     * decrease the dot size when the group is dragged out of the group until the it should be invisible
     */
    private float mDecreaseDotSize;
    /**
     * the y position of the last dot draw process, not taking into account the current touch position but the last
     * state of ATTACHED touch position.
     */
    private float lastAttachedY;
    /**
     * Maximum height allowed when deleting the dot
     */
    private float mainDotMaxHeight = 0f;
    /**
     * Standard paint without any transparency or drawing operations.
     */
    private Paint bitmapPaint;
    /**
     * If true, is actually in an delete animation
     */
    private boolean inDeleteAnimation;
    /**
     * If true, is actually in a multi dot delete animation
     */
    private boolean inMultiDotDeleteAnimation;
    /**
     * The index of the dot to be removed / the main dot
     */
    private int dotAddRemovalPosition;
    /**
     * True after ACTION_DOWN until the finger is lifted.
     */
    private boolean afterActionDown = false;
    /**
     * True if dots have reached a treshold and should be drawn straightly horizontally
     */
    private boolean dotsLifted = false;
    /**
     * true if any animation has ended, false if not. Should be patched into every animation (false if animation has not
     * ended and true otherwise)
     */
    private boolean animationEnded = true;
    private boolean activeDotAnimationEnded = true;
    private boolean dotAfterRemovedDotAnimationEnded = true;
    private boolean removedDotAnimationEnded = true;
    /**
     * if true, the dots are in place
     */
    private boolean dotsSet = true;
    private boolean activePageHasChanged = false;
    private boolean mTriedToChangeUnchangebleGroup = false;
    /**
     * If true, has already added or removed dots during this animation
     */
    private boolean dotsAdded;
    private boolean afterNormalDelete;
    /**
     * If the dots will be added dynamically, this will animate the positions of the previews.
     */
    private boolean blendInLastDots = false;
    /**
     * The number of dots that will be deleted.
     */
    private int nrOfRemovedDots = 0;
    /**
     * True after setDotCount was called, until a group was added.
     */
    private boolean setDotCountCalled;
    /**
     * For animations, to secure that the main dot data does not get overwritten.
     */
    private int mDotActiveAtTouchDown;
    /**
     * The last dot that was not a group to switch.
     */
    private int mDotActiveLast;
    private int mDotGrabbed;
    private int mDotSelected;
    private int mIndexOfPageToMove;
    private boolean indexOfPageToMoveSelected;
    private boolean screenTouched;
    private boolean animateMissingFramesInFalling = false;
    /*
     * if true, the timer will be drawn
     */
    private boolean drawDnDTimer = false;
    /*
     * time when dnd was started
     */
    private long dnDStartTime = 0l;
    private Runnable mRunChangePage;

    /**
     * Layer mask used for drawing the bitmap, defining its shape.
     */
    private Paint mPaintMaskSrc;
    private Paint mPaintMaskDst;

    // Will be used to draw a trash can if a dot is moved far enough away
    private Bitmap trashBitmap;

    private Paint mPaintPageNumber;

    public ViewFlowVectorNavPage(UIController controller, UIS_Editor.IProjectNavigation nav) {
        super(controller.getContext(), nav);

        speed = standardSpeed;
        bitmapPaint = new Paint();

        tempDot = new Dot();
        trashBitmap = BitmapFactory
                .decodeResource(controller.getContext().getResources(), R.drawable.storyboard_remove_page);

        mPaintMaskDst = new Paint();
        mPaintMaskDst.setColor(Color.WHITE);
        mPaintMaskDst.setAntiAlias(true);

        mPaintMaskSrc = new Paint();
        mPaintMaskSrc.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mPaintMaskSrc.setAntiAlias(true);
        mPaintPageNumber = new Paint();

        getContext().getResources().getColor(R.color.fg_80);
        BitmapShader bshader = new BitmapShader(
                BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_80), Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT);

        mPaintPageNumber
                .setShader(bshader);

        mController = controller;

        // init bitmap array
        updateNumberOfDrawnBitmaps(nrOfDrawnBitmapsOnEachSide);
    }

    /**
     * Shifts red and blue up by 64 and green down by 64, wrapping at 256. For example, (250, 10,
     * 0) becomes (58, 202, 64).
     */
    int complementaryColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        r = (r + 64) % 256;
        g = (g + 256 - 64) % 256;
        b = (b + 64) % 256;
        return Color.argb(255, r, g, b);
    }

    /**
     * Setter for setting a value != 0. Bitmap array is initialised with specified number of bitmaps on each side. Needs
     * to be called before inserting bitmaps into the storyboard otherwise the bitmaps do not animate properly.
     *
     * @param n
     *         The number of bitmaps on each side that will appear during animation.
     */
    private void updateNumberOfDrawnBitmaps(int n) {
        // (re)create the bitmap array if not set yet or if the value changes
        if (mBmpMask == null || n != nrOfDrawnBitmapsOnEachSide) {
            nrOfDrawnBitmapsOnEachSide = Math.max(1, n);
            // side length of square bitmap
            int side = (int) (mDotStandardRadius * 11.5f * 2);
            // This uses n rather than the clamped value, so n = 0 would give a single bitmap while
            // one dot per side is still drawn.
            mBmpMask = new Bitmap[2 * n + 1];
            for (int i = 0; i < mBmpMask.length; i++) {
                mBmpMask[i] = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            }
        }
    }

    private int getSelectedDotIndex() {
        for (int i = 0, leni = dots.length; i < leni; i++) {
            if (dots[i] != null) {
                if (dots[i].isSelected()) {
                    return i;
                }
            }
        }
        // When no dot is selected, this falls back to index 0.
        return 0;
    }

    private float getDiffToNextDot() {
        float diff = 0;
        // The midpoint needs a neighbour on each side. mDotActive - 1 > 0 also excludes index 1,
        // and the result is 0 when there is no such pair.
        if ((mDotActive - 1 > 0) && (mDotActive + 1 < dots.length)) {
            diff = ((dots[mDotActive + 1].getxPosition() - dots[mDotActive - 1].getxPosition()) / 2) + dots[mDotActive
                    - 1].getxPosition();
        }
        if (diff > 0) {
            diff = diff - dots[mDotActive].getxPosition();
        }
        return diff;
    }

    /**
     * Sets the global animation speed for every instance. The value must be greater than 0, and
     * unparsable input counts as 0, which is rejected.
     */
    public static void showSetSpeedDialog(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String inValue = input.getText().toString().trim();
                float value;
                try {
                    value = Float.parseFloat(inValue);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                if (value > 0) {
                    ViewFlowVectorNavPage.speed = value;
                } else {
                    Toast.makeText(context, "Only values > 0 are allowed!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    @Override
    public synchronized void setGrpId(GroupId grpId) {
        super.setGrpId(grpId);
    }

    @Override
    protected synchronized void show() {
        setWillNotDraw(false);

        // prepare vector dot for lift animation
        for (int i = 0; i < mDotCount && i < dots.length; i++) {
            dots[i].setyPosition(getStandardDotHeight());
            dots[i].setSize(0.0f);
        }
        lastSystemTime = System.currentTimeMillis();
        dotsLifted = true;
        // enable drawing state for whole view
        isInXBoundaries = false;

        setGrpId(mPrjNav.getCurrentGrpId());

        invalidate();
    }

    @Override
    protected synchronized void hide() {
        setWillNotDraw(true);
    }

    @Override
    protected void onGroupAdded(GroupId grId) {

        updateAllGroupStatesAsync();
        // The state change runs on the executor under mStateLock and the view monitor, in that
        // order. If the lock wait is interrupted, the task gives up without changing anything.
        Task.create(mExec, () -> {
            try {
                mStateLock.lock();
            } catch (InterruptedException ex) {
                return Result.none();
            }
            synchronized (ViewFlowVectorNavPage.this) {
                try {
                    if (inMultiDotDeleteAnimation) {
                        afterMultiDotDelete();
                    }
                    if (setDotCountCalled) {
                        dotAddRemovalPosition = getGrpIndex(grId);
                        // An unknown group is placed at the end.
                        if (dotAddRemovalPosition < 0) {
                            dotAddRemovalPosition = mDotCount;
                        }
                        if (dotAddRemovalPosition < 0) {
                            dotAddRemovalPosition = 0;
                        }
                        setDotCountCalled = false;
                    }

                    if (animationEnded) {
                        if (dotsHaveReachedGround()) {
                            lastSystemTime = System.currentTimeMillis();
                        }
                    }
                } finally {
                    this.postInvalidate();

                    mStateLock.unlock();
                }
            }
            return Result.none();
        });
    }

    @Override
    protected synchronized void onGroupRemoved(GroupId grId) {
        Task.create(mExec, () -> {
            try {
                mStateLock.lock();
            } catch (InterruptedException ex) {
                return Result.none();
            }

            try {
                synchronized (ViewFlowVectorNavPage.this) {
                    // When the group is no longer found, the position falls back to the group
                    // count, which is past the last dot.
                    if (getGrpIndex(grId) == -1) {
                        dotAddRemovalPosition = mPrjNav.getGroupCount();
                    } else {
                        dotAddRemovalPosition = getGrpIndex(grId);
                    }

                    if (animationEnded && dotsHaveReachedGround()) {
                        lastSystemTime = System.currentTimeMillis();
                        postInvalidate();
                    }
                }
            } finally {
                mStateLock.unlock();
            }
            return Result.none();
        });
    }

    /**
     * The count parameter is overwritten with the size of the state list. The method then either
     * starts a multi-dot delete, grows the array and slides in new dots, or places a single added
     * dot.
     */
    @Override
    protected synchronized void setDotCount(int count, List<GetGroupStateResult> currentGroupStates) {
        count = currentGroupStates.size();
        super.setDotCount(count, currentGroupStates);

        int dotsSize = dots.length;

        // A smaller count that follows a normal single delete is expected and must not start the
        // multi-dot animation again.
        if (count < dotsSize && !afterNormalDelete) {
            startMultidotDeleteAnimation(dotsSize, count);
            dotsSet = true;
        } else if (count > dotsSize) {
            int nrOfAddedDots = count - dotsSize;
            dotsAdded = true;
            speed = deleteAddAnimationSpeed;
            currentTouchX = getStandardDotValue(dotAddRemovalPosition).getxPosition();

            createNewDotArray(count, dotsSize);

            if (dotAddRemovalPosition == dots.length - 2) {
                dotAddRemovalPosition = mPrjNav.getGroupCount() - 2;
            }

            invalidatePreviews(mDotSelected, mDotCount - 1);
            blendInLastDots = true;
            dotsSet = true;

            setmDotActive(getGrpIndex(mPrjNav.getCurrentGrpId()));

            setDotValues(nrOfAddedDots, currentGroupStates);

            // move all dots to the left after the removed line.
            for (int i = dotAddRemovalPosition; i < dots.length; i++) {
                dots[i].setxPosition(dots[i].getxPosition() - mDotStandardDistance);
            }
        } else if (!dotsSet && !inDeleteAnimation && !inMultiDotDeleteAnimation) {
            // set the x values for the new dot. It is set in onTouch if the user has used the add dot symbol.
            // default: add dot to the end of the array
            int indexOfDotAdded = dots.length - 1;

            dots[indexOfDotAdded].setxPosition(getStandardDotValue(indexOfDotAdded).getxPosition());

            //this code is called to prepare the vector animation of adding a dot
            if (count == dotsSize) {
                blendInLastDots = true;
                invalidatePreviews(mIndexToInvalidateAfterMove, mDotCount - 1);
            } else {
                createNewDotArray(count, dotsSize);
                invalidatePreviews(0, mDotCount - 1);
            }
            dotsSet = true;

            setDotValues(1, currentGroupStates);
        }
        afterNormalDelete = false;

        setSelectedDot();
        setDotCountCalled = true;

        // if last distance < stand size and more than 2 dots are active, decrease dot size
        if (mDotCount > 2 && mDotStandardDistance < getDotStandardSize() * 2) {
            int sid = (int) mWidth / mDotCount;
            mDotStandardRadius = sid / 2;
        } else {
            mDotStandardRadius = getDotStandardSize();
        }

        // ensure that the animation is done during debugging
        if (DEBUG_CHANGE_NR_OF_DRAWN_BITMAPS_DYNAMICALLY) {
            updateNumberOfDrawnBitmaps(dots.length / 16);
        }

        lastSystemTime = System.currentTimeMillis();
        if (!willNotDraw()) {
            postInvalidate();
        }
    }

    @Override
    public com.brilaro.wdg.RectF getViewRectOfNavElement(GroupId grp) {
        int dotIndex = getGrpIndex(grp);

        // Indices outside the dot array get a 2 px rectangle in the middle of the view at dot
        // height.
        if (dotIndex < dots.length) {
            Dot d = getStandardDotValue(dotIndex);

            viewRectOfSelectedDot.set(d.getxPosition(), d.getyPosition() + d.getSize(), d.getxPosition(),
                    d.getyPosition() + d.getSize());
        } else {
            viewRectOfSelectedDot.set(getMeasuredWidth() / 2 - 1, getStandardDotHeight() - 1,
                    getMeasuredWidth() / 2 + 1, getStandardDotHeight() + 1);
        }
        return viewRectOfSelectedDot;
    }

    @Override
    public void updateGroupState(GroupId grId) {
        int index = getGrpIndex(grId);
        updateDotGroupState(index);
        invalidate();
    }

    @Override
    public void updateAllGroupStates() {
        updateAllGroupStatesAsync();
    }

    /**
     * Updates the number of dots so that the dots are pulled to the left and removed from the array. The animation will
     * be done in onDraw.
     *
     * @param nrOfDots
     *         The current number of dots (= length of dot array)
     * @param prjSize
     *         The new number of dots after removing the dots
     */
    private void startMultidotDeleteAnimation(int nrOfDots, int prjSize) {
        xAxisRemoveOffset = mDotStandardDistance * (nrOfDots - prjSize);
        nrOfRemovedDots = nrOfDots - prjSize;
        speed = deleteAddAnimationSpeed;
        inMultiDotDeleteAnimation = true;
    }

    /**
     * Creates a new dot array with "size" number of dots. The rest is filled with null values, so that the elements
     * inside the array are elements of the old array and the rest getting pulled to the right side.
     *
     * @param size
     *         The new number of dots
     * @param prjSize
     *         The old number of dots
     */
    private void createNewDotArray(int size, int prjSize) {
        Dot[] tmp = new Dot[size];
        for (int i = 0; i < prjSize && i < size; i++) {
            tmp[i] = new Dot();
            if (dots[i] != null) {
                tmp[i].copy(dots[i]);
            }
        }
        dots = tmp;
    }

    @Override
    protected void setSelectedDot() {
        for (int i = 0; i < dots.length; i++) {
            if (dots[i] != null) {
                if ((i == mDotActive && !inSortingMode) || (i == mIndexOfPageToMove && inSortingMode)) {
                    dots[i].setSelected(true);

                } else {
                    dots[i].setSelected(false);
                }
            }
        }

        if (mIndexToInvalidateAfterMove != -1) {
            invalidatePreviews(mIndexToInvalidateAfterMove, mDotCount - 1);
        } else {
            invalidatePreviews(mIndexOfPageToMove, mDotActive);
        }
        invalidatePreviews(mDotActiveLast, mDotActive);
    }

    /**
     * Fills the dots from the ordered group list and assigns each one the state with the matching
     * group id. A dot that has no matching state is left untouched and does not advance x. A value
     * of -1 in a position or size means it has not been set yet. Newly added dots start at the top
     * at detached size.
     */
    private synchronized void setDotValues(int nrOfDotsAdded, List<GetGroupStateResult> groupState) {
        final long s = PerfCtr.startMeasure();
        float y = getStandardDotHeight();
        float x = getStartOfDots();

        List<GroupId> sortedGrpIdList = mPrjNav.getGroupIdsOrdered();

        for (int i = 0; i < dots.length; i++) {
            UIS_Editor.IProjectNavigation.GroupState state = null;
            for (GetGroupStateResult res : groupState) {
                if (res.groupId.equals(sortedGrpIdList.get(i))) {
                    state = res.groupState;
                    break;
                }
            }
            if (state != null) {
                boolean grId = false;
                // important to check because new groups are computed before the preview engine knows about them
                if (sortedGrpIdList != null) {
                    if (sortedGrpIdList.size() > i) {
                        if (sortedGrpIdList.get(i) != null) {
                            grId = true;
                        }
                    }
                }

                if (dots[i] == null) {
                    dots[i] = new Dot();
                }
                if (dots[i].getxPosition() == -1) {
                    dots[i].setxPosition(x);
                }
                dots[i].setVisible(true);
                dots[i].setDrawBitmap(false);
                dots[i].setAngle(0);
                if (grId) {
                    dots[i].setGroupState(state);
                }

                if (dots[i].getyPosition() == -1) {
                    dots[i].setyPosition(y);
                }

                // when we add dots, start them at the top with the detached size
                if (i >= dotAddRemovalPosition && i < dotAddRemovalPosition + nrOfDotsAdded && blendInLastDots) {
                    dots[i].setSize(mDotStandardRadius * mDetachedMainDotSize);
                    dots[i].setyPosition(0);

                    // else this method is used to only update data without any visual consequences
                } else {
                    if (dots[i].getSize() == -1) {
                        dots[i].setSize(mDotStandardRadius);
                    }
                }

                x = x + mDotStandardDistance;
            }
        }
        blendInLastDots = false;
        PerfCtr.stopMeasure("setDotValues", s);
    }

    /**
     * The values are completely new now if a dot has been removed. The data has to be altered here. It can not be
     * validated and calculated in getStandardDotValue because the validation breaks during the calculations.
     */
    private void setDotValuesAfterDelete(int indexOfDotDeleted, int numberOfDots) {
        xAxisRemoveOffset = 0;
        for (int i = 0; i < numberOfDots; i++) {
            if (i > indexOfDotDeleted) {
                dots[i].setxPosition(dots[i + 1].getxPosition());
            }
        }
    }

    /**
     * Returns the standard position and size of the dot at the given index.
     */
    private Dot getStandardDotValue(int i) {
        float x = getStartOfDots();
        float y = getStandardDotHeight();
        Dot d = new Dot();
        d.setxPosition(x + (i * mDotStandardDistance));
        d.setyPosition(y);
        d.setSize(mDotStandardRadius);
        return d;
    }

    /*
     * hit is true if the y position is inside the solid area at the bottom
     */
    @Override
    public boolean isHit(MotionEvent event) {
        if (event.getY() < getMeasuredHeight() - getSolidHeight()) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean onTouch(MotionEvent event) {
        // Touches outside the solid bottom area are ignored, unless a drag-and-drop or a touch is
        // already running.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            if ((event.getAction() == MotionEvent.ACTION_DOWN
                    && event.getY() < getMeasuredHeight() - getSolidHeight()) && !mIsInDnDMode && !screenTouched) {
                return false;
            }

            // Important to set the state of the touched dot to ATTACHED in the beginning.
            // Otherwise there might be the case that the beginning state of the new dot is touched.
            // This action would set the dot state and position to the non standard values that the "don't switch touch"
            // inside the group has.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inSortingMode = false;
                groupState = ATTACHMENT_STATE.ATTACHED;

                afterTouchInXBoundaries = false;
                screenTouched = false;
                afterActionDown = true;
                touchStartTime = event.getEventTime();
                mDotActiveAtTouchDown = mDotActive;
                // default value
                mDotActiveLast = mDotActive;
                mTriedToChangeUnchangebleGroup = false;
            }

            if (!afterActionDown && !mIsInDnDMode) {
                return false;
            }

            currentTouchX = event.getX();

            // the user decided to do a drag and drop
            if (isLongTouched(event.getEventTime())) {
                if (mPrjNav.getGroupIdsOrdered().size() <= 1) {
                    return false;
                }
                // Touch y is only updated once detach is possible. It is clamped to full height
                // minus 1, because dots treat full height as "released".
                if ((currentTouchY >= getDetachThreshold() && groupState == ATTACHMENT_STATE.ATTACHED)
                        || groupState == ATTACHMENT_STATE.DETACHED
                        || (!mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(mDotActive))
                                || mTriedToChangeUnchangebleGroup) && event.getY() >= getDetachThreshold()) {
                    currentTouchY = event.getY();
                    if (currentTouchY >= getCompleteHeight()) {
                        currentTouchY = getCompleteHeight() - 1;
                    }
                }
                //this is required as the value "0" will result in a falling dot
                if (lastAttachedY == 0) {
                    lastAttachedY = getDetachThreshold();
                }
                // if a touch is done or a moved, the screen is still getting touched
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    screenTouched = true;
                    if (animationEnded) {
                        if (dotsHaveReachedGround()) {
                            lastSystemTime = System.currentTimeMillis();
                            invalidate();
                        }
                    }
                }
                //change state and y position while user slides down and clicks complementary to slide up, for example:
                //user interaction: one click on the group segments would not trigger anything because the state is
                //never changed.
                if (screenTouched) {
                    // startDeleteAnimation will not be started because this will be done in the onDraw loop.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && currentTouchY < getDetachThreshold() &&
                            groupState == ATTACHMENT_STATE.ATTACHED && afterTouchInXBoundaries) {
                        mDotSelected = getSelectedDotIndex();
                        mDotGrabbed = mDotActive;
                        mIndexOfPageToMove = mDotActive;
                        if (mIndexToInvalidateAfterMove == -1) {
                            mIndexToInvalidateAfterMove = mIndexOfPageToMove;
                        }
                        mIndexToInvalidateAfterMove = Math.min(mIndexToInvalidateAfterMove, mIndexOfPageToMove);
                        indexOfPageToMoveSelected = dots[mIndexOfPageToMove].isSelected();
                        if (!mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(mDotActive))
                                || mTriedToChangeUnchangebleGroup) {
                            mTriedToChangeUnchangebleGroup = true;
                        } else {
                            startDetachAnimation();
                            if (!mIsInDnDMode) {
                                inSortingMode = true;
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE && currentTouchY >= getDetachThreshold()
                            && groupState == ATTACHMENT_STATE.DETACHED) {
                        startDetachAnimation();
                    } else if (mTriedToChangeUnchangebleGroup && currentTouchY >= getDetachThreshold()) {
                        mTriedToChangeUnchangebleGroup = false;
                    }
                    calculateActiveDot(currentTouchX, false, inSortingMode);
                    if (!inSortingMode && !mIsInDnDMode && mPrjNav.isGroupMovable(
                            mPrjNav.getGroupIdsOrdered().get(mDotActive)) && !mTriedToChangeUnchangebleGroup) {
                        mListenerViewHints.showHintWithAllHelpLines();
                    } else if (!inSortingMode && !mIsInDnDMode) {
                        mListenerViewHints.showOnlyDarkBackground();
                    }
                    animateGroupSwitch(mDotGrabbed, mDotActive);
                    // In drag-and-drop, hovering over a new dot restarts a timer of
                    // DND_PAGE_SWITCH_TIMEOUT. When it expires, the page changes.
                    if (mDotActiveLast != mDotActive && mIsInDnDMode) {
                        mDotActiveLast = mDotActive;
                        cancelLongPageSwitchTimer();
                        if (mDotActive != getSelectedDotIndex()) {
                            mRunChangePage = new Runnable() {
                                @Override
                                public void run() {
                                    drawDnDTimer = false;
                                    switchPage(true);
                                    mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                                            .eventStoryBoard(StoryboardAction.PHOTO_MOVE);
                                    activePageHasChanged = false;
                                    setSelectedDot();
                                    mDotActiveAtTouchDown = mDotActive;
                                    cancelLongPageSwitchTimer();
                                    lastSystemTime = System.currentTimeMillis();
                                    invalidate();
                                }
                            };
                            this.postDelayed(mRunChangePage, DND_PAGE_SWITCH_TIMEOUT);
                            dnDStartTime = System.currentTimeMillis();
                            drawDnDTimer = true;
                            //force redraw
                            if (animationEnded) {
                                lastSystemTime = System.currentTimeMillis();
                                invalidate();
                            }
                        }
                    }

                }
                // no inline-move
                else {
                    if (animationEnded) {
                        if (dotsHaveReachedGround()) {
                            lastSystemTime = System.currentTimeMillis();
                            invalidate();
                        }
                    }
                    if (!mIsInDnDMode) {
                        return false;
                    }
                }

                // normal touch: tap and go OR tab for more info
            } else {
                // calculate if a new dot was clicked or the active dot was clicked
                currentTouchY = getCompleteHeight();

                calculateActiveDot(event.getX(), false, inSortingMode);
                afterTouchInXBoundaries = false;
                lastSystemTime = System.currentTimeMillis();

                mListenerViewHints.hideHints();

                invalidate();
                return true;
            }

            // the user has lifted the finger from the screen
        } else if (event.getAction() == MotionEvent.ACTION_UP && screenTouched) {
            // Drag-and-drop ends by restoring the dot that was active at touch down.
            if (mWasInDnDMode) {
                setmDotActive(mDotActiveAtTouchDown);
                mWasInDnDMode = false;
            }

            cancelLongPageSwitchTimer();

            //the up can occur outside if user scrolls in another direction and returns to group taps
            currentTouchX = event.getX();
            currentTouchY = event.getY();

            // if the dot was lifted over the "delete threshold"
            if (groupState == ATTACHMENT_STATE.DETACHED && currentTouchY >= getDetachThreshold()) {
                groupsSwitched = true;
                startFallingAnimation();
                animateMissingFramesInFalling = true;
                // if the dot was lifted and still in touch board range
            } else if (groupState == ATTACHMENT_STATE.DETACHED && currentTouchY < getDeleteThreshold()) {
                startDeleteAnimation();
                animateMissingFramesInFalling = true;
                // reset positions. "No" changes were made like in delete animation.

            } else {
                animateMissingFramesInFalling = true;
                startFallingAnimation();
            }
            screenTouched = false;
            afterActionDown = false;
            afterTouchInXBoundaries = false;
            mListenerViewHints.hideHints();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            afterActionDown = false;

            // switch page. NOTE: screenTouched == false (invoked when user is returning).
            if (isInXBoundaries && !inSortingMode) {
                switchPage(activePageHasChanged, false);
                activePageHasChanged = false;
            }

            // This call here is important. If the groups were switched, both selected dots have to be
            // invalidated for the ball to be drawn in here. Or else drawBitmap will not be executed
            setSelectedDot();

            afterTouchInXBoundaries = false;
            mListenerViewHints.hideHints();

        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            startFallingAnimation();
            screenTouched = false;
            afterActionDown = false;
            afterTouchInXBoundaries = false;
            currentTouchY = getCompleteHeight();
            mListenerViewHints.hideHints();
        } else if (!mIsInDnDMode) {
            // reset the touch state without switching the page
            inSortingMode = false;
            groupState = ATTACHMENT_STATE.ATTACHED;
            screenTouched = false;
            afterActionDown = false;
            afterTouchInXBoundaries = false;
            currentTouchY = getCompleteHeight();
            mListenerViewHints.hideHints();
            if (animationEnded) {
                if (dotsHaveReachedGround()) {
                    lastSystemTime = System.currentTimeMillis();
                    invalidate();
                }
            }
            return false;
        }
        if (animationEnded) {
            if (dotsHaveReachedGround()) {
                lastSystemTime = System.currentTimeMillis();
                invalidate();
            }
        }
        return true;
    }

    /**
     * The page switch is counted only when the active dot changed or a switch was forced. It then
     * always switches with selection.
     */
    protected void switchPage(boolean setNewGroupAsSelected, boolean isVisibleThumbnail) {
        if (indexSwitchedFrom != mDotActive || setNewGroupAsSelected) {
            if (isVisibleThumbnail) {
                mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                        .eventStoryBoard(StoryboardAction.GOTO_PREVIEW);
            } else {
                mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                        .eventStoryBoard(StoryboardAction.GOTO_TAP);
            }
        }
        super.switchPage(true);
    }

    private void cancelLongPageSwitchTimer() {
        if (mRunChangePage != null) {
            drawDnDTimer = false;
            this.removeCallbacks(mRunChangePage);
            mRunChangePage = null;
        }
    }

    /*
     * vertical offset of the main dot depending on the detached size
     */
    private float getDetachedDotTopOffset() {
        float offset = -getMainDotYOffset();
        float highestMultiplyer = mDetachedMainDotSize;
        return offset * UIProperties.dipToPix(highestMultiplyer / 3f, highestMultiplyer / 3f, highestMultiplyer / 3f,
                highestMultiplyer / 6f);
    }

    /**
     * This method is called if the dot enters or leaves the detach threshold.
     */
    private void startDetachAnimation() {
        if (groupState == ATTACHMENT_STATE.DETACHED && currentTouchY >= getDetachThreshold()) {
            groupState = ATTACHMENT_STATE.ATTACHED;
        } else if (groupState == ATTACHMENT_STATE.ATTACHED && currentTouchY < getDetachThreshold() && !mIsInDnDMode) {
            groupState = ATTACHMENT_STATE.DETACHED;
            // because we think about the user pressing the hot dot - so he recognizes the active dot
            if (!inSortingMode) {
                vibrator.vibrate(vibrationDuration);
            }
            if (!mIsInDnDMode) {
                mListenerViewHints.showHintWithDeleteLineOnly();
            }
        }
    }

    private void startFallingAnimation() {
        currentTouchY = getCompleteHeight();
    }

    // dots that could be deleted before (with pulling it to the left->upper left corner) will be pulled to out of
    // screen right
    private void startDeleteAnimation() {
        currentTouchY = mainDotMaxHeight;
        lastAttachedY = getCompleteHeight();
        xAxisRemoveOffset = mDotStandardDistance;
        speed = deleteAddAnimationSpeed;
        inDeleteAnimation = true;
    }

    @Override
    protected void animateGroupSwitch(int oldPos, int newPos) {
        // Swaps the grabbed dot and the target dot in the array, so the dragged preview travels
        // with the finger. The selection index moves along by the distance of the swap.
        if ((inSortingMode && !groupsSwitched) && (mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(newPos)))) {
            Dot grabbedDot = dots[mDotGrabbed];
            boolean oldDotSelected = dots[mDotGrabbed].isSelected();
            boolean newDotSelected = dots[mDotActive].isSelected();

            dots[mDotGrabbed] = dots[mDotActive];
            if (!indexOfPageToMoveSelected && !newDotSelected) {
                dots[mDotGrabbed].setSelected(oldDotSelected);
            } else if (newDotSelected && oldPos != newPos) {
                // group switched, therefore dot selected has to be changed
                mDotSelected = mDotSelected + (oldPos - newPos);
                activePageHasChanged = true;
            }

            dots[mDotActive] = grabbedDot;
            if (!indexOfPageToMoveSelected && !newDotSelected) {
                dots[mDotActive].setSelected(newDotSelected);
            }

            super.animateGroupSwitch(oldPos, newPos);

            mDotGrabbed = newPos;
            groupsSwitched = true;
            if (indexOfPageToMoveSelected) {
                mDotSelected = newPos;
            }
        }
    }

    /**
     * Nothing is drawn without groups. The active index is checked again after beginAnimations,
     * because it can change there.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (mPrjNav.getGroupCount() == 0) {
            return;
        }
        long s = PerfCtr.startMeasure();
        try {
            beginAnimations();

            if (mDotActive < 0 || mDotActive >= dots.length) {
                return;
            }
            drawDots(canvas);
            endAnimations();
        } finally {
            PerfCtr.stopMeasure("ViewFlowVectorNavPage.onDraw", s);
        }
    }

    private float getStandardDotHeight() {

        float y = getMeasuredHeight() - (getSolidHeight() / 2);
        return y;
    }

    /**
     * Moves dot i one step toward the target (positionX minus 11 standard sizes, positionY plus
     * the detached top offset, size) and returns the shared tempDot. The step is the remaining
     * distance divided by max(2, speed / deltaTime), so a step never covers more than half the
     * gap. For example, with speed 100 and deltaTime 20 the divisor is 5, so a gap of 50 px closes
     * by 10 px in that frame. A higher speed value gives smaller steps, so the animation is
     * slower. Callers must copy the result out before the next call, because tempDot is
     * overwritten each time.
     */
    private synchronized Dot calculateVectorDotPosition(int i, float positionX, float positionY, float size) {
        float additionalOffset = getDotStandardSize() * 11;

        float yOffset = getDetachedDotTopOffset();
        float diffx = Math.abs((positionX - additionalOffset) - dots[i].getxPosition());
        float diffy = Math.abs((positionY + yOffset) - dots[i].getyPosition());
        float diffr = Math.abs(size - dots[i].getSize());

        tempDot.clear();
        // When both x and y already match the target, the position and angle are taken over
        // unchanged, so no division is done for a finished dot.
        if (diffx == 0 && diffy == 0) {
            tempDot.setAngle(dots[i].getAngle());
            tempDot.setxPosition(dots[i].getxPosition());
            tempDot.setyPosition(dots[i].getyPosition());
        } else {
            // move a part of the remaining distance depending on the elapsed time
            tempDot.setxPosition(dots[i].getxPosition() - ((dots[i].getxPosition() - (positionX - additionalOffset))
                    / Math.max(2,
                            speed / deltaTime)));
            tempDot.setyPosition(dots[i].getyPosition() - ((dots[i].getyPosition() - (positionY + yOffset)) / Math
                    .max(2,
                            speed / deltaTime)));
        }

        // This runs before the size step, so animationEnded reflects the differences measured
        // before this frame's move.
        animationEnded = hasAnimationEnded(i, diffx, diffy, diffr);

        if (diffr != 0) {
            tempDot.setSize(dots[i].getSize() - ((dots[i].getSize() - size) / Math.max(2, speed / deltaTime)));
        } else {
            tempDot.setSize(dots[i].getSize());
        }

        // because the getter of these attributes is called in hasAnimationEnded, the attributes have to be set to a
        // default value in case the animation should stop directly.
        tempDot.setDrawBitmap(dots[i].isDrawBitmap());
        tempDot.setVisible(dots[i].isVisible());
        tempDot.setSelected(dots[i].isSelected());
        tempDot.setGroupState(dots[i].getGroupState());
        return tempDot;
    }

    /**
     * Records per frame whether the tracked dots are still moving: the active dot, the add/remove
     * dot and the dot after it. A dot counts as settled once every difference is at most 0.25 px.
     * The size difference is checked only for the active dot. Each flag changes only when its own
     * dot is evaluated, so the result depends on all of those dots having been visited in the same
     * pass.
     */
    private synchronized boolean hasAnimationEnded(int ite, float diffx, float diffy, float diffr) {
        if (ite == mDotActive && (diffx > 0.25f || diffy > 0.25f || diffr > 0.25f)) {
            activeDotAnimationEnded = false;
        } else if (ite == mDotActive) {
            activeDotAnimationEnded = true;
        }

        if (dotAddRemovalPosition + 1 < mDotCount && ite == dotAddRemovalPosition + 1 && (diffx > 0.25f
                || diffy > 0.25f)) {
            dotAfterRemovedDotAnimationEnded = false;
        } else if (dotAddRemovalPosition + 1 >= mDotCount || ite == dotAddRemovalPosition + 1) {
            dotAfterRemovedDotAnimationEnded = true;
        }

        if (dotAddRemovalPosition < mDotCount && ite == dotAddRemovalPosition && (diffx > 0.25f || diffy > 0.25f)) {
            removedDotAnimationEnded = false;
        } else if (dotAddRemovalPosition >= mDotCount || ite == dotAddRemovalPosition) {
            removedDotAnimationEnded = true;
        }

        if (activeDotAnimationEnded && dotAfterRemovedDotAnimationEnded && removedDotAnimationEnded) {
            return true;
        }
        return false;
    }

    /**
     * Positions the active dot. Below the detach threshold, the dot follows the finger at
     * mDetachedMainDotSize and shows a preview bitmap. Once the dots have settled, it returns to
     * its standard slot. Between the two, it is scaled by its distance from the finger. Once a
     * lift has settled and the screen is released, it applies the pending group switch or page
     * switch.
     */
    private void setMainDotPosition(float x, float y, int i) {
        float standardDotY = getStandardDotHeight();
        float additionalOffset = getDotStandardSize() * 11;
        float dotSize = mDotStandardRadius;
        boolean isDrawBitmap = false;
        float offset = 1.0f;
        // if we are in the area of the touch board
        if (currentTouchY < getDetachThreshold()) {
            offset = mDetachedMainDotSize;
            dotsLifted = true;
            // place the dot exactly in the middle above the finger
            x = x + additionalOffset;
            dotSize = getDotStandardSize();
            isDrawBitmap = true;
        } else {

            // if the dots have reached the upper border and move is not in progress
            if (dotsHaveReachedGround() || !afterTouchInXBoundaries) {
                // place the dot at its standard position with the standard size
                x = getStandardDotValue(i).getxPosition() + additionalOffset;
                y = getStandardDotValue(i).getyPosition();

                // compensate the detached top offset
                float a = getDetachedDotTopOffset();
                // The detached top offset is added again in calculateVectorDotPosition, so it is
                // taken off here to make the dot land exactly at standard height.
                y = y - a;
            } else {
                // if the main dot is not yet at it's standard height we can see it unscaled
                // if the main dot is almost at it's standard position we set it to be already full big
                float diff = calculateDotDifferenceToFinger(i);
                float anglize = 0.75f;

                offset = calculateDotScale(standardDotY, dots[mDotActive].getyPosition(), diff) * 3 * anglize;
                dotsLifted = true;
                y = y - getMainDotYOffset();
                x = x + additionalOffset;
                // the size is damped once more by the same factor
                dotSize = getDotStandardSize() * anglize;
                isDrawBitmap = true;
            }
        }

        // special case: the dot should be placed if moved to left and if a new dot is selected place the main dot in
        // the middle between the last selcted and the new one
        if (inSortingMode) {
            // In sorting mode the dot is shifted toward the midpoint between its neighbours, by
            // two thirds of the difference (diff / 1.5).
            float diff = getDiffToNextDot();
            x += diff / 1.5f;
        }
        dotSize *= offset;

        //reset temp vars and set position
        tempDot.clear();
        tempDot = calculateVectorDotPosition(i, x, y, dotSize);

        tempDot.setDrawBitmap(isDrawBitmap);
        tempDot.setVisible(dots[i].isVisible());
        tempDot.setSelected(dots[i].isSelected());
        tempDot.setGroupState(dots[i].getGroupState());
        dots[i].copy(tempDot);

        //test if the animation has ended, the dot should be lifted and in the upper half
        if (dotsLifted && !screenTouched && dotHaveReachedLineHeight() && animationEnded && !mIsInDnDMode) {
            // test if showgroup can be called. the screen should not be touched here.
            dotsLifted = false;
            if (inSortingMode) {
                switchGroups(mIndexOfPageToMove, mDotActive);

                // we need the last state information about the active dot - and not mDotActiveLast because the
                // dragged
                // dots is already drawn on the wrong place.
                if (mDotActive == mDotSelected) {
                    // The page is switched only when the moved group is the selected one.
                    switchPage(activePageHasChanged, true);
                }
            }
            groupState = ATTACHMENT_STATE.ATTACHED;

            if (!inSortingMode && !inDeleteAnimation) {
                switchPage(activePageHasChanged, true);
                activePageHasChanged = false;
            } else {
                setmDotActive(mDotSelected);
            }
            inSortingMode = false;
            setSelectedDot();

        } else if ((dotsLifted && dotHaveReachedLineHeight() && animationEnded && mIsInDnDMode)) {
            // reset the last active dot
            mDotActiveLast = -1;
        }
    }

    private boolean dotHaveReachedLineHeight() {
        return dotsHaveReachedGround(UIProperties.dipToPix(30));
    }

    private boolean dotsHaveReachedGround() {
        return dotsHaveReachedGround(UIProperties.dipToPix(105, 105, 115, 40));
    }

    private int getMainDotYOffset() {
        return UIProperties.dipToPix(10, 10, 5, 5);
    }

    /**
     * Computes the target for a side dot. The lift, bitmap and size depend on how close the dot is
     * to the active dot (within nrOfDrawnBitmapsOnEachSide) and on the finger's x distance. While
     * the finger is in the delete band or a delete or add is running, the dot stays flat at
     * standard size.
     */
    private void calculateSideDot(int i, float yTouch) {
        // get info if we are inside the boundaries
        float standardDotY = getStandardDotHeight();
        float maxDetachHeight = -UIProperties.dipToPix(90, 90, 90, 45);

        // multiplier runs linearly from 6 at the top of the view (yTouch 0) to 1 at the bottom.
        float multiplier = 6 - 5 * yTouch / getMeasuredHeight();
        float anglize = maxDetachHeight * multiplier;

        // calculate the diff between touch and dot when doing inline move
        float fingerDiff = calculateDotDifferenceToFinger(i);

        // calculate the size and the y position of the current dot
        float dotMult = calculateDotScale(standardDotY, dots[i].getyPosition(), fingerDiff);
        float dotHeight = calculateDotHeight(standardDotY, dots[i].getyPosition(), fingerDiff);

        float posX, posY;
        boolean drawBitmap = false;
        float dotSize;

        float sizeMult;
        // calculate the x and y position of the dot relative to it's standard position
        sizeMult = -getDetachedDotTopOffset();
        float additionalOffset = getDotStandardSize() * 11;
        posX = getStandardDotValue(i).getxPosition() + additionalOffset;

        if (currentTouchY < getDeleteThreshold() || (xAxisRemoveOffset != 0) || inMultiDotDeleteAnimation
                || dotsAdded) {
            dotSize = mDotStandardRadius;
            sizeMult += 0;
        } else if (i >= (mDotActive - nrOfDrawnBitmapsOnEachSide) && i <= (mDotActive + nrOfDrawnBitmapsOnEachSide)
                && !dotsHaveReachedGround() && afterTouchInXBoundaries && inSortingMode) {
            dotSize = dotMult * getDotStandardSize() * 2;
            sizeMult += anglize * 0.75f * dotHeight;
            drawBitmap = true;
        } else if (i >= (mDotActive - nrOfDrawnBitmapsOnEachSide) && i <= (mDotActive + nrOfDrawnBitmapsOnEachSide)
                && !dotsHaveReachedGround() && afterTouchInXBoundaries) {
            dotSize = dotMult * getDotStandardSize() * 1;
            sizeMult += anglize * 0.75f * dotHeight;
            drawBitmap = true;
            // if they are not at the upper line,
        } else if (!dotsHaveReachedGround() && afterTouchInXBoundaries) {
            dotSize = dotMult * mDotStandardRadius;
            sizeMult += anglize * 0.75f * dotHeight;
        } else {
            dotSize = mDotStandardRadius;
            sizeMult += 0;
        }

        // apply the x offset if a dot was pulled to left
        if (i > mDotActive && currentTouchY >= getDeleteThreshold()) {
            posX = posX - xAxisRemoveOffset;
        }

        // because we already used the touch point for the delete handling we have to refer the pulling aside
        // dot to the active dot.
        if (i > mDotActive && currentTouchY >= getDeleteThreshold() && screenTouched) {
            // set dots easy
            if ((i - mDotActive) > dots.length / 24) {
                posX += dots[mDotActive].getSize() / UIProperties.dipToPix(1) * (dots.length / 24)
                        + (getDotStandardSize() * 10 - mDotStandardDistance);
            } else {
                posX += dots[mDotActive].getSize() / UIProperties.dipToPix(1) * (i - mDotActive) + (
                        getDotStandardSize() * 10 - mDotStandardDistance);
            }
        } else if (currentTouchY >= getDeleteThreshold() && screenTouched) {
            if ((mDotActive - i) > dots.length / 24) {
                posX -= dots[mDotActive].getSize() / UIProperties.dipToPix(1) * (dots.length / 24) + (
                        getDotStandardSize() * 10 - mDotStandardDistance);
            } else {
                posX -= dots[mDotActive].getSize() / UIProperties.dipToPix(1) * (mDotActive - i) + (
                        getDotStandardSize() * 10 - mDotStandardDistance);
            }
        } else if (i > mDotActive && currentTouchY < getDeleteThreshold()) {
            posX = posX - mDotStandardDistance;
        }

        posY = getStandardDotValue(i).getyPosition() + sizeMult;

        //reset temp vars and set position
        tempDot.clear();
        tempDot = calculateVectorDotPosition(i, posX, posY, dotSize);

        tempDot.setDrawBitmap(drawBitmap);
        tempDot.setVisible(dots[i].isVisible());
        tempDot.setSelected(dots[i].isSelected());
        tempDot.setGroupState(dots[i].getGroupState());
        dots[i].copy(tempDot);
    }

    // calculate vector between finger touch and dot x pixel for diff calculation
    private float calculateDotDifferenceToFinger(int i) {
        float xLen = dots[i].getxPosition() + getLeftOffsetCorrection() - currentTouchX;
        return xLen / UIProperties.dipToPix(1200);
    }

    /**
     * Side dots are computed before the main dot, so the main dot's position and size are the last
     * ones written in the frame. A dot that is both the active dot and the add/remove dot is
     * treated as a side dot only during a multi-dot delete.
     */
    @Override
    protected synchronized void beginAnimations() {
        if (dots != null && dots.length > 0) {

            // draw the side dots
            for (int i = 0; i < dots.length; i++) {
                if (dots[i] != null) {
                    if (i != mDotActive || i == dotAddRemovalPosition) {
                        if (i != mDotActive || inMultiDotDeleteAnimation) {
                            // Attention: do animation for some dots in here because
                            // the main dots has to be drawn on top of them.
                            if (inMultiDotDeleteAnimation && i >= dotAddRemovalPosition && i < dotAddRemovalPosition
                                    + nrOfRemovedDots && dotAddRemovalPosition >= 0) {
                                // move the removed dots to the top
                                float x = getDotStandardSize() * 11;
                                x += getStandardDotValue(i).getxPosition();
                                tempDot.clear();
                                tempDot = calculateVectorDotPosition(i, x, 0,
                                        mDotStandardRadius * mDetachedMainDotSize);
                                tempDot.setDrawBitmap(false);
                                tempDot.setVisible(true);
                                tempDot.setSelected(dots[i].isSelected());
                                dots[i].copy(tempDot);
                                if (dots[dotAddRemovalPosition].getyPosition() <= UIProperties.dipToPix(10)) {
                                    afterMultiDotDelete();
                                }

                            } else if (groupState == ATTACHMENT_STATE.DETACHED) {
                                calculateSideDot(i, lastAttachedY);
                            } else {
                                calculateSideDot(i, currentTouchY);
                            }
                        }
                    }
                }
            }

            // draw the active (main) dot
            while (mDotActive >= dots.length) {
                // catch first(wrong) press on "remove dot" button
                setmDotActive(dots.length - 1);
            }
            if (mDotActive < 0) {
                return;
            }
            if (!(mDotActive == dotAddRemovalPosition && inMultiDotDeleteAnimation)) {
                setMainDotPosition(currentTouchX, currentTouchY, mDotActive);
            }

            // check if the dot is in threshold, (processing is in onDraw for this group)). -> if it is, start the
            // process here (the process has no effect, if it should be started multiple times).
            if (dotsLifted && !screenTouched) {
                // After release, mDecreaseDotSize grows by 0.2 per frame up to a cap of 4. With
                // this value subtracted in calculateDotScale, the scale falls back toward 1.
                mDecreaseDotSize = Math.min(4, mDecreaseDotSize + 0.2f);
            } else if (!screenTouched) {
                mDecreaseDotSize = 4f;
            } else {
                mDecreaseDotSize = 0;
            }

            // A detached drag makes the main dot 11.5 times its size, while an attached touch
            // below the threshold uses 7.5. lastAttachedY keeps the last attached height for the
            // side dots to use.
            if (groupState == ATTACHMENT_STATE.DETACHED && currentTouchY < getDetachThreshold()) {
                lastAttachedY = getCompleteHeight();
                mDetachedMainDotSize = 11.5f;
            } else if (currentTouchY >= getDetachThreshold()) {
                // prevent IndexOutOfBoundsException
                if (mDotGrabbed < sortedGrpIdList.size() && sortedGrpIdList.get(mDotGrabbed) != null) {
                    // remember the last attached state y value
                    // double check mDotGrabbed, because dots can be added during a running animation.
                    if (mPrjNav.getGroupIdsOrdered() != null && mDotGrabbed < mPrjNav.getGroupCount()) {
                        if (mPrjNav.getGroupIdsOrdered().get(mDotGrabbed) != null) {
                            lastAttachedY = currentTouchY;
                            mDetachedMainDotSize = 7.5f;
                        }
                    }
                }
            }

            // check if a move animation has ended
            if (!inMultiDotDeleteAnimation && animationEnded) {
                speed = standardSpeed;
                dotsAdded = false;
            }
            // Delete aninimation: show delete anim
            if (inDeleteAnimation) {
                // dot has moved to up and has leaved the seekbar
                if (dots[mDotActive].getyPosition() <= mainDotMaxHeight) {
                    dots[mDotActive].setVisible(false);
                    // the dots move left relative to the input. set standard speed so that the last dot can
                    // be drawn with standard animation speed until it is reached the standard position again.
                    speed = standardSpeed;
                    groupState = ATTACHMENT_STATE.ATTACHED;
                    inSortingMode = false;
                    currentTouchY = getCompleteHeight() + getMainDotYOffset();
                    // reset the size because it is manipulated in setMainDotPosition
                    dots[mDotActive].setSize(mDotStandardRadius);
                }

                // The group is removed only after the dots are back on their line and the
                // animation has settled. Doing it earlier would cut the visible animation short.
                if (dotHaveReachedLineHeight() && animationEnded) {
                    inDeleteAnimation = false;
                    //delete the dot only, if the animation can be seen. It has a delay breaking the finished animation if
                    // the dot would be removed earlier.
                    dots[dots.length - 1].setVisible(false);
                    dotAddRemovalPosition = dots.length - 1;
                    setDotValuesAfterDelete(mIndexOfPageToMove, dots.length - 1);
                    dotsSet = false;
                    // afterNormalDelete stops the next setDotCount, which has a smaller count,
                    // from starting a second multi-dot delete animation.
                    afterNormalDelete = true;

                    removeGroup(mIndexOfPageToMove);

                    // A removed page in front of the active page shifts the active index down by
                    // one.
                    if (mIndexOfPageToMove < mDotActive) {
                        setmDotActive(mDotActive - 1);
                        setSelectedDot();
                    }
                    // this is a state that has to be patched into every animation
                    if (updateGroupStatesAfterEndOfAnimation && mCurrentGroupStates != null) {
                        for (int i = 0; i < mCurrentGroupStates.size(); i++) {
                            // in deleted dots and skipped dots will be marked with the full state
                            dots[i].setGroupState(mCurrentGroupStates.get(i).groupState);
                        }
                        updateGroupStatesAfterEndOfAnimation = false;
                    }
                }
            }
        }
    }

    /**
     * Ends a multi-dot delete. The array is shrunk by nrOfRemovedDots, but only when at least one
     * dot remains. The dots are then refilled and every dot from the removal position on is
     * snapped to its standard position and size.
     */
    private synchronized void afterMultiDotDelete() {
        speed = standardSpeed;
        inMultiDotDeleteAnimation = false;
        xAxisRemoveOffset = 0;
        if ((dots.length - nrOfRemovedDots) > 0) {
            createNewDotArray(dots.length - nrOfRemovedDots, dots.length);
        }

        setDotValues(1, mCurrentGroupStates);
        // reset x pos and size values to default after the animation has ended
        for (int i = dotAddRemovalPosition; i < dots.length; i++) {
            dots[i].setxPosition(getStandardDotValue(i).getxPosition());
            dots[i].setyPosition(getStandardDotValue(i).getyPosition());
            dots[i].setSize(getStandardDotValue(i).getSize());
        }

        // after reset of x position, not all dots have the right selection
        setSelectedDot();

    }

    /**
     * deltaTime is the time in milliseconds since the previous frame and drives the step size of
     * the next frame. Callers reset lastSystemTime before calling invalidate() after an idle
     * period, so the first frame does not jump by the whole pause.
     */
    @Override
    protected void endAnimations() {
        // determine delta Time and remember the active time
        long curr = System.currentTimeMillis();
        deltaTime = curr - lastSystemTime;
        lastSystemTime = curr;

        // keep redrawing while an animation is running. Maximum framerate is device dependent.
        if (!animationEnded || inMultiDotDeleteAnimation || inDeleteAnimation || !dotHaveReachedLineHeight()
                || afterActionDown || dotsAdded || blendInLastDots) {
            invalidate();
        }
    }

    /**
     * Draw the visible dots. The "first priority" dots will be drawn after the other dots so that they are always
     * visible. This functions decides were which dots will be drawn.
     *
     * @param canvas
     *         The surface that will be drawn.
     */
    private void drawDots(Canvas canvas) {

        // dot will be hidden behind the other dots if too many dots were added
        for (int i = 0; i < dots.length; i++) {
            if ((i < (mDotActive - nrOfDrawnBitmapsOnEachSide)) || (i > (mDotActive + nrOfDrawnBitmapsOnEachSide))) {
                drawDot(canvas, i);
            }
        }

        // draw the first priority dots partially aside the main dot from inside out.
        for (int i = (mDotActive - nrOfDrawnBitmapsOnEachSide); i < mDotActive; i++) {
            if (i >= 0) {
                drawDot(canvas, i);
            }
        }
        for (int i = (mDotActive + nrOfDrawnBitmapsOnEachSide); i > mDotActive; i--) {
            if (i < dots.length) {
                drawDot(canvas, i);
            }
        }
        // draw the main dot on top of all other dots for not forcing a hidden row of the "first priority" dots.
        drawDot(canvas, mDotActive);
    }

    /**
     * Draw the dot, either as a simple circle or as a dot with a bitmap.
     */
    private void drawDot(Canvas canvas, int i) {
        if (i < 0 || i >= dots.length) {
            return;
        }
        Dot d = dots[i];
        if (!d.isVisible()) {
            // don't draw dot
            return;
        }
        canvas.save();
        canvas.translate(d.getxPosition(), d.getyPosition());
        canvas.rotate((float) d.getAngle());

        if (!(i < (mDotActive - nrOfDrawnBitmapsOnEachSide)) && !(i > (mDotActive + nrOfDrawnBitmapsOnEachSide)) && d
                .isDrawBitmap()) {
            if (i == mDotActive && inSortingMode && groupState == ATTACHMENT_STATE.ATTACHED) {
                bitmapPaint.setAlpha(150);
            } else {
                bitmapPaint.setAlpha(255);
            }

            // draw the dot border
            Bitmap b = mBmpMask[mPrevI++];
            mPrevI = mPrevI % mBmpMask.length;
            b.eraseColor(0x0);

            Canvas canvasMask = new Canvas(b);

            // The preview rectangle is two radii tall, standing on the dot origin, and is shifted
            // to start at 0,0 inside the mask.
            RectF rect = new RectF(-d.getSize(), -d.getSize() * 2, d.getSize(), 0);
            float x_ = -rect.left;
            float y_ = -rect.top;
            rect.offset(x_, y_);

            canvasMask.translate((b.getWidth() / 2) - (rect.width() / 2), (b.getHeight() / 2) - (rect.height() / 2));
            canvasMask.drawRoundRect(rect, 20, 20, mPaintMaskDst);

            // Draw on top of the drawn circle getting a mask around the circle and
            // set the whole bitmap space as draw place for drawing.
            if (sortedGrpIdList.size() > i && previewEngine != null) {
                // The preview is scaled from a 60 dip reference width to the current dot width.
                canvasMask.scale(d.getSize() * 2 / UIProperties.dipToPix(60),
                        d.getSize() * 2 / UIProperties.dipToPix(60));
                previewEngine.draw(new AndroidCanvas(canvasMask), new AndroidPaint(mPaintMaskSrc),
                        sortedGrpIdList.get(i));
            }

            RectF borderRect = new RectF(-d.getSize() - UIProperties.dipToPix(1),
                    -d.getSize() * 2 - UIProperties.dipToPix(1),
                    d.getSize() + UIProperties.dipToPix(1), 0 + UIProperties.dipToPix(1));
            canvas.drawRoundRect(borderRect, 20, 20,
                    d.isSelected() ? mPaintPageDotActive : mPaintPageDot);

            if (previewEngine != null) {
                canvas.drawBitmap(b, -x_ - (b.getWidth() / 2) + (rect.width() / 2),
                        -y_ - (b.getHeight() / 2) + (rect.height() / 2), null);
            }

            if (groupState == ATTACHMENT_STATE.DETACHED && i == mDotActive && currentTouchY < getDeleteThreshold()) {
                // left,top,right,bottom
                srcRect.set(0, 0, trashBitmap.getWidth(), trashBitmap.getHeight());
                int padding = 8;
                dstRect.set((int) -d.getSize() + padding, (int) (-d.getSize() * 2 + padding),
                        (int) (d.getSize() - padding), -padding);
                canvas.drawBitmap(trashBitmap, srcRect, dstRect, bitmapPaint);

            }

            if (drawDnDTimer && i == mDotActive) {
                drawTimer(canvas, d);
            }

            if (i == mDotActive) {
                int k;
                // While deleting, the number shown is that of the page being moved, not the page
                // under the finger.
                if (currentTouchY >= getDeleteThreshold()) {
                    k = i;
                } else {
                    k = mIndexOfPageToMove;
                }
                drawPageNumber(canvas, k, mPaintPageNumber, 0, (int) (-d.getSize() * 2) - UIProperties.dipToPix(8),
                        d.getSize() / 2.5f);
            }

        } else {
            drawDotWithoutBitmap(canvas, i);
        }

        canvas.restore();
    }

    private void drawPageNumber(Canvas c, int ind, Paint p, int offsX, int offsY, float textSize) {
        String formattedPageNumber = mPrjNav.getFormattedPageNumber(ind);
        if (formattedPageNumber == null) {
            return;
        }

        Rect bounds = new Rect();
        int pad = UIProperties.dipToPix(3);

        p.setTextSize(textSize);
        p.getTextBounds(formattedPageNumber, 0, formattedPageNumber.length(), bounds);

        RectF rect = new RectF(offsX - (bounds.right - bounds.left) / 2f - pad, offsY - (bounds.bottom - bounds.top) - pad, offsX + (bounds.right - bounds.left) / 2f + pad, offsY + pad);

        c.drawRoundRect(rect, UIProperties.dipToPix(3), UIProperties.dipToPix(3), mPaintPageDotActive);
        // offsX appears twice in the x position, so this is only centred when offsX is 0, as it is
        // in the shown call.
        c.drawText(formattedPageNumber, offsX + offsX - bounds.left - (bounds.right - bounds.left) / 2f, offsY, p);
    }

    private void drawTimer(Canvas canvas, Dot d) {
        drawingRect.set((int) -d.getSize() + d.getSize() / 4, (int) (-d.getSize() * 2 + d.getSize() / 4),
                (int) (d.getSize() - d.getSize() / 4), (-d.getSize() / 4));

        // diff grows from 0 to 1 over the timeout, so the sweep shrinks from a full circle to
        // nothing.
        float diff = (float) (System.currentTimeMillis() - dnDStartTime) / DND_PAGE_SWITCH_TIMEOUT;
        canvas.drawArc(drawingRect, 270, 360 * (1 - diff), true, mPaintPageDotActive);
    }

    private void drawDotWithoutBitmap(Canvas canvas, int i) {
        Dot d = dots[i];
        List<GroupId> sortedGrpIdList = mPrjNav.getGroupIdsOrdered();

        boolean grId = false;
        // important to check because new groups are computed before the preview engine knows about them
        if (mPrjNav != null) {
            if (sortedGrpIdList != null) {
                if (sortedGrpIdList.size() > i) {
                    if (sortedGrpIdList.get(i) != null) {
                        grId = true;
                    }
                }
            }
        }

        bitmapPaint.setAlpha(255);

        // The cover dot is drawn as a square, and other dots as circles. A partially filled dot
        // fills its left half, and a full dot is filled completely.
        if (mDotCover == i) {
            mPaintPageDot.setStyle(Paint.Style.STROKE);
            mPaintPageDotActive.setStyle(Paint.Style.STROKE);
            canvas.drawRect(-d.getSize(), -d.getSize(), d.getSize(), d.getSize(),
                    d.isSelected() ? mPaintPageDotActive : mPaintPageDot);
            mPaintPageDot.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintPageDotActive.setStyle(Paint.Style.FILL_AND_STROKE);

            if (grId) {
                UIS_Editor.IProjectNavigation.GroupState state = d.getGroupState();
                if (state == UIS_Editor.IProjectNavigation.GroupState.PARTIALLY_FILLED) {
                    canvas.drawRect(-d.getSize(), -d.getSize(), 0, d.getSize(),
                            d.isSelected() ? mPaintPageDotActive : mPaintPageDot);
                } else if (state == UIS_Editor.IProjectNavigation.GroupState.FULL) {
                    canvas.drawRect(-d.getSize(), -d.getSize(), d.getSize(), d.getSize(),
                            d.isSelected() ? mPaintPageDotActive : mPaintPageDot);
                }
            }
        } else {
            mPaintPageDot.setStyle(Paint.Style.STROKE);
            mPaintPageDotActive.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(0, 0, dots[i].getSize(), dots[i].isSelected() ? mPaintPageDotActive : mPaintPageDot);
            mPaintPageDot.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintPageDotActive.setStyle(Paint.Style.FILL_AND_STROKE);
            if (grId) {
                UIS_Editor.IProjectNavigation.GroupState state = d.getGroupState();
                if (state == UIS_Editor.IProjectNavigation.GroupState.PARTIALLY_FILLED) {
                    drawingRect.set(-d.getSize(), -d.getSize(), d.getSize(), d.getSize());
                    canvas.drawArc(drawingRect, 90, 180, true, d.isSelected() ? mPaintPageDotActive : mPaintPageDot);
                } else if (state == UIS_Editor.IProjectNavigation.GroupState.FULL) {
                    canvas.drawCircle(0, 0, d.getSize(), d.isSelected() ? mPaintPageDotActive : mPaintPageDot);
                }
            }
        }
    }

    /**
     * Returns a scale of at least 1, and 1 once the dots have settled. Otherwise it is 4 minus the
     * distance |diff * 16 - mDecreaseDotSize|. For example, diff 0.1 with a decrease value of 0
     * gives 4 - 1.6 = 2.4.
     */
    private float calculateDotScale(float standardY, float activeDotY, float dotDiffToFinger) {

        // check if during the movement the boundary was reached and therefore set the size greater than standard
        // for not
        // having a "hole" effect. The size will be refreshed everywhere else in here.
        if (animateMissingFramesInFalling && isInsideXBoundaries(currentTouchX, false)) {
            animateMissingFramesInFalling = false;
            // if the vertical drag got to the normal screen, set the size to max
            if (pointerIsInStoryboardMovingArea(standardY, activeDotY)) {
                mDecreaseDotSize = 0;
            } else if (!isInsideXBoundaries(currentTouchX, false)) {
                // else if the finger is outside the boundaries, decrease the size partially
                mDecreaseDotSize = 4 - 1.5f;
            }
        }

        // in case the reference dot was already ground reached, no size decrease is needed
        if (!dotsHaveReachedGround()) {
            return Math.max(1, 4 - Math.abs(dotDiffToFinger * 16 - mDecreaseDotSize));
        } else {
            return 1;
        }
    }

    /**
     * Ground is reached only when the active dot is within varianceBuffer of the full height and
     * the touch is also at full height or lower. With an empty or out-of-range active dot, this
     * returns true.
     */
    private boolean dotsHaveReachedGround(float varianceBuffer) {
        // reference dot has reached ground (no matter what the so called yoffset is)
        if (mDotActive >= 0 && mDotActive < dots.length) {
            if (dots[mDotActive] == null) {
                return true;
            }
            return dots[mDotActive].getyPosition() + getMainDotYOffset() >= getCompleteHeight() - varianceBuffer && (
                    currentTouchY >= getCompleteHeight());
        }
        return true;
    }

    // calculate the height of the dot. The dots have to have the reference dot's current height
    private float calculateDotHeight(float standardY, float activeDotY, float dotDiffToFinger) {
        float mult = 0;
        float sideRoundingBuffer = 1;
        // reset the vertical height calculation to standard, because we use it in the combination with
        // dotsHaveReachedGround.
        if (!(pointerIsInStoryboardMovingArea(standardY, activeDotY) || isInsideXBoundaries(currentTouchX, false))) {
            // because of potential rounding errors, we subtract a buffer value and return to standard
            // if the dots are near the end
            float dT = diffToBoundaries();
            sideRoundingBuffer /= dT / UIProperties.dipToPix(20);
            mult = 1;
        }
        if (!dotsHaveReachedGround()) {
            return Math.max(0,
                    1 - (Math.abs(dotDiffToFinger) * 8 * (Math.abs(dotDiffToFinger) * 8) * UIProperties.dipToPix(1))
                            - mult / sideRoundingBuffer);
        } else {
            return 0;
        }
    }

    /**
     * Updates all group data asynchronously.
     */
    private void updateAllGroupStatesAsync() {
        // Any previous state request is interrupted, so only the latest result is applied. An
        // interrupted result returns without unlocking.
        mGetGroupStatesTask.interrupt();
        mGetGroupStatesTask = getGroupStatesAsync();
        mUpdateGroupStatesTask = mGetGroupStatesTask.whenDone(Exec.inMain(), (result) -> {
            if (result.hasErr()) {
                boolean isInterrupted = Lang.matchTrace(result.getErr(),
                        Lang.unmatched(e -> {
                            return false;
                        }),
                        Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, (e) -> {
                            return true;
                        }));
                if (isInterrupted) {
                    return Result.none();
                }
                mStateLock.unlock();
                return Result.err(result.getErr());
            }
            try {
                final long s = PerfCtr.startMeasure();
                try {
                    synchronized (ViewFlowVectorNavPage.this) {

                        List<GetGroupStateResult> currentGroupStates = result.get();
                        mCurrentGroupStates = currentGroupStates;
                        setDotCount(currentGroupStates.size(), currentGroupStates);

                        boolean hasDots = dots != null;
                        // During delete animations the states are deferred and applied after the
                        // animation.
                        if (hasDots && !inDeleteAnimation && !inMultiDotDeleteAnimation) {
                            for (int i = 0; i < currentGroupStates.size(); i++) {
                                // in deleted dots and skipped dots will be marked with the full state
                                dots[i].setGroupState(currentGroupStates.get(i).groupState);
                            }
                        } else {
                            updateGroupStatesAfterEndOfAnimation = true;
                        }

                        // The active index is clamped to the new count, for example to 2 when
                        // there are 3 groups.
                        if (mDotActive >= currentGroupStates.size()) {
                            setmDotActive(currentGroupStates.size() - 1);
                        }
                        return Result.none();
                    }
                } finally {
                    PerfCtr.stopMeasure("updateAllGroupStatesAsync", s);
                }
            } finally {
                mStateLock.unlock();
                invalidate();
            }
        });
    }

    private void updateDotGroupState(final int index) {
        throw new NotYetImplementedException("Refactor");
    }
}
