/*
 * Prepares a cover overlay whose top carries a row of ring holes split by a central gap, where a
 * round hanger sits on a wire running along the rings. The constructor stores the editor and calls
 * updateFoldingRect. That method reads the cover's bleed and cut planes and counts the hole slots
 * outside the gap to choose a plain or half-step-shifted layout. It then paints the foreground
 * bitmap in layers: frame, ring backs, cleared band, hole plates, hanger and wire, ring fronts.
 * The plate pass records the gap start and last ring x that the hanger pass uses.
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

public class ArtworkDrawerWallCalendar extends ArtworkDrawer {

    /**
     * Offsets kept in unscaled units: updateFoldingRect scales them for its geometry, while
     * drawForeground and drawBackground subtract them as they stand from the target rectangle's
     * top and left.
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
    private Rect mBmpBackgroundRectSrc;
    private Rect mBmpForegroundRectSrc;

    private float mFrameSize;
    private CalendarEditor mEditor;

    public ArtworkDrawerWallCalendar(IGraphics g, CWResources calendarArtwork, float densityScaleFactor, CalendarEditor calendarEditor) {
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
     * Each call allocates new bitmaps and replaces the fields. Exceptions thrown inside the
     * drawing block are printed and rethrown as RuntimeException, so a failure during the
     * constructor's call aborts construction.
     */
    public void updateFoldingRect(IGraphics g, float densityScaleFactor) {
        Plane coverBleed = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageBleed);
        Plane coverCut = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageCut);
        de.brilaro.cewe.wdyppm.v1.Rect bleedInset = coverBleed.getInset();
        de.brilaro.cewe.wdyppm.v1.Rect cutInset = coverCut.getInset();
        float bleedWidth = bleedInset.getWidth();
        float bleedHeight = bleedInset.getHeight();

        // Width of the cut inset, scaled below; slots are counted, and for an odd count drawn,
        // only while their x stays below it.
        float sourceWidth = cutInset.getWidth();
        float sideWidth = (bleedInset.getWidth() - cutInset.getWidth()) / 2;
        float supportWidth = (bleedInset.getHeight() - cutInset.getHeight()) / 2;
        // Vertical position of the hole row, unscaled: halfway into the top margin plus yShift and
        // 25.
        float topHeight = supportWidth / 2f + yShift + 25;

        try {
            targetHeight = (int) (bleedHeight * densityScaleFactor);
            targetWidth = (int) (bleedWidth * densityScaleFactor);

            // One step from hole to hole is holeSpacing + holeRadius, about 84.67 at density 1.
            float holeRadius = 45f * densityScaleFactor;
            float holeTopSpace = 79.4f * densityScaleFactor;
            float holeSpacing = 39.666668f * densityScaleFactor;
            // rangeTopY is taken from the unscaled topHeight before the next line scales it, which
            // puts the wire 15 scaled units below the ring tops at topHeight minus holeTopSpace.
            // Swapping the two lines would scale topHeight twice.
            float rangeTopY = (topHeight - 79.4f + 15) * densityScaleFactor;
            topHeight = topHeight * densityScaleFactor;
            float shiftedSideWidth = sideWidth * densityScaleFactor;
            sourceWidth *= densityScaleFactor;
            sideWidth = shiftedSideWidth;
            supportWidth *= densityScaleFactor;
            int shiftedXShift = (int) ((xShift - 2) * densityScaleFactor);
            // The extra height is the full scaled yShift; a bleed of 2200×1500 at density 2 gives
            // bitmaps of 4596×3260.
            int shiftedYShift = (int) (yShift * densityScaleFactor);
            mBmpBackgroundRectSrc = new Rect(0, 0, targetWidth + shiftedXShift, targetHeight + shiftedYShift);
            mBmpForegroundRectSrc = new Rect(0, 0, targetWidth + shiftedXShift, targetHeight + shiftedYShift);

            mBmpForeground = g.createBitmap(mBmpForegroundRectSrc.right, mBmpBackgroundRectSrc.bottom);
            mBmpFoldBackground = g.createBitmap(mBmpBackgroundRectSrc.right, mBmpBackgroundRectSrc.bottom);

            ICanvas can = g.createCanvas(mBmpForeground);
            g.createCanvas(mBmpFoldBackground);

            float holeLineWidth2 = 6f * densityScaleFactor;
            float holeLineWidth1 = 8f * densityScaleFactor;
            // Wider stroke for the hanger arch and the wire.
            float gapLineWidth = 12f * densityScaleFactor;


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

            // count the holes outside of the gap in the middle
            int firstHole = (int) (xShift * densityScaleFactor) + (int) (holeSpacing + holeRadius) * 1 - (int) holeRadius;
            float lastCurveX = firstHole;
            int counter = 0;
            int startX = firstHole;
            // firstHole is scaled xShift plus one truncated step minus the truncated radius:
            // 100+84-45 = 139 at density 1. holePos is an int, so each += truncates, giving slots
            // 139, 223, 307 and so on, 84 apart rather than 84.67.
            for (int holePos = firstHole; holePos < sourceWidth; holePos += holeSpacing + holeRadius) {
                boolean isGap = false;
                // A slot is in the gap when it lies less than two steps left of, or less than
                // spacing plus half a radius right of, the midpoint of firstHole and sourceWidth.
                // Example at density 1 with sourceWidth 2000: the midpoint is 1069.5 and the range
                // 900.2 to 1131.7, so slots 979 and 1063 fall in it and the 23 slots below 2000
                // leave counter 21.
                if (holePos > (firstHole + sourceWidth) / 2 - (holeSpacing + holeRadius) * 2 &&
                        holePos < (firstHole + sourceWidth) / 2 + (holeSpacing + holeRadius / 2)) {
                    isGap = true;
                }
                if (!isGap) {
                    counter++;
                }
            }
            // an odd hole count shifts all holes by half a step
            if (counter % 2 != 0) {
                // With counter 21 and firstHole 139 this gives startX = 139 + 42.3, truncated to
                // 181. startX also moves the gap midpoint used by the drawing loops, so the gap
                // there can fall on different slots than in this count.
                startX = (int) ((float) firstHole + (holeSpacing + holeRadius) / 2);
            }

            // These frame bands use the full scaled xShift and yShift, so their inner edges line
            // up with the band cleared later.
            can.drawRect(0, 0, mBmpForeground.getWidth(), yShift * densityScaleFactor + supportWidth, mPaintBackgroundSolid);
            can.drawRect(0, 0, xShift * densityScaleFactor + sideWidth, mBmpForeground.getHeight(), mPaintBackgroundSolid);
            can.drawRect(0, mBmpForeground.getHeight() - supportWidth, mBmpForeground.getWidth(), mBmpForeground.getHeight(), mPaintBackgroundSolid);
            can.drawRect(mBmpForeground.getWidth() - sideWidth, 0, mBmpForeground.getWidth(), mBmpForeground.getHeight(), mPaintBackgroundSolid);

            // outlines of the rings, drawn before the hole area is cleared
            IPath path = g.createPath();

            // Each drawing pass walks the slots again from startX with its own counterTwo,
            // holeIndex and haveGap. For an odd counter it draws at most counter-1 holes and also
            // stops at sourceWidth; for an even counter it draws exactly counter holes, so 21
            // counted gives 20 drawn. holeIndex also advances on gap slots, leaving those
            // positions empty.
            int counterTwo = 0;
            int holeIndex = 0;
            boolean haveGap = false;
            for (int holePos = startX; (holePos < sourceWidth && counterTwo < counter - 1 && counter % 2 != 0) || (counterTwo < counter && counter % 2 == 0); holePos += holeSpacing + holeRadius) {
                boolean isGap = false;
                if (holePos > (startX + sourceWidth) / 2 - (holeSpacing + holeRadius) * 2 &&
                        holePos < (startX + sourceWidth) / 2 + (holeSpacing + holeRadius / 2)) {
                    isGap = true;
                }
                if (isGap) {
                    holeIndex++;
                    haveGap = true;
                } else {
                    // The hole x comes from the slot index, not from holePos. Every hole after the
                    // gap moves left by 0.3 of the spacing, 11 at density 1, and an odd counter
                    // moves every hole right by half a step. Example: index 0, side margin 50,
                    // density 1 gives 100+84+25 = 209, then 209+42 = 251.
                    int holeIndexRedraw = getHoleXPosition(densityScaleFactor, holeRadius, holeSpacing, holeIndex, sideWidth);
                    if (haveGap) {
                        holeIndexRedraw -= (int) (holeSpacing * 0.3);
                    }
                    if (counter % 2 != 0) {
                        holeIndexRedraw = (int) (holeIndexRedraw + (holeSpacing + holeRadius) / 2);
                    }
                    float holeFrontPosX = holeIndexRedraw;
                    float leftCurveStart = holeFrontPosX + holeRadius / 4;
                    float rightCurveStart = holeFrontPosX + holeRadius / 4 * 3;
                    float antiRightCurveStart = (int) (holeIndexRedraw - holeRadius * 1.5);
                    float holeYShift = topHeight;

                    // Back curves start holeTopSpace above the row and end a quarter radius below
                    // its top. The first control point equals the start, so they bend toward the
                    // second one, left of the hole by one and 1.5 radii.
                    path.moveTo(leftCurveStart,
                            holeYShift - holeTopSpace);
                    path.cubicTo(leftCurveStart,
                            holeYShift - holeTopSpace,
                            holeFrontPosX - holeRadius,
                            holeYShift - holeTopSpace / 2,
                            leftCurveStart,
                            holeYShift + holeRadius / 4);
                    path.moveTo(rightCurveStart,
                            holeYShift - holeTopSpace);
                    path.cubicTo(rightCurveStart,
                            holeYShift - holeTopSpace,
                            antiRightCurveStart,
                            holeYShift - holeTopSpace / 2,
                            rightCurveStart,
                            holeYShift + holeRadius / 4);
                    // The path is not reset, so each drawPath strokes all earlier holes' curves
                    // again along with the new ones.
                    can.drawPath(path, holeOutlinePaint);
                    holeIndex++;
                    counterTwo++;
                }
            }

            // CLEAR mode wipes to transparent the band from the inner edges of the top and left
            // frame to the right margin, down to the bottom of the holes. This removes the ring
            // backs inside that band and keeps their parts over the frame.
            IPaint circlePaint = g.createPaint();
            circlePaint.setXfermode(g.createXfermode(IXfermode.Mode.CLEAR));
            can.drawRect(
                    xShift * densityScaleFactor + sideWidth,
                    yShift * densityScaleFactor + supportWidth,
                    (mBmpForeground.getWidth() - sideWidth),
                    topHeight + holeRadius, circlePaint);

            // -1 marks that no gap slot has been seen yet. The first gap slot sets it to that
            // slot's x, with the same half-step shift as the holes; if no slot falls in the gap it
            // stays -1 and the hanger is drawn at x -1.
            int gapStartX = -1;
            counterTwo = 0;
            holeIndex = 0;
            haveGap = false;
            for (int holePos = startX; (holePos < sourceWidth && counterTwo < counter - 1 && counter % 2 != 0) || (counterTwo < counter && counter % 2 == 0); holePos += holeSpacing + holeRadius) {
                boolean isGap = false;
                if (holePos > (startX + sourceWidth) / 2 - (holeSpacing + holeRadius) * 2 &&
                        holePos < (startX + sourceWidth) / 2 + (holeSpacing + holeRadius / 2)) {
                    isGap = true;
                }
                if (isGap) {
                    if (gapStartX == -1) {
                        gapStartX = getHoleXPosition(densityScaleFactor, holeRadius, holeSpacing, holeIndex, sideWidth);
                        if (counter % 2 != 0) {
                            gapStartX = (int) (gapStartX + (holeSpacing + holeRadius) / 2);
                        }
                    }
                    holeIndex++;
                    haveGap = true;
                } else {
                    int holeIndexRedraw = getHoleXPosition(densityScaleFactor, holeRadius, holeSpacing, holeIndex, sideWidth);
                    if (haveGap) {
                        holeIndexRedraw -= (int) (holeSpacing * 0.3);
                    }
                    if (counter % 2 != 0) {
                        holeIndexRedraw = (int) (holeIndexRedraw + (holeSpacing + holeRadius) / 2);
                    }
                    float holeFrontPosX = holeIndexRedraw;
                    // x of the latest hole's right ring curve; after the loop it holds the last
                    // drawn hole's value, where the wire ends. If no hole is drawn it keeps
                    // firstHole.
                    lastCurveX = holeRadius / 4 * 3 + holeFrontPosX;
                    // Hole Plate

                    RectF arcRectBack = new RectF(holeFrontPosX, topHeight, holeFrontPosX + holeRadius, topHeight + holeRadius);
                    // A holeRadius-square plate at the hole x; the full 360-degree arc gives a
                    // round plate over the cleared band.
                    can.drawArc(arcRectBack, 0, 360, false, mPaintBackgroundSolid);
                    holeIndex++;
                    counterTwo++;
                }
            }

            // hanger in the gap, with the wire running along the holes
            float pinRadius = 100f * densityScaleFactor;
            // The hanger is a filled disc of radius 100 scaled, with its left edge at the gap
            // start and its centre on the scaled yShift line. At density 1 with gapStartX 1000 it
            // spans x 1000 to 1200 and y 30 to 230.
            float pinX = gapStartX;
            IPath pinPath = g.createPath();
            can.drawArc(new RectF(pinX, yShift * densityScaleFactor - pinRadius, pinX + pinRadius * 2, yShift * densityScaleFactor + pinRadius), 0, 360, true, mPaintBackgroundSolid);
            sideHolePaint.setColor(0xFFFFFFFF);
            sideHolePaint.setStrokeWidth(gapLineWidth);

            // White arch across the disc from its left to its right edge at rangeTopY, bowing
            // upward toward a control point 1.5 radii higher.
            pinPath.moveTo(pinX, rangeTopY);
            pinPath.cubicTo(pinX, rangeTopY, pinX + pinRadius, rangeTopY - pinRadius * 1.5f, pinX + pinRadius * 2, rangeTopY);
            can.drawPath(pinPath, sideHolePaint);

            // The wire starts at the first hole's x: with the numbers above, 25+181+45 = 251, the
            // same value the first hole gets. It runs to smallSpace before the arch and resumes
            // smallSpace after it up to lastCurveX. pinPath still holds the arch, so this drawPath
            // strokes the arch again.
            pinPath.moveTo((int) (sideWidth / 2) + startX + holeRadius, rangeTopY);
            float smallSpace = 2f * densityScaleFactor;
            pinPath.lineTo(pinX + smallSpace, rangeTopY);
            pinPath.moveTo(pinX + pinRadius * 2 - smallSpace, rangeTopY);
            pinPath.lineTo(lastCurveX, rangeTopY);
            can.drawPath(pinPath, sideHolePaint);

            // Front ring curves bend right, one and 1.5 radii past the hole x. Because they are
            // painted last they sit over the plates and the wire; each hole gets a dark wide
            // stroke, then a white narrow one on the same growing path.
            path = g.createPath();
            counterTwo = 0;
            holeIndex = 0;
            haveGap = false;
            for (int holePos = startX; (holePos < sourceWidth && counterTwo < counter - 1 && counter % 2 != 0) || (counterTwo < counter && counter % 2 == 0); holePos += holeSpacing + holeRadius) {
                boolean isGap = false;
                if (holePos > (startX + sourceWidth) / 2 - (holeSpacing + holeRadius) * 2 &&
                        holePos < (startX + sourceWidth) / 2 + (holeSpacing + holeRadius / 2)) {
                    isGap = true;
                }
                if (isGap) {
                    holeIndex++;
                    haveGap = true;
                } else {
                    int holeIndexRedrawTwo = getHoleXPosition(densityScaleFactor, holeRadius, holeSpacing, holeIndex, sideWidth);
                    if (haveGap) {
                        holeIndexRedrawTwo -= (int) (holeSpacing * 0.3);
                    }
                    if (counter % 2 != 0) {
                        holeIndexRedrawTwo = (int) (holeIndexRedrawTwo + (holeSpacing + holeRadius) / 2);
                    }
                    float holeCurveFrontPosX = holeIndexRedrawTwo;

                    float cutCurvePos1X = holeCurveFrontPosX + holeRadius / 4;
                    float cutCurvePos2X = holeCurveFrontPosX + holeRadius / 4 * 3;
                    float cutCurveControl1X = holeCurveFrontPosX + holeRadius;
                    float cutCurveControl2X = (int) (holeIndexRedrawTwo + holeRadius * 1.5);

                    // Top anchor holeTopSpace above the row, control height halfway down, end a
                    // quarter radius below the row top.
                    float holeAnchorHigh = (topHeight - holeTopSpace);
                    float holeAnchorMid = topHeight - holeTopSpace / 2;
                    float holeAnchorLow = (topHeight + holeRadius / 4);


                    sideHolePaint.setColor(0xFF444444);
                    sideHolePaint.setStrokeWidth(holeLineWidth1);
                    path.moveTo(cutCurvePos1X, holeAnchorHigh);
                    path.cubicTo(cutCurvePos1X, holeAnchorHigh, cutCurveControl1X, holeAnchorMid, cutCurvePos1X, holeAnchorLow);
                    path.moveTo(cutCurvePos2X, holeAnchorHigh);
                    path.cubicTo(cutCurvePos2X, holeAnchorHigh, cutCurveControl2X, holeAnchorMid, cutCurvePos2X, holeAnchorLow);
                    can.drawPath(path, sideHolePaint);


                    sideHolePaint.setColor(0xFFFFFFFF);
                    sideHolePaint.setStrokeWidth(holeLineWidth2);
                    path.moveTo(cutCurvePos1X, holeAnchorHigh);
                    path.cubicTo(cutCurvePos1X, holeAnchorHigh, cutCurveControl1X, holeAnchorMid, cutCurvePos1X, holeAnchorLow);
                    path.moveTo(cutCurvePos2X, holeAnchorHigh);
                    path.cubicTo(cutCurvePos2X, holeAnchorHigh, cutCurveControl2X, holeAnchorMid, cutCurvePos2X, holeAnchorLow);
                    can.drawPath(path, sideHolePaint);
                    holeIndex++;
                    counterTwo++;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Left edge x of slot index counter: scaled xShift, plus counter+1 truncated steps, plus half
     * the side margin truncated. At density 1 with margin 50, counter 0 gives 209 and counter 1
     * gives 293, before the gap and odd-count adjustments made by the callers.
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

    /**
     * Uses the same widened rectangle as drawForeground but draws no clipping, only the second
     * bitmap.
     */
    @Override
    public void drawBackground(ICanvas c, RectF r, RectF clipRect, float innerPadding, float outerLeftPadding, float outerTopPadding, float outerRightPadding) {
        RectF newRect = new RectF(r);
        newRect.top -= yShift;
        newRect.left -= xShift;
        c.drawBitmap(mBmpFoldBackground, mBmpBackgroundRectSrc, newRect, null);
    }
}
