/*
 * Prepares a cover overlay with a solid frame in the bleed margins and a row of evenly spaced
 * holes across the top, each with a pair of ring curves over it. The constructor stores the editor
 * and calls updateFoldingRect. That method reads the cover's bleed and cut planes from the
 * editor's document, sizes two bitmaps from the bleed inset and paints the foreground one in
 * layers: frame, ring backs, a cleared band, hole plates, ring fronts. drawForeground and
 * drawBackground then stretch those bitmaps into the page rectangle, widened up and left by the
 * unscaled shifts.
 */
package de.brilaro.cewe.calendar.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.NotYetImplementedException;

public class ArtworkDrawerDeskplanner extends ArtworkDrawer {

    /**
     * Offsets kept in unscaled units: updateFoldingRect multiplies them by the density factor for
     * its geometry, while drawForeground and drawBackground subtract them as they stand from the
     * target rectangle's top and left.
     */
    private int yShift = 130;
    private int xShift = 100;
    /**
     * Bleed inset size times the density factor, truncated; each bitmap is this size plus the
     * scaled shifts.
     */
    private int targetWidth;
    private int targetHeight;
    private IBitmap mBmpForeground;
    private IBitmap mBmpFoldBackground;
    /**
     * Source rectangles covering each whole bitmap; both hold the same bounds, so either can size
     * either bitmap.
     */
    private Rect mBmpBackgroundRectSrc;
    private Rect mBmpForegroundRectSrc;
    private CalendarEditor mEditor;

    public ArtworkDrawerDeskplanner(IGraphics g, CWResources calendarArtwork, float densityScaleFactor, CalendarEditor calendarEditor) {
        super(g, calendarArtwork, densityScaleFactor);
        setClippingMode(IArtworkDrawer.ClippingMode.SOLID_COLOR);
        // The editor has to be stored before updateFoldingRect runs, since that method reads the
        // cover planes through it.
        mEditor = calendarEditor;
        updateFoldingRect(g, densityScaleFactor);
    }

    @Override
    public int getPaddingLeft() {
        throw new NotYetImplementedException();
    }

    @Override
    public int getPaddingTop() {
        throw new NotYetImplementedException();
    }

    @Override
    public int getPaddingRight() {
        throw new NotYetImplementedException();
    }

    @Override
    public int getPaddingBottom() {
        throw new NotYetImplementedException();
    }

    /**
     * Each call allocates new bitmaps and replaces the fields, repainting from the current cover
     * planes. Exceptions thrown inside the drawing block are printed and rethrown as
     * RuntimeException, so a failure during the constructor's call aborts construction.
     */
    public void updateFoldingRect(IGraphics g, float densityScaleFactor) {
        Plane coverBleed = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageBleed);
        Plane coverCut = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageCut);
        de.brilaro.cewe.wdyppm.v1.Rect bleedInset = coverBleed.getInset();
        de.brilaro.cewe.wdyppm.v1.Rect cutInset = coverCut.getInset();
        float bleedWidth = bleedInset.getWidth();
        float bleedHeight = bleedInset.getHeight();

        // Half the difference between bleed and cut inset gives the bleed margin on each side and
        // at top and bottom, still unscaled; for example a bleed 2200 wide and a cut 2100 wide
        // give sideWidth 50.
        float sideWidth = (bleedInset.getWidth() - cutInset.getWidth()) / 2;
        float supportWidth = (bleedInset.getHeight() - cutInset.getHeight()) / 2;
        // Vertical position of the hole row, unscaled: halfway into the top margin plus yShift and
        // 12. It is scaled later together with the other lengths.
        float topHeight = supportWidth/2f+yShift+12;

        // The gap between holes is a fixed fraction of the bleed width, so the row spacing follows
        // the page size; a bleed width of 3400 gives 100.
        float holeDistance = bleedWidth / 34f;

        float sourceForeGroundWidth = coverBleed.getWidth();
        try {
            // Counted in unscaled units with a hole width of 40: as many gap-plus-hole steps as
            // fit after the side margin and one leading gap and hole. Example: plane width 3400,
            // sideWidth 50, holeDistance 100 gives (3400-50-100-40)/140 = 22.9, truncated to 22. A
            // result of zero or less draws no holes.
            int holeCount = (int) ((sourceForeGroundWidth - sideWidth - holeDistance - 40f) / (holeDistance + 40f));

            targetWidth = (int) (bleedWidth * densityScaleFactor);
            targetHeight = (int) (bleedHeight * densityScaleFactor);

            // From here on all lengths are scaled pixels; holeRadius serves as the full width and
            // height of each hole's bounding box.
            float holeRadius = 40f * densityScaleFactor;
            topHeight = topHeight * densityScaleFactor;
            holeDistance *= densityScaleFactor;
            float holeTopSpace = 80f * densityScaleFactor;
            float shiftedSideWidth = sideWidth * densityScaleFactor;
            sideWidth = shiftedSideWidth;
            supportWidth *= densityScaleFactor;
            // The bitmaps extend past the scaled bleed size by (xShift-2) in width and by
            // holeTopSpace in height; a bleed of 2200×1500 at density 2 yields 4596×3160.
            int shiftedXShift = (int) ((xShift - 2) * densityScaleFactor);
            int shiftedYShift = (int) (holeTopSpace);
            mBmpBackgroundRectSrc = new Rect(0, 0, targetWidth + shiftedXShift, targetHeight + shiftedYShift);
            mBmpForegroundRectSrc = new Rect(0, 0, targetWidth + shiftedXShift, targetHeight + shiftedYShift);

            mBmpForeground = g.createBitmap(mBmpForegroundRectSrc.right, mBmpBackgroundRectSrc.bottom);
            mBmpFoldBackground = g.createBitmap(mBmpBackgroundRectSrc.right, mBmpBackgroundRectSrc.bottom);

            ICanvas can = g.createCanvas(mBmpForeground);

            float holeLineWidth2 = 6f * densityScaleFactor;
            float holeLineWidth1 = 8f * densityScaleFactor;

            IPaint fgPaint = g.createPaint();

            fgPaint.setColor(0xFFCCCCCC);
            fgPaint.setStyle(IPaint.Style.FILL);
            fgPaint.setStrokeWidth(holeLineWidth1);

            fgPaint.setAntiAlias(true);

            IPaint holeFillPaint = g.createPaint();

            holeFillPaint.setColor(0xFF444444);
            holeFillPaint.setStyle(IPaint.Style.STROKE);
            holeFillPaint.setStrokeWidth(holeLineWidth1);

            holeFillPaint.setAntiAlias(true);

            IPaint sideHolePaint = g.createPaint();
            sideHolePaint.setColor(0xFFFFFFFF);
            sideHolePaint.setStyle(IPaint.Style.STROKE);
            sideHolePaint.setStrokeWidth(holeLineWidth2);
            sideHolePaint.setAntiAlias(true);
            sideHolePaint.setFilterBitmap(true);

            IPaint holeOutlinePaint = g.createPaint();
            holeOutlinePaint.setColor(0xFF000000);
            holeOutlinePaint.setStyle(IPaint.Style.STROKE);
            holeOutlinePaint.setStrokeWidth(holeLineWidth2);

            holeOutlinePaint.setAntiAlias(true);
            holeOutlinePaint.setFilterBitmap(true);

            // Frame painted with the base class's solid background paint: a top band down to
            // (yShift-10) scaled plus the top margin, a left band out to (xShift-4) scaled plus
            // the side margin, and bottom and right bands one margin wide. The top and left inner
            // edges match the band cleared below.
            can.drawRect(0, 0, mBmpForeground.getWidth(),  (yShift-10)*densityScaleFactor + supportWidth, mPaintBackgroundSolid);
            can.drawRect(0, 0, (xShift-4)*densityScaleFactor + sideWidth, mBmpForeground.getHeight(), mPaintBackgroundSolid);
            can.drawRect(0, mBmpForeground.getHeight() - supportWidth, mBmpForeground.getWidth(), mBmpForeground.getHeight(), mPaintBackgroundSolid);
            can.drawRect(mBmpForeground.getWidth() - sideWidth, 0, mBmpForeground.getWidth(), mBmpForeground.getHeight(), mPaintBackgroundSolid);

            // outlines of the rings, drawn before the hole area is cleared
            IPath path = g.createPath();
            // Each hole loop restarts counter at 0, so all three loops place hole k at the same x
            // from getHoleXPosition.
            int counter = 0;
            for (int j = 0; j < holeCount; j++) {
                int i = getHoleXPosition(densityScaleFactor, holeRadius, holeDistance, counter, sideWidth);

                // Two curves per hole start holeTopSpace above the row and end at the hole's
                // bottom edge. The first control point equals the start, so each bends only toward
                // the second one, here left of the hole by holeRadius and 1.5 holeRadius.
                float leftCurveStart = i + holeRadius / 4;
                float antiLeftCurveStart = i - holeRadius;
                float holeYShift = topHeight;

                path.moveTo(leftCurveStart, holeYShift - holeTopSpace);

                path.cubicTo(leftCurveStart,
                        holeYShift - holeTopSpace,
                        antiLeftCurveStart,
                        holeYShift - holeTopSpace / 2,
                        leftCurveStart,
                        holeYShift + holeRadius);

                leftCurveStart = i + 3f / 4 * holeRadius;
                antiLeftCurveStart = (int) (i - 1.5 * holeRadius);

                path.moveTo(leftCurveStart,
                        holeYShift - holeTopSpace);

                path.cubicTo(leftCurveStart,
                        holeYShift - holeTopSpace,
                        antiLeftCurveStart,
                        holeYShift - holeTopSpace / 2,
                        leftCurveStart,
                        holeYShift + holeRadius);

                // The path is not reset inside the loop, so each drawPath strokes the curves of
                // all earlier holes again along with the new ones.
                can.drawPath(path, holeOutlinePaint);
                counter++;
            }

            // CLEAR mode wipes to transparent the band from the inner edges of the top and left
            // frame to the right margin, down to the bottom of the holes. This removes the parts
            // of the ring outlines inside that band, so only their parts over the frame remain.
            IPaint circlePaint = g.createPaint();
            circlePaint.setXfermode(g.createXfermode(IXfermode.Mode.CLEAR));
            can.drawRect(
                    (xShift-4)*densityScaleFactor + sideWidth,
                    (yShift-10)*densityScaleFactor + supportWidth,
                    (mBmpForeground.getWidth() - sideWidth),
                    topHeight + holeRadius, circlePaint);

            counter = 0;
            for (int j = 0; j < holeCount; j++) {
                int i = getHoleXPosition(densityScaleFactor, holeRadius, holeDistance, counter, sideWidth);

                // A holeRadius-square box with its left edge at the hole x; at density 1 with x
                // 265 and holeRadius 40 the plate spans 265 to 305. A 360-degree arc gives a full
                // round plate over the cleared band.
                RectF arcRect = new RectF(i, topHeight, i + holeRadius, topHeight + holeRadius);
                can.drawArc(
                        arcRect,
                        0,
                        360,
                        false,
                        mPaintBackgroundSolid);

                counter++;
            }

            // Fresh path for the front ring curves, which bend right, holeRadius and 1.5
            // holeRadius past the hole x, and stop a quarter holeRadius below the row top, over
            // the plate.
            path = g.createPath();
            counter = 0;
            for (int j = 0; j < holeCount; j++) {
                int i = getHoleXPosition(densityScaleFactor, holeRadius, holeDistance, counter, sideWidth);

                // Each hole is stroked twice over the same curves: first dark and wide, then white
                // and narrower, leaving a dark edge around a light ring. The paint ends white and
                // thin after every hole.
                sideHolePaint.setColor(0xFF444444);
                sideHolePaint.setStrokeWidth(holeLineWidth1);

                float leftCurveStart = i + holeRadius / 4;
                float leftCurveEnd = i + holeRadius;
                float holeYShift = topHeight;

                path.moveTo(leftCurveStart,
                        holeYShift - holeTopSpace);
                path.cubicTo(leftCurveStart,
                        holeYShift - holeTopSpace,
                        leftCurveEnd,
                        holeYShift - holeTopSpace / 2,
                        leftCurveStart,
                        holeYShift + holeRadius / 4);

                float rightCurveStart = i + 3f / 4 * holeRadius;
                float antiLeftCurveStart = (int) (i + 1.5 * holeRadius);

                path.moveTo(rightCurveStart,
                        holeYShift - holeTopSpace);
                path.cubicTo(rightCurveStart,
                        holeYShift - holeTopSpace,
                        antiLeftCurveStart,
                        holeYShift - holeTopSpace / 2,
                        rightCurveStart,
                        holeYShift + holeRadius / 4);

                can.drawPath(path, sideHolePaint);

                sideHolePaint.setColor(0xFFFFFFFF);
                sideHolePaint.setStrokeWidth(holeLineWidth2);
                path.moveTo(leftCurveStart,
                        holeYShift - holeTopSpace);
                path.cubicTo(leftCurveStart,
                        holeYShift - holeTopSpace,
                        leftCurveEnd,
                        holeYShift - holeTopSpace / 2,
                        leftCurveStart,
                        holeYShift + holeRadius / 4);
                path.moveTo(rightCurveStart,
                        holeYShift - holeTopSpace);
                path.cubicTo(rightCurveStart,
                        holeYShift - holeTopSpace,
                        antiLeftCurveStart,
                        holeYShift - holeTopSpace / 2,
                        rightCurveStart,
                        holeYShift + holeRadius / 4);
                can.drawPath(path, sideHolePaint);
                counter++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Left edge x of hole number counter: scaled xShift, plus counter+1 whole steps of gap plus
     * hole width, plus half the side margin, each term truncated on its own. At density 1 with gap
     * 100, width 40 and margin 50, counter 0 gives 100+140+25 = 265 and counter 1 gives 405, so
     * the first hole sits one full step in.
     */
    private int getHoleXPosition(float densityScaleFactor, float circleWidth, float circleDistance, int counter, float sideWidth) {
        return (int) (xShift * densityScaleFactor) + (counter + 1) * (int) (circleDistance + circleWidth) + (int) (sideWidth / 2);
    }

    /**
     * Widens the target up and left by the unscaled shifts, lets the base class draw its clipping
     * into that rectangle, then stretches the whole foreground bitmap into it.
     */
    @Override
    public void drawForeground(ICanvas c, RectF r, RectF clipRect, float innerPadding, float outerLeftPadding, float outerTopPadding, float outerRightPadding) {
        RectF newRect = new RectF(r);
        newRect.top -= yShift;
        newRect.left -= xShift;
        super.drawClipping(c, newRect, innerPadding, outerLeftPadding, outerTopPadding, outerRightPadding);
        c.drawBitmap(mBmpForeground, mBmpForegroundRectSrc, newRect, null);
    }

    @Override
    public void drawBackground(ICanvas c, RectF r, RectF clipRect, float innerPadding, float outerLeftPadding, float outerTopPadding, float outerRightPadding) {
        RectF newRect = new RectF(r);
        newRect.top -= yShift;
        newRect.left -= xShift;
        c.drawBitmap(mBmpFoldBackground, mBmpBackgroundRectSrc, newRect, null);
    }
}
