package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.view.animation.AnimationUtils;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.RefFloat;
import de.brilaro.core.math.UtilMath;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.List;

public class SnapController {
    private ProjectDocument mProject;
    private final int mSnapDistance;
    private ActiveSnap mActiveSnapX;
    private ActiveSnap mActiveSnapY;
    private final IMatrix mTmpMatrix1;
    private final RectF mTmpRectF = new RectF();
    private boolean mEnabled = true;
    private List<SnapLineType> mCachedTestingSnaps;

    private final static float SNAPPING_DISTANCE_DIP = 6f;

    public SnapController(ProjectDocument project, IGraphics graphics) {
        this.mProject = project;
        mSnapDistance = UIProperties.dipToPix(SNAPPING_DISTANCE_DIP);
        mTmpMatrix1 = graphics.createMatrix();

    }

    public void setProject(ProjectDocument project) {
        mProject = project;
    }

    /**
     * Call at the end of a gesture; it forgets held snaps and forces the candidate list to be
     * rebuilt on the next call.
     */
    public void clearSnaps() {
        mActiveSnapX = null;
        mActiveSnapY = null;
        mCachedTestingSnaps = null;
    }

    /**
     * Returns null while snapping is disabled, even if a snap is still held.
     */
    public ActiveSnap getActiveSnapX() {
        if (mActiveSnapX == null) {
            return null;
        }
        if (!mEnabled) {
            return null;
        }
        return mActiveSnapX;
    }

    public ActiveSnap getActiveSnapY() {
        if (mActiveSnapY == null) {
            return null;
        }
        if (!mEnabled) {
            return null;
        }
        return mActiveSnapY;
    }

    public void scaleCornerToSnap(GroupId group, String areaId, float scale, Vec2f aPointT, Vec2f aPointC, RefFloat xRef, RefFloat yRef) {
        if (!mEnabled) {
            return;
        }
        // The dragged corner is first projected onto the line through aPointT and aPointC, so the
        // snapped result stays on that line and keeps the area's proportions.
        Vec2f v = UtilMath.closestPointOnLine(new Vec2f(xRef.get(), yRef.get()), aPointT, aPointC);
        float x = v.x;
        float y = v.y;
        // The threshold is converted from screen pixels into document units. Example: with a 6 dip
        // distance at 2x density, mSnapDistance is 12 px, and at scale 4 the threshold is 3 units.
        // Scale must not be zero.
        float threshold = mSnapDistance / scale;
        RefFloat thresholdX = new RefFloat(threshold);
        RefFloat thresholdY = new RefFloat(threshold);
        // The candidate list is built once per gesture and reused until clearSnaps; a new project
        // or group is only picked up after clearing.
        List<SnapLineType> snaps = mCachedTestingSnaps;
        if (snaps == null) {
            snaps = getSnapsScale(group, areaId);
            mCachedTestingSnaps = snaps;
        }

        ActiveSnap activeSnapX = null;
        ActiveSnap activeSnapY = null;
        for (SnapLineType snapLineType : snaps) {
            if (snapLineType instanceof SnapLineVer) {
                SnapLineVer snapLineVer = (SnapLineVer) snapLineType;
                Float snapX = checkSnapX(snapLineVer.posX - x, thresholdX, x);
                if (snapX != null) {
                    activeSnapX = new ActiveSnap(x, y, snapX, snapLineVer.posX, snapLineVer.mark, snapLineVer.type);
                }
            } else if (snapLineType instanceof SnapLineHor) {
                SnapLineHor snapLineHor = (SnapLineHor) snapLineType;
                Float snapY = checkSnapY(snapLineHor.posY - y, thresholdY, y);
                if (snapY != null) {
                    activeSnapY = new ActiveSnap(x, y, snapY, snapLineHor.posY, snapLineHor.mark, snapLineHor.type);
                }
            }
        }

        // A held snap is dropped once the pointer is more than three thresholds away from where it
        // started. Example: with a threshold of 3 the snap releases beyond 9 units.
        float snapReleaseDiff = threshold * 3f;
        if (activeSnapX != null) {
            // Float equality on posArea decides whether this is the same snap; keeping the old
            // object keeps its start time.
            if (mActiveSnapX != null && mActiveSnapX.posArea == activeSnapX.posArea) {
                // we have this one, so do nothing
                // but keep the start timer
            } else {
                // new one, so accept this a fresh (and start from zero)
                mActiveSnapX = activeSnapX;
            }
        } else {
            if (mActiveSnapX != null && mActiveSnapX.isActive()) {
                mActiveSnapX = null;
            }
        }

        // check if this is no longer the same
        if (mActiveSnapX != null) {
            if (Math.abs(mActiveSnapX.origNewPosX - x) > snapReleaseDiff || Math.abs(mActiveSnapX.origNewPosY - y) > snapReleaseDiff) {
                mActiveSnapX = null;
            }
        }

        if (activeSnapY != null) {
            if (mActiveSnapY != null && mActiveSnapY.posArea == activeSnapY.posArea) {
                // we have this one, so do nothing
                // but keep the start timer
            } else {
                // new one, so accept this a fresh (and start from zero)
                mActiveSnapY = activeSnapY;
            }
        } else {
            if (mActiveSnapY != null && mActiveSnapY.isActive()) {
                mActiveSnapY = null;
            }
        }

        // check if this is no longer the same
        if (mActiveSnapY != null) {
            if (Math.abs(mActiveSnapY.origNewPosY - y) > snapReleaseDiff || Math.abs(mActiveSnapY.origNewPosY - y) > snapReleaseDiff) {
                mActiveSnapY = null;
            }
        }

        // now also check the constraint
        if (mActiveSnapX != null && mActiveSnapX.isActive() && mActiveSnapY != null && mActiveSnapY.isActive()) {
            // both are snapped in so very near, choose the one within the best proportion
            float dx = Math.abs(mActiveSnapX.posArea - aPointC.x);
            float dy = Math.abs(mActiveSnapY.posArea - aPointC.y);
            if (dx < dy) {
                mActiveSnapY = null;
            } else {
                mActiveSnapX = null;
            }
        }

        if (mActiveSnapX != null && mActiveSnapX.isActive()) {
            // apply our solution based on the new line
            float dx = aPointC.x - aPointT.x;
            float dy = aPointC.y - aPointT.y;
            // Slope of the proportion line. A vertical line makes dx zero and m infinite or NaN.
            float m = dy / dx;
            float dx1 = mActiveSnapX.posArea - aPointC.x;
            // The point on the proportion line whose x equals the snap line. Example: C=(0,0),
            // T=(-10,-5), snap at x=20 gives m=0.5 and y=10.
            float dy1 = m * dx1;
            float y1 = aPointC.y + dy1;
            xRef.set(mActiveSnapX.posArea);
            yRef.set(y1);
        } else if (mActiveSnapY != null && mActiveSnapY.isActive()) {
            // Inverse slope, dx per dy, so the same construction works for a horizontal snap; a
            // horizontal proportion line makes the divisor zero.
            float m = (aPointC.x - aPointT.x) / (aPointC.y - aPointT.y);
            float dy1 = mActiveSnapY.posArea - aPointC.y;
            float dx1 = m * dy1;
            xRef.set(aPointC.x + dx1);
            yRef.set(mActiveSnapY.posArea);
        }
    }

    /**
     * Like the corner case but without a proportion constraint: each axis snaps independently and
     * both may apply at once.
     */
    public void scaleSideToSnap(GroupId group, String areaId, float scale, RefFloat xRef, RefFloat yRef) {
        if (!mEnabled) {
            return;
        }

        float x = xRef.get();
        float y = yRef.get();

        float threshold = mSnapDistance / scale;
        RefFloat thresholdX = new RefFloat(threshold);
        RefFloat thresholdY = new RefFloat(threshold);
        List<SnapLineType> snaps = mCachedTestingSnaps;
        if (snaps == null) {
            snaps = getSnapsScale(group, areaId);
            mCachedTestingSnaps = snaps;
        }

        ActiveSnap activeSnapX = null;
        ActiveSnap activeSnapY = null;
        for (SnapLineType snapLineType : snaps) {
            if (snapLineType instanceof SnapLineVer) {
                SnapLineVer snapLineVer = (SnapLineVer) snapLineType;
                Float snapX = checkSnapX(snapLineVer.posX - x, thresholdX, x);
                if (snapX != null) {
                    activeSnapX = new ActiveSnap(x, y, snapX, snapLineVer.posX, snapLineVer.mark, snapLineVer.type);
                }
            } else if (snapLineType instanceof SnapLineHor) {
                SnapLineHor snapLineHor = (SnapLineHor) snapLineType;
                Float snapY = checkSnapY(snapLineHor.posY - y, thresholdY, y);
                if (snapY != null) {
                    activeSnapY = new ActiveSnap(x, y, snapY, snapLineHor.posY, snapLineHor.mark, snapLineHor.type);
                }
            }
        }

        float snapReleaseDiff = threshold * 3f;
        if (activeSnapX != null) {
            if (mActiveSnapX != null && mActiveSnapX.posArea == activeSnapX.posArea) {
                // we have this one, so do nothing
                // but keep the start timer
            } else {
                // new one, so accept this a fresh (and start from zero)
                mActiveSnapX = activeSnapX;
            }
        } else {
            if (mActiveSnapX != null && mActiveSnapX.isActive()) {
                mActiveSnapX = null;
            }
        }

        // check if this is no longer the same
        if (mActiveSnapX != null) {
            if (Math.abs(mActiveSnapX.origNewPosX - x) > snapReleaseDiff || Math.abs(mActiveSnapX.origNewPosY - y) > snapReleaseDiff) {
                mActiveSnapX = null;
            }
        }

        if (activeSnapY != null) {
            if (mActiveSnapY != null && mActiveSnapY.posArea == activeSnapY.posArea) {
                // we have this one, so do nothing
                // but keep the start timer
            } else {
                // new one, so accept this a fresh (and start from zero)
                mActiveSnapY = activeSnapY;
            }
        } else {
            if (mActiveSnapY != null && mActiveSnapY.isActive()) {
                mActiveSnapY = null;
            }
        }

        // check if this is no longer the same
        if (mActiveSnapY != null) {
            if (Math.abs(mActiveSnapY.origNewPosY - y) > snapReleaseDiff || Math.abs(mActiveSnapY.origNewPosY - y) > snapReleaseDiff) {
                mActiveSnapY = null;
            }
        }

        if (mActiveSnapX != null && mActiveSnapX.isActive()) {
            xRef.set(mActiveSnapX.posArea);
        }
        if (mActiveSnapY != null && mActiveSnapY.isActive()) {
            yRef.set(mActiveSnapY.posArea);
        }

    }

    /**
     * xRef and yRef hold the new top left of the area before rotation; when a snap is active they
     * are replaced by the snapped value.
     */
    public void moveToSnap(GroupId group, float scale, Area area, RefFloat xRef, RefFloat yRef) {
        if (!mEnabled) {
            return;
        }

        float x = xRef.get();
        float y = yRef.get();

        float threshold = mSnapDistance / scale;
        RefFloat thresholdX = new RefFloat(threshold);
        RefFloat thresholdY = new RefFloat(threshold);
        List<SnapLineType> snaps = mCachedTestingSnaps;
        if (snaps == null) {
            snaps = getSnapsMove(group, area.getId());
            mCachedTestingSnaps = snaps;
        }

        // Builds the rotated bounding box of the area at its new position, rotating about its
        // center, so edges and centers are tested as they appear on screen.
        mTmpMatrix1.setTranslate(x, y);
        mTmpMatrix1.postRotate(area.getRotation(), x + area.getWidth() / 2f, y + area.getHeight() / 2f);
        mTmpRectF.set(0, 0, area.getWidth(), area.getHeight());
        mTmpMatrix1.mapRect(mTmpRectF);

        ActiveSnap activeSnapX = null;
        ActiveSnap activeSnapY = null;
        for (SnapLineType snapLineType : snaps) {
            if (snapLineType instanceof SnapLineVer) {
                SnapLineVer snapLineVer = (SnapLineVer) snapLineType;
                // BOUNDS and BOTH lines are matched by the box's left and right edges; CENTER and
                // BOTH lines by its middle. A later match in this loop only replaces an earlier
                // one if it is strictly closer.
                if (snapLineVer.type == SnapLineType.Type.BOUNDS || snapLineVer.type == SnapLineType.Type.BOTH) {
                    Float snapX = checkSnapX(snapLineVer.posX - mTmpRectF.left, thresholdX, x);
                    if (snapX != null) {
                        activeSnapX = new ActiveSnap(x, y, snapX, snapLineVer.posX, snapLineVer.mark, snapLineVer.type);
                    }
                    // Right edge test after left edge; the threshold shrunk by the left test makes
                    // this one win only if nearer.
                    snapX = checkSnapX(snapLineVer.posX - (mTmpRectF.left + mTmpRectF.width()), thresholdX, x);
                    if (snapX != null) {
                        activeSnapX = new ActiveSnap(x, y, snapX, snapLineVer.posX, snapLineVer.mark, snapLineVer.type);
                    }
                }
                if (snapLineVer.type == SnapLineType.Type.CENTER || snapLineVer.type == SnapLineType.Type.BOTH) {
                    Float snapX = checkSnapX(snapLineVer.posX - (mTmpRectF.left + mTmpRectF.width() / 2f), thresholdX, x);
                    if (snapX != null) {
                        activeSnapX = new ActiveSnap(x, y, snapX, snapLineVer.posX, snapLineVer.mark, snapLineVer.type);
                    }
                }
            } else if (snapLineType instanceof SnapLineHor) {
                SnapLineHor snapLineHor = (SnapLineHor) snapLineType;

                if (snapLineHor.type == SnapLineType.Type.BOUNDS || snapLineHor.type == SnapLineType.Type.BOTH) {
                    Float snapY = checkSnapY(snapLineHor.posY - mTmpRectF.top, thresholdY, y);
                    if (snapY != null) {
                        activeSnapY = new ActiveSnap(x, y, snapY, snapLineHor.posY, snapLineHor.mark, snapLineHor.type);
                    }
                    snapY = checkSnapY(snapLineHor.posY - (mTmpRectF.top + mTmpRectF.height()), thresholdY, y);
                    if (snapY != null) {
                        activeSnapY = new ActiveSnap(x, y, snapY, snapLineHor.posY, snapLineHor.mark, snapLineHor.type);
                    }
                }
                if (snapLineHor.type == SnapLineType.Type.CENTER || snapLineHor.type == SnapLineType.Type.BOTH) {
                    Float snapY = checkSnapY(snapLineHor.posY - (mTmpRectF.top + mTmpRectF.height() / 2f), thresholdY, y);
                    if (snapY != null) {
                        activeSnapY = new ActiveSnap(x, y, snapY, snapLineHor.posY, snapLineHor.mark, snapLineHor.type);
                    }
                }
            }
        }

        float snapReleaseDiff = threshold * 3f;
        if (activeSnapX != null) {
            if (mActiveSnapX != null && mActiveSnapX.posArea == activeSnapX.posArea) {
                // we have this one, so do nothing
                // but keep the start timer
            } else {
                // new one, so accept this a fresh (and start from zero)
                mActiveSnapX = activeSnapX;
            }
        } else {
            if (mActiveSnapX != null && mActiveSnapX.isActive()) {
                mActiveSnapX = null;
            }
        }

        // check if this is no longer the same
        if (mActiveSnapX != null) {
            if (Math.abs(mActiveSnapX.origNewPosX - x) > snapReleaseDiff || Math.abs(mActiveSnapX.origNewPosY - y) > snapReleaseDiff) {
                mActiveSnapX = null;
            }
        }

        if (activeSnapY != null) {
            if (mActiveSnapY != null && mActiveSnapY.posArea == activeSnapY.posArea) {
                // we have this one, so do nothing
                // but keep the start timer
            } else {
                // new one, so accept this a fresh (and start from zero)
                mActiveSnapY = activeSnapY;
            }
        } else {
            if (mActiveSnapY != null && mActiveSnapY.isActive()) {
                mActiveSnapY = null;
            }
        }

        // check if this is no longer the same
        if (mActiveSnapY != null) {
            if (Math.abs(mActiveSnapY.origNewPosY - y) > snapReleaseDiff || Math.abs(mActiveSnapY.origNewPosY - y) > snapReleaseDiff) {
                mActiveSnapY = null;
            }
        }

        if (mActiveSnapX != null && mActiveSnapX.isActive()) {
            xRef.set(mActiveSnapX.posArea);
        }
        if (mActiveSnapY != null && mActiveSnapY.isActive()) {
            yRef.set(mActiveSnapY.posArea);
        }
    }

    /**
     * Tests one candidate line against the current best distance. xNew is the signed offset from
     * the tested edge to the line; a hit shrinks thresholdX to this distance, so among several
     * lines within range only a strictly closer one can match later, and with equal distances the
     * first one wins.
     */
    private Float checkSnapX(float xNew, RefFloat thresholdX, float x) {
        float x1 = Math.abs(xNew);
        // Strictly less than: a distance exactly equal to the threshold never snaps, and neither
        // does a later line at the same distance as an earlier match.
        if (x1 < thresholdX.get()) {
            thresholdX.set(x1);
            float xResolved;
            // The resolved value is x shifted by the offset, so it lands where the tested edge
            // (left, right or center) meets the line, not where the line itself is.
            if (xNew < 0) {
                // mouse is right
                xResolved = x - x1;
            } else {
                // mouse is left
                xResolved = x + x1;
            }

            // Returns null either when the line is out of range or when it repeats an inactive old
            // snap; callers treat null as no match.
            if (mActiveSnapX == null) {
                // no old -> take
                return xResolved;
            } else if (mActiveSnapX.posArea == xResolved) {
                // old equal new, only take it while the old one is active
                if (mActiveSnapX.isActive()) {
                    return xResolved;
                }
            } else {
                // old one is not the same, take the new one
                return xResolved;
            }
        }
        return null;
    }

    /**
     * Same rule as checkSnapX for the vertical axis, shrinking thresholdY and comparing against
     * mActiveSnapY.
     */
    private Float checkSnapY(float yNew, RefFloat thresholdY, float y) {
        float y1 = Math.abs(yNew);
        if (y1 < thresholdY.get()) {
            thresholdY.set(y1);
            float yResolved;
            if (yNew < 0) {
                // mouse is bottom
                yResolved = y - y1;
            } else {
                // mouse is top
                yResolved = y + y1;
            }

            if (mActiveSnapY == null) {
                // no old -> take
                return yResolved;
            } else if (mActiveSnapY.posArea == yResolved) {
                // old equal new, only take it while the old one is active
                if (mActiveSnapY.isActive()) {
                    return yResolved;
                }
            } else {
                // old one is not the same, take the new one
                return yResolved;
            }
        }
        return null;
    }

    /**
     * Candidates for moving: page center lines, helper lines around the horizontal center, and the
     * edges and centers of other user image and html areas. Edges outside the safe rect are
     * skipped.
     */
    private List<SnapLineType> getSnapsMove(GroupId group, String areaId) {
        List<SnapLineType> bounds = new ArrayList<>();

        Group g = mProject.getGroup(group);

        // Assumes the group has at least one plane matching each category pair; get(0) throws on
        // an empty result.
        RectF cutRectF = g.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.CUT, PlaneCategory.FULL)).get(0).getInset().asRectF();

        // ATTENTION: we use only the visible rect as possible snap
        RectF safeRectF = g.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.SAFE, PlaneCategory.FULL)).get(0).getInset().asRectF();

        List<Vec2f> snapLine;

        snapLine = getLines(cutRectF);
        bounds.add(new SnapLineVer(snapLine, SnapLineType.Type.BOTH, cutRectF.centerX()));

        RectF left = new RectF(cutRectF);
        left.right = cutRectF.centerX();
        snapLine = getLines(left);
        bounds.add(new SnapLineVer(snapLine, SnapLineType.Type.CENTER, left.centerX()));
        RectF right = new RectF(cutRectF);
        right.left = cutRectF.centerX();
        snapLine = getLines(right);
        bounds.add(new SnapLineVer(snapLine, SnapLineType.Type.CENTER, right.centerX()));

        snapLine = getLines(right);
        bounds.add(new SnapLineHor(snapLine, SnapLineType.Type.BOTH, cutRectF.centerY()));

        // The area being moved is excluded by id so it cannot snap to itself; a null areaId
        // excludes nothing.
        for (Area area : g.getSubGroup(SubGroupId.USER()).getSortedAreas()) {
            if (areaId != null && area.getId().equals(areaId)) {
                // hack around: if we transform this area, exclude it from snapping
                continue;
            }
            if (!area.hasAbstraction(AreaImage.class) && !area.hasAbstraction(AreaHtml.class)) {
                // only snap to image and html areas
                continue;
            }

            // Areas with fixed position or fixed size offer no snap lines.
            if (area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT)) {
                continue;
            }
            if (area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT)) {
                continue;
            }

            // Uses the area's axis aligned rotated bounds, the same box that the dragged area is
            // tested with.
            mTmpMatrix1.setTranslate(area.getLeft(), area.getTop());
            mTmpMatrix1.postRotate(area.getRotation(), area.getLeft() + area.getWidth() / 2f, area.getTop() + area.getHeight() / 2f);
            mTmpRectF.set(0, 0, area.getWidth(), area.getHeight());
            mTmpMatrix1.mapRect(mTmpRectF);

            // only show snap lines if it is inside the safe area

            snapLine = getLines(mTmpRectF);

            // mTmpRectF is reused for every area, so each value is read before the next loop pass
            // overwrites it.
            addSnapLineVer(safeRectF, bounds, snapLine, SnapLineType.Type.BOUNDS, mTmpRectF.left);
            addSnapLineVer(safeRectF, bounds, snapLine, SnapLineType.Type.CENTER, (mTmpRectF.left + mTmpRectF.width() / 2f));
            addSnapLineVer(safeRectF, bounds, snapLine, SnapLineType.Type.BOUNDS, (mTmpRectF.left + mTmpRectF.width()));

            addSnapLineHor(safeRectF, bounds, snapLine, SnapLineType.Type.BOUNDS, mTmpRectF.top);
            addSnapLineHor(safeRectF, bounds, snapLine, SnapLineType.Type.CENTER, (mTmpRectF.top + mTmpRectF.height() / 2f));
            addSnapLineHor(safeRectF, bounds, snapLine, SnapLineType.Type.BOUNDS, (mTmpRectF.top + mTmpRectF.height()));
        }
        return bounds;
    }

    /**
     * A line whose position lies exactly on the safe rect border is still accepted.
     */
    private void addSnapLineVer(RectF safeRect, List<SnapLineType> bounds, List<Vec2f> snapLine, SnapLineType.Type type, float x) {
        // only accept a snap "near" the safe area, such as it can be seen as a nearest candidate
        // this prevents mark overflows which are ugly due to extreme scaling on the modified area
        if (x < safeRect.left) {
            return;
        }

        if (x > safeRect.right) {
            return;
        }

        bounds.add(new SnapLineVer(snapLine, type, x));
    }

    private void addSnapLineHor(RectF safeRect, List<SnapLineType> bounds, List<Vec2f> snapLine, SnapLineType.Type type, float y) {
        // only accept a snap "near" the safe area, such as it can be seen as a nearest candidate
        // this prevents mark overflows which are ugly due to extreme scaling on the modified area
        if (y < safeRect.top) {
            return;
        }

        if (y > safeRect.bottom) {
            return;
        }

        bounds.add(new SnapLineHor(snapLine, type, y));
    }

    /**
     * Candidates for resizing: the page center lines plus the outer edges of other areas; area
     * centers are not offered here.
     */
    private List<SnapLineType> getSnapsScale(GroupId group, String areaId) {
        List<SnapLineType> bounds = new ArrayList<>();

        Group g = mProject.getGroup(group);
        RectF cutRectF = g.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.CUT, PlaneCategory.FULL)).get(0).getInset().asRectF();

        // ATTENTION: we only use the visible area as the source to use for possible snap lines
        RectF safeRectF = g.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.SAFE, PlaneCategory.FULL)).get(0).getInset().asRectF();

        List<Vec2f> snapLine;

        // this is the cut area without rotation, simply take it as the full axis-parallel boundary
        snapLine = getLines(cutRectF);

        // just filter the vertical center
        bounds.add(new SnapLineVer(snapLine, SnapLineType.Type.BOTH, cutRectF.centerX()));
        // just filter the horizontal center
        bounds.add(new SnapLineHor(getLines(cutRectF), SnapLineType.Type.BOTH, cutRectF.centerY()));

        for (Area area : g.getSubGroup(SubGroupId.USER()).getSortedAreas()) {
            if (areaId != null && area.getId().equals(areaId)) {
                // hack around: if we transform this area, exclude it from snapping
                continue;
            }
            if (!area.hasAbstraction(AreaImage.class) && !area.hasAbstraction(AreaHtml.class)) {
                // only snap to image and html areas
                continue;
            }

            if (area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT)) {
                continue;
            }
            if (area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT)) {
                continue;
            }

            mTmpMatrix1.setTranslate(area.getLeft(), area.getTop());
            mTmpMatrix1.postRotate(area.getRotation(), area.getLeft() + area.getWidth() / 2f, area.getTop() + area.getHeight() / 2f);
            mTmpRectF.set(0, 0, area.getWidth(), area.getHeight());
            mTmpMatrix1.mapRect(mTmpRectF);

            // only show snap lines if it is inside the safe area

            snapLine = getLines(mTmpRectF);

            // only accept a snap "near" the safe area, such as it can be seen as a nearest candidate
            // this prevents mark overflows which are ugly due to extreme scaling on the modified area
            addSnapLineVer(safeRectF, bounds, snapLine, SnapLineType.Type.BOUNDS, mTmpRectF.left);
            addSnapLineVer(safeRectF, bounds, snapLine, SnapLineType.Type.BOUNDS, (mTmpRectF.left + mTmpRectF.width()));

            addSnapLineHor(safeRectF, bounds, snapLine, SnapLineType.Type.BOUNDS, mTmpRectF.top);
            addSnapLineHor(safeRectF, bounds, snapLine, SnapLineType.Type.BOUNDS, (mTmpRectF.top + mTmpRectF.height()));
        }
        return bounds;
    }

    /**
     * Eight points forming four edges in order top, right, bottom, left, each as a start and end
     * pair; these are drawn as the snap mark.
     */
    private List<Vec2f> getLines(RectF rectF) {
        // the four edges of the rect as start/end point pairs
        List<Vec2f> snapLine;
        snapLine = new ArrayList<>();
        snapLine.add(new Vec2f(rectF.left, rectF.top));
        snapLine.add(new Vec2f(rectF.left + rectF.width(), rectF.top));

        snapLine.add(new Vec2f(rectF.left + rectF.width(), rectF.top));
        snapLine.add(new Vec2f(rectF.left + rectF.width(), rectF.top + rectF.height()));

        snapLine.add(new Vec2f(rectF.left + rectF.width(), rectF.top + rectF.height()));
        snapLine.add(new Vec2f(rectF.left, rectF.top + rectF.height()));

        snapLine.add(new Vec2f(rectF.left, rectF.top + rectF.height()));
        snapLine.add(new Vec2f(rectF.left, rectF.top));
        return snapLine;
    }


    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Disabling makes the snap methods return without touching xRef and yRef but keeps held snaps
     * until clearSnaps.
     */
    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    /**
     * Holds the mark to draw for a candidate line; subclasses add the axis position.
     */
    private abstract class AbsSnap {
        final List<Vec2f> mark;

        public AbsSnap(List<Vec2f> aMark) {
            this.mark = aMark;
        }

    }

    public interface SnapLineType {
        enum Type {
            CENTER, BOUNDS, BOTH, UNSPECIFIED
        }
    }

    private class SnapLineVer extends AbsSnap implements SnapLineType {
        final float posX;
        final Type type;

        public SnapLineVer(List<Vec2f> mark, Type type, float posX) {
            super(mark);
            this.type = type;
            this.posX = posX;
        }
    }

    private class SnapLineHor extends AbsSnap implements SnapLineType {
        final float posY;
        final Type type;

        public SnapLineHor(List<Vec2f> mark, Type type, float posY) {
            super(mark);
            this.type = type;
            this.posY = posY;
        }
    }

    /**
     * A snap accepted for one axis. posArea is the value written back to the caller, posSnap the
     * line position, and origNew the pointer position when the snap began, used to release it
     * later.
     */
    public class ActiveSnap {
        final float origNewPosX;
        final float origNewPosY;
        final float posArea;
        final float posSnap;
        final List<Vec2f> mark;
        final SnapLineType.Type type;
        /**
         * Start time taken at construction, which is why the controller keeps an existing snap
         * object instead of replacing it.
         */
        final long started = AnimationUtils.currentAnimationTimeMillis();

        ActiveSnap(float origNewPosX, float origNewPosY, float posArea, float posSnap, List<Vec2f> mark, SnapLineType.Type type) {
            this.origNewPosX = origNewPosX;
            this.origNewPosY = origNewPosY;
            this.posArea = posArea;
            this.posSnap = posSnap;
            this.mark = mark;
            this.type = type;
        }

        public float getPosSnap() {
            return posSnap;
        }

        public List<Vec2f> getMark() {
            return mark;
        }

        public SnapLineType.Type getType() {
            return type;
        }

        /**
         * Transition between not snapped to snapped
         */
        public float getProgress() {
            // Always fully snapped; there is no transition.
            return 1;
        }

        public boolean isActive() {
            // Always true, so every held snap is applied and every branch that tests isActive
            // behaves as if it were set.
            return true;
        }
    }
}
