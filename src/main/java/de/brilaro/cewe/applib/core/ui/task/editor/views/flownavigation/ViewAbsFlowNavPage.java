/*
 * Base view for a row of page dots that navigates a project's groups: it lays out evenly spaced
 * dots, maps horizontal touch positions to a dot index, and passes page changes, swaps and
 * removals to a ListenerNavBar. Group data is read through mPrjNav, which answers from the
 * mCurrentGroupStates snapshot when one is set and otherwise asks the real navigation. setGrpId
 * rebuilds that snapshot on a single background thread and then applies it on the main thread,
 * recomputing dot count, spacing and the active dot. mStateLock is taken while the snapshot is
 * built and released only after the main-thread apply, so switchGroups and removeGroup, which only
 * tryLock, do nothing while a rebuild is in flight. Subclasses supply drawing, touch handling and
 * animation hooks.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.IViewNavigation;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import std.Err;
import std.Lang;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.FlatLock;
import std.concurrent.Task;

public abstract class ViewAbsFlowNavPage extends View {

    /**
     * One snapshot row per group, filled in getGroupStatesAsync from the real navigation so that
     * later reads do not go back to it.
     */
    protected static class GetGroupStateResult {
        GroupId groupId;
        de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor.IProjectNavigation.GroupState groupState;
        boolean isMoveable;
        boolean isRemoveable;

        String formattedPageNumber;
    }

    protected enum ATTACHMENT_STATE {DETACHED, ATTACHED}

    /**
     * The navigation passed to the constructor; only the snapshot build and the fallbacks in
     * mPrjNav read it directly.
     */
    protected final de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor.IProjectNavigation mRealPrjNav;
    /**
     * Overlay on mRealPrjNav: count, order, movability, removability, state and page numbers come
     * from mCurrentGroupStates when it is non-null, while the current and cover group ids always
     * come from the real navigation.
     */
    protected final de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor.IProjectNavigation mPrjNav = new de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor.IProjectNavigation() {

        @Override
        public int getGroupCount() {
            // mCurrentGroupStates starts as an empty list, so this returns 0 until the first
            // snapshot is applied.
            if (mCurrentGroupStates != null)
                return mCurrentGroupStates.size();
            else return mRealPrjNav.getGroupCount();
        }

        @Override
        public GroupId getCurrentGrpId() {
            return mRealPrjNav.getCurrentGrpId();
        }

        @Override
        public GroupId getGroupIdCover() {
            return mRealPrjNav.getGroupIdCover();
        }

        @Override
        public List<GroupId> getGroupIdsOrdered() {
            if (mCurrentGroupStates == null)
                return mRealPrjNav.getGroupIdsOrdered();
            else {
                List<GroupId> result = new ArrayList<>(mCurrentGroupStates.size());
                for (GetGroupStateResult item : mCurrentGroupStates) {
                    result.add(item.groupId);
                }
                return result;
            }
        }

        // In snapshot mode, a group id that is not in the snapshot reports false here and in
        // isGroupMovable below.
        @Override
        public boolean isGroupRemovable(GroupId groupId) {
            if (mCurrentGroupStates == null) {
                return mRealPrjNav.isGroupMovable(groupId);
            } else {
                for (GetGroupStateResult item : mCurrentGroupStates) {
                    if (item.groupId.equals(groupId))
                        return item.isRemoveable;
                }
                return false;
            }
        }

        @Override
        public boolean isGroupMovable(GroupId groupId) {
            if (mCurrentGroupStates == null) {
                return mRealPrjNav.isGroupMovable(groupId);
            } else {
                for (GetGroupStateResult item : mCurrentGroupStates) {
                    if (item.groupId.equals(groupId))
                        return item.isMoveable;
                }
                return false;
            }
        }

        @Override
        public de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor.IProjectNavigation.GroupState getGroupState(GroupId groupId) {
            if (mCurrentGroupStates == null)
                return mRealPrjNav.getGroupState(groupId);
            else {
                for (GetGroupStateResult item : mCurrentGroupStates) {
                    if (item.groupId.equals(groupId))
                        return item.groupState;
                }
                // An id missing from the snapshot is reported as EMPTY rather than asked of the
                // real navigation.
                return UIS_Editor.IProjectNavigation.GroupState.EMPTY;
            }
        }

        @Override
        public String getFormattedPageNumber(int pageIndex) {
            // Indices past the end of the snapshot fall back to the real navigation instead of
            // failing.
            if (mCurrentGroupStates == null || pageIndex >= mCurrentGroupStates.size()) {
                return mRealPrjNav.getFormattedPageNumber(pageIndex);
            }
            return mCurrentGroupStates.get(pageIndex).formattedPageNumber;
        }



    };

    public abstract RectF getViewRectOfNavElement(GroupId groupId);

    // Interface
    protected abstract void hide();
    protected abstract void show();

    public abstract void updateAllGroupStates();
    public abstract void updateGroupState(GroupId groupId);


    protected abstract void setSelectedDot();

    protected abstract void beginAnimations();

    protected abstract void onGroupAdded(GroupId groupId);

    protected abstract void onGroupRemoved(GroupId groupId);

    protected abstract void endAnimations();

    public abstract boolean onTouch(MotionEvent event);

    public abstract boolean isHit(MotionEvent event);

    protected int mDotStandardRadius;
    protected int mDotCount;
    protected int mDotActive;
    protected int mDotCover;
    protected float mDotStandardDistance;
    protected float mWidth;

    /**
     * groupState, groupsSwitched, the touch fields and the sorting flags are shared with
     * subclasses, which drive the gestures.
     */
    protected ATTACHMENT_STATE groupState = ATTACHMENT_STATE.ATTACHED;
    protected boolean groupsSwitched = false;
    protected long storyboardLeftOffset = 0;
    protected long touchStartTime;
    protected GroupId mCurrentGrpId;
    protected boolean afterTouchInXBoundaries;

    protected IViewNavigation.ListenerNavBar mListener;
    protected ViewHints.ListenerViewHints mListenerViewHints;
    protected IGroupPreviewEngine<ICanvas, IPaint, GroupId> previewEngine;

    protected Vibrator vibrator;
    protected long vibrationDuration;

    /**
     * Display order of the dots; setDotCount refills it from mPrjNav, and animateGroupSwitch swaps
     * entries in it locally during a drag.
     */
    protected List<GroupId> sortedGrpIdList;

    protected Paint mPaintPageDot;
    protected Paint mPaintPageDotActive;
    protected boolean inSortingMode;
    protected int indexSwitchedFrom;
    protected float currentTouchX, currentTouchY;
    protected boolean isInXBoundaries;

    protected boolean mIsInDnDMode = false;
    protected boolean mWasInDnDMode = false;

    protected Task<List<GetGroupStateResult>> mSetGrpIdGroupStatesTask = null;
    protected Task<None> mSetGrpIdTask = null;

    /**
     * Replaced as a whole on the main thread by setGrpId's continuation; removeGroup also deletes
     * entries from it in place.
     */
    protected List<GetGroupStateResult> mCurrentGroupStates = new ArrayList<GetGroupStateResult>();
    protected boolean updateGroupStatesAfterEndOfAnimation = false;
    /**
     * Taken by the background snapshot build and released either on its error paths or in
     * setGrpId's main-thread continuation.
     */
    protected final FlatLock mStateLock = new FlatLock();
    /**
     * A single worker thread, so snapshot builds run one after another, never in parallel.
     */
    protected final Executor mExec = Exec.from(Executors.newSingleThreadExecutor());

    // Called when a move operation is finished to invalidate previews
    protected int mIndexToInvalidateAfterMove = -1;

    public ViewAbsFlowNavPage(Context context, de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor.IProjectNavigation prjNav) {
        super(context);

        // This will not call onDraw in default
        setWillNotDraw(true);

        mRealPrjNav = prjNav;

        // Inactive dots use the foreground color at alpha 80 of 255; the active dot uses it fully
        // opaque and with a stroke twice as wide.
        int fgColor = getContext().getResources().getColor(R.color.fg_80);

        mPaintPageDot = new Paint();
        mPaintPageDot.setColor(Color.argb(80, Color.red(fgColor), Color.green(fgColor), Color.blue(fgColor)));
        mPaintPageDot.setAntiAlias(true);
        mPaintPageDot.setDither(true);
        mPaintPageDot.setStrokeWidth(UIProperties.dipToPix(1));

        mPaintPageDotActive = new Paint();
        mPaintPageDotActive.setColor(fgColor);
        mPaintPageDotActive.setAntiAlias(true);
        mPaintPageDotActive.setDither(true);
        mPaintPageDotActive.setStrokeWidth(UIProperties.dipToPix(2));

        mDotStandardRadius = getDotStandardSize();
        mDotCount = 0;
        // Vibrator.vibrate takes milliseconds, so the drag feedback pulse lasts 40 ms.
        vibrationDuration = 40;

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Returns 0 for a null id, the position of the first entry in mPrjNav's order that is the same
     * object as grpId, or -1 when there is none.
     */
    protected int getGrpIndex(GroupId grpId) {
        int grpindex = 0;

        if (grpId == null)
            return grpindex;
        List<GroupId> groupList = mPrjNav.getGroupIdsOrdered();
        if (groupList != null) {
            for (int i = 0; i < groupList.size(); i++) {
                if (groupList.get(i) == grpId) {
                    grpindex = i;
                    return grpindex;
                }
            }
        }
        return -1;
    }


    /**
     * Determines if in boundaries by means of x-coordinate
     *
     * @param touchXPosition
     * @return true if inside boundaries
     */
    protected boolean isInsideXBoundaries(float touchXPosition, boolean ignoreLeftBoundary) {

        // Worked example with a dot size of 10 px, distance 98, 9 dots, width 1000 and offset 0:
        // dots start at 108, so the band runs from 10 to 8*98+10+10+196 = 1000.
        float startOfNavElements = getStartOfDots() - mDotStandardDistance;
        float finishOfNavElements = ((mDotCount - 1) * (mDotStandardDistance)) + (startOfNavElements) + mDotStandardRadius + 2 * mDotStandardDistance;

        if (ignoreLeftBoundary) {
            // Ignoring the left edge moves the start right by one distance plus one dot diameter,
            // to 128 in the example above.
            startOfNavElements += (mDotStandardDistance + 2 * mDotStandardRadius);
        }

        // Both bounds are strict, so a touch exactly on an edge is outside.
        isInXBoundaries = (touchXPosition > startOfNavElements && touchXPosition < finishOfNavElements) ? true : false;

        // afterTouchInXBoundaries is only ever set here, never cleared, so it records that the
        // pointer was inside at some point.
        if (isInXBoundaries) {
            afterTouchInXBoundaries = true;
        }

        return isInXBoundaries;
    }

    /**
     * Silently skipped when the lock is held, for example while a snapshot is still being built or
     * applied.
     */
    protected void switchGroups(int switchMovedGroup, int switchOverdGroup) {
        if (!mStateLock.tryLock())
            return;
        try {
            Log.i("Test", "mIndexOfPageToMove: " + switchMovedGroup + ", mDotActive: " + switchOverdGroup);
            // Both groups must be movable by the current snapshot, which keeps the cover and other
            // fixed groups in place.
            if (mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(switchOverdGroup)) && mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(switchMovedGroup))) {
                mListener.onSwapGroup(mPrjNav.getGroupIdsOrdered().get(switchMovedGroup), mPrjNav.getGroupIdsOrdered().get(switchOverdGroup));
                // After the listener swaps the groups, a fresh snapshot is requested so the dots
                // show the new order.
                setGrpId(mCurrentGrpId);
            }
        } finally {
            mStateLock.unlock();
        }
    }

    protected void invalidatePreviews(int from, int to) {
        // The bounds may come in either order and are clamped to the dots, so
        // invalidatePreviews(5, 2) with 4 dots covers indices 2 and 3.
        int clampedFrom = Math.max(Math.min(from, to), 0);
        int clampedTo = Math.min(Math.max(from, to), mDotCount - 1);

        // Nothing is invalidated without an engine or when the clamped range is empty or goes past
        // the snapshot.
        if (previewEngine != null && mCurrentGroupStates != null && clampedTo < mCurrentGroupStates.size() && clampedFrom >= 0 && clampedFrom <= clampedTo)
            for (int i = clampedFrom; i <= clampedTo; i++)
                previewEngine.invalidateGroupPreview(mCurrentGroupStates.get(i).groupId);

        mIndexToInvalidateAfterMove = -1;
    }

    protected void animateGroupSwitch(int switchFrom, int switchTo) {
        // Only the local display order changes here; the project itself is changed through
        // switchGroups.
        Collections.swap(sortedGrpIdList, switchFrom, switchTo);

        if (inSortingMode) {
            // getDeleteThreshold is measured height / 2.15, so with a 215 px view the pulse fires
            // once the touch is at y 100 or lower down.
            if (currentTouchY >= getDeleteThreshold()) {
                vibrator.vibrate(vibrationDuration);
            }
        }
    }

    /**
     * Uses both the object monitor and tryLock; a removal requested while the lock is busy is
     * dropped.
     */
    protected synchronized void removeGroup(int grpindex) {
        if (!mStateLock.tryLock())
            return;
        try {
            if (mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(grpindex))) {
                mListener.onRemoveGroup(mPrjNav.getGroupIdsOrdered().get(grpindex));
                // The snapshot entry is removed right away so the dot count shrinks before the
                // next snapshot arrives.
                mCurrentGroupStates.remove(grpindex);
            }
            // Runs even when the group was not removed, refreshing the layout from the unchanged
            // snapshot.
            setDotCount(mCurrentGroupStates.size(), mCurrentGroupStates);
            Log.i("Test", "Removed page: " + grpindex);
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Calculates the difference between the actual touch position and the left or the right boundaries
     *
     * @return 0 if inside the boundaries, otherwise the distance to the nearer boundary (at least 1)
     */
    public float diffToBoundaries() {
        // getLeftOffsetCorrection subtracts storyboardLeftOffset, so the offset cancels and the
        // band begins eleven dot sizes right of the first dot.
        float startOfNavElements = getStartOfDots() + getLeftOffsetCorrection();
        float finishOfNavElements = ((mDotCount - 1) * (mDotStandardDistance)) + (startOfNavElements) + mDotStandardRadius;
        float diff = 0;
        float diff1 = 0;
        float diff2 = 0;

        // Example: start 218, end 8*98+218+10 = 1012; a touch at 200 returns min(18, 812) = 18,
        // and a touch exactly at 218 returns 1 because of the clamp below.
        if (currentTouchX > startOfNavElements && currentTouchX < finishOfNavElements)
            return 0;

        diff1 = Math.abs(currentTouchX - startOfNavElements);
        diff2 = Math.abs(currentTouchX - finishOfNavElements);

        diff1 = Math.max(diff1, 1);
        diff2 = Math.max(diff2, 1);

        diff = Math.min(diff1, diff2);
        return diff;
    }

    /**
     * determines the Dot which is closes to the current touchXPosition
     *
     * @param touchXPosition
     */
    public synchronized void calculateActiveDot(float touchXPosition, boolean ignoreLeftBoundary, boolean ignoreCoverCard) {
        // Stays 0 unless a dot further right qualifies, and unchanged when the touch is outside
        // the band.
        int mClosestDot = 0;
        int iterateStart = 0;

        // For each dot, the index is taken when the touch is nearer that dot than the position one
        // distance to its left, so the last dot whose left midpoint lies left of the touch wins.
        // With x0 = 218, distance 98 and a touch at 400, dots 0, 1 and 2 qualify and dot 2 is
        // chosen.
        float xIterator = getStartOfDots() + getLeftOffsetCorrection();

        if (!isInsideXBoundaries(touchXPosition, ignoreLeftBoundary))
            return;

        // If we are currently moving a group, we shouldn't be able to hover over the cover.
        if (ignoreCoverCard) {
            // Skips leading groups that cannot be moved, so the fallback result is the first
            // movable group rather than the cover.
            while (!mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(mClosestDot)))
                mClosestDot++;
            // The first dot is then skipped in the loop, and the x position moves on to match.
            iterateStart++;
            xIterator += mDotStandardDistance;
        }


        // Determines the dot closest to finger position and sets it to mClosestDot
        for (int i = iterateStart; i < mDotCount; i++) {
            // compares distance to each dot to measure distance to finger pos
            if ((Math.abs(touchXPosition - xIterator)) < Math.abs(touchXPosition - (xIterator - mDotStandardDistance))) {
                // Do not hover over groups that can't be moved, such as the cover card
                if (!ignoreCoverCard || mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(i)))
                    mClosestDot = i;
            }
            xIterator += mDotStandardDistance;
        }
        // setmDotActive clears groupsSwitched only when the index really changes.
        setmDotActive(mClosestDot);
    }


    /**
     * sets following properties: number of dots, width of whole Widget, distance between dots, cover index and sorted group list
     *
     * @param count
     */
    protected void setDotCount(int count, List<GetGroupStateResult> stateResults) {
        // A count of zero or less leaves the previous layout untouched.
        if (count > 0) {

            int prevDotCount = mDotCount;
            mDotCount = count;

            mDotStandardDistance = getDotDistance();
            mWidth = mDotStandardDistance * mDotCount;


            // The cover index is recomputed only when the dot count changes or the list was never
            // created.
            if (prevDotCount != count || sortedGrpIdList == null) {
                mDotCover = getGrpIndex(mPrjNav.getGroupIdCover());
                sortedGrpIdList = new ArrayList<GroupId>();
            }
            sortedGrpIdList.clear();

            if (mPrjNav.getGroupIdsOrdered() != null) {
                sortedGrpIdList.addAll(mPrjNav.getGroupIdsOrdered());
            }


            // Keeps the active dot inside the new range, for example 7 becomes 4 when the count
            // drops to 5.
            if (mDotActive >= mDotCount)
                setmDotActive(mDotCount - 1);
        }

    }

    /**
     * Distance is the smaller of ten dot sizes and (width - 2 dot sizes) / (count + 1); with a dot
     * size of 10 px, width 1000 and 9 dots that is min(100, 98) = 98.
     */
    protected float getDotDistance() {
        return Math.min(getDotStandardSize() * 10, (float) (getMeasuredWidth() - getDotStandardSize() * 2) / (mDotCount + 1));
    }

    protected int getDotStandardSize() {
        return UIProperties.dipToPix(5);
    }

    /**
     * Dot spacing depends on the measured width, so the layout is rebuilt here; the touch Y is
     * reset to the bottom edge.
     */
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setDotCount(mCurrentGroupStates.size(), mCurrentGroupStates);
        currentTouchY = getCompleteHeight();
    }

    /**
     * True only when strictly more than 150 has passed since touchStartTime, in the same unit as
     * that field.
     */
    protected boolean isLongTouched(long currentTime) {
        return (currentTime - touchStartTime) > 150;
    }

    /**
     * Example with a 270 px view: the detach line is at y 200 and the delete line at about 125.6.
     */
    protected float getDetachThreshold() {
        return (((float) getMeasuredHeight()) / 1.35f);
    }

    protected float getDeleteThreshold() {
        return (((float) getMeasuredHeight()) / 2.15f);
    }

    public int getSolidHeight() {
        return UIProperties.dipToPix(50);
    }

    /**
     * Centers the row of width mWidth in the view, moves half a distance in so each dot sits
     * mid-slot, then adds the storyboard offset.
     */
    protected float getStartOfDots() {
        return getMeasuredWidth() / 2 - mWidth / 2 + mDotStandardDistance / 2 + storyboardLeftOffset;
    }

    protected float getLeftOffsetCorrection() {
        return getDotStandardSize() * 11 - storyboardLeftOffset;
    }

    /**
     * Wraps around, so with 5 dots the active index goes from 4 to 0.
     */
    public void switchToNextGroup() {
        if (mDotCount > 0) {
            setmDotActive((mDotActive + 1) % mDotCount);

            // The listener is told right away only when the last boundary check found the pointer
            // outside the dots.
            if (!isInXBoundaries) {
                switchPage(false);
            }
        }
        invalidate();
    }

    /**
     * Wraps backward, so from index 0 the last dot becomes active.
     */
    public void switchToPreviousGroup() {
        if (mDotActive > 0)
            setmDotActive(mDotActive - 1);
        else
            setmDotActive(mDotCount - 1);
        if (!isInXBoundaries) {
            switchPage(false);
        }
        invalidate();
    }

    protected synchronized void setmDotActive(int mDotActive) {
        if (this.mDotActive != mDotActive) {
            groupsSwitched = false;
            this.mDotActive = mDotActive;
        }
    }

    /**
     * With sendInvalidate set, the listener is also asked to switch to the main subgroup.
     */
    protected synchronized void switchPage(boolean sendInvalidate) {
        if (mPrjNav.getGroupCount() == 0)
            return;
        // The index before the change is kept in indexSwitchedFrom for subclasses.
        indexSwitchedFrom = getGrpIndex(mPrjNav.getCurrentGrpId());

        if (mPrjNav.getCurrentGrpId() != null) {
            // An active index out of range makes the listener receive the last group instead.
            if (mListener != null && mDotActive < mPrjNav.getGroupCount() && mDotActive >= 0) {
                mListener.onGroupIndexChange(mPrjNav.getGroupIdsOrdered().get(mDotActive));
            } else if (mListener != null) {
                mListener.onGroupIndexChange(mPrjNav.getGroupIdsOrdered().get(mPrjNav.getGroupCount() - 1));
            }
        }
        if (sendInvalidate) {
            if (mListener != null)
                mListener.switchToMainSubgroup(false);
        }
    }


    public IViewNavigation.ListenerNavBar getListenerNavBar() {
        return mListener;
    }

    public void setListenerNavBar(IViewNavigation.ListenerNavBar mListener) {
        this.mListener = mListener;
    }

    public void setPreviewEngine(IGroupPreviewEngine engine) {
        previewEngine = engine;

        // If the preview engine changes, call invalidate on all previews
        if (previewEngine != null) {
            // A new engine invalidates every dot's preview, while clearing the engine leaves
            // previews untouched.
            invalidatePreviews(0, mDotCount - 1);
        }
    }

    protected int getCompleteHeight() {
        return getMeasuredHeight();
    }

    /**
     * Sets the horizontal offset of the storyboard used for the dot positions.
     *
     * @param storyboardLeftOffset
     */
    public void setStoryboardLeftOffset(int storyboardLeftOffset) {
        this.storyboardLeftOffset = storyboardLeftOffset;
    }

    /**
     * Determines whether the pointer is inside the storyboard moving area.
     *
     * @param currentY
     * @param storageViewTopLine
     * @return true if inside the moving area
     */
    protected boolean pointerIsInStoryboardMovingArea(float currentY, float storageViewTopLine) {
        /**
         * Inside the move area if:
         * - touch is above the complete height AND inside the x-boundaries of the cards
         * - touch is outside the x-boundaries AND above the storage view top line
         */
        return  (currentY < getCompleteHeight() && isInsideXBoundaries(currentTouchX, true))
                ||
                (!isInsideXBoundaries(currentTouchX, true) && currentY < (storageViewTopLine - mDotStandardDistance));
    }

    public void setListenerViewHints(ViewHints.ListenerViewHints listenerViewHints) {
        this.mListenerViewHints = listenerViewHints;
    }

    /**
     * Builds a snapshot of every group's state from the real navigation on mExec. On success it
     * returns with mStateLock still held, and setGrpId's continuation must release it; every error
     * path here releases the lock itself.
     */
    protected Task<List<GetGroupStateResult>> getGroupStatesAsync() {
        Task<List<GetGroupStateResult>> result = Task.create(mExec, () -> {
            // Synchronize this block so that no two setGrpIdGroupStatesTasks can run concurrently

            ArrayList<GetGroupStateResult> newGroupStates = new ArrayList<>(64);

            try {
                // The Interrupted error returned here is mapped to a quiet result in setGrpId.
                mStateLock.lock();
            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }

            try {
                try {
                    List<GroupId> orderedIds = mRealPrjNav.getGroupIdsOrdered();
                    for (GroupId grp : orderedIds) {
                        // Interrupting the task from setGrpId stops the loop at the next group,
                        // and the lock is released below.
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedException();

                        UIS_Editor.IProjectNavigation.GroupState state = mRealPrjNav.getGroupState(grp);

                        GetGroupStateResult groupStateResult = new GetGroupStateResult();
                        groupStateResult.groupId = grp;
                        groupStateResult.groupState = state;
                        groupStateResult.isMoveable = mRealPrjNav.isGroupMovable(grp);
                        groupStateResult.isRemoveable = mRealPrjNav.isGroupRemovable(grp);
                        // The page number uses the index of the first id equal to grp in the
                        // ordered list.
                        groupStateResult.formattedPageNumber = mRealPrjNav.getFormattedPageNumber(orderedIds.indexOf(grp));

                        newGroupStates.add(groupStateResult);
                    }
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedException();

                } catch (InterruptedException e) {
                    mStateLock.unlock();
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                }
            } catch (Throwable e) {
                // If an error occurred, return with error code
                mStateLock.unlock();
                return AsyncErr.failed(new Err<Throwable>(e, e));
            }

            // If no group was enumerated, this was no intended behavior. Mark the result as failure.
            if (newGroupStates.size() == 0) {
                // An empty snapshot is a failure, so the previous dots stay in place.
                mStateLock.unlock();
                return AsyncErr.failed(new Err<>(Throwable.class, new Throwable()));
            }
            android.util.Log.d(getClass().getName(), "set count:" + newGroupStates.size());
            // Else return result variant
            return Result.ok(newGroupStates);
        });
        return result;
    }

    /**
     * Starts a snapshot rebuild for grpId and applies it on the main thread once it is done;
     * calling it again before that cancels the pending rebuild.
     */
    public synchronized void setGrpId(GroupId grpId) {
        // Abort outstanding task if it was not completed yet
        if (mSetGrpIdGroupStatesTask != null) {
            // Interrupting stops the previous build at its next check, so an older snapshot cannot
            // overwrite a newer one.
            mSetGrpIdGroupStatesTask.interrupt();
            mSetGrpIdGroupStatesTask = null;
        }

        // Set the current grpId and initiate the task
        mCurrentGrpId = grpId;
        mSetGrpIdGroupStatesTask = getGroupStatesAsync();

        // Continue with the main logic
        mSetGrpIdTask = mSetGrpIdGroupStatesTask.whenDone(Exec.inMain(), result -> {
            // On error, return without error if the task was interrupted, else pass the error on
            if (result.hasErr()) {
                // An Interrupted error becomes an empty success, and any other error is passed on
                // to whoever waits on mSetGrpIdTask.
                return Lang.matchTrace(result.getErr(),
                        Lang.unmatched((err) -> {
                            return false;
                        }),
                        Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, (obj) -> {
                            return true;
                        })
                ) ? Result.none() : Result.err(result.getErr());

            } else {
                // Else check if thread was not interrupted and handle results
                try {
                    // Even on this early return, the finally block below releases the lock taken
                    // by the build.
                    if (Thread.currentThread().isInterrupted()) {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                    }
                    synchronized (this) {
                        // The active dot is looked up only after the snapshot is swapped in,
                        // because getGrpIndex reads the order through mPrjNav.
                        mCurrentGroupStates = result.get();
                        int newDotActive = getGrpIndex(mCurrentGrpId);
                        setDotCount(result.get().size(), result.get());
                        setmDotActive(newDotActive);
                        setSelectedDot();
                    }
                    return Result.none();
                } finally {
                    // Releases the lock that getGroupStatesAsync left held on success, which
                    // allows the next build or swap or removal.
                    mStateLock.unlock();
                }
            }
        });
    }

    /**
     * mWasInDnDMode stays true after disableDnDMode, marking that drag-and-drop mode was used at
     * least once.
     */
    public void enableDnDMode() {
        mIsInDnDMode = true;
        mWasInDnDMode = true;
    }

    public void disableDnDMode() {
        mIsInDnDMode = false;
    }

}
