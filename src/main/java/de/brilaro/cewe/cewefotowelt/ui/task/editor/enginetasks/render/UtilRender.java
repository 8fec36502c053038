/*
 * Draws a bitmap onto an ICanvas centred, tilted in perspective, or as a warped side frame. Each
 * warp is an Android Matrix built by setPolyToPoly from four corner pairs scaled by the project
 * height and wrapped in an AndroidMatrix. mapPointX then maps an x on the top edge through that
 * matrix to find where a cut line or the bitmap's right edge lands.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;

import de.brilaro.wdg.android.AndroidMatrix;
import de.brilaro.wdg.android.AndroidXfermode;

public class UtilRender {

    /**
     * Maps (pointX, 0) in place and returns the new x, so under perspective the result describes
     * the top edge only.
     */
    private static float mapPointX(IMatrix matrix, float pointX) {
        float[] pointsArray = new float[]{pointX, 0};
        matrix.mapPoints(pointsArray);
        return pointsArray[0];
    }

    private static IMatrix getTiltMatrix(float prjWidth, float prjHeight) {
        Matrix tmp = new Matrix();

        // Height 1000 gives offset 120: the right edge shrinks to run from y 120 to 880 while the
        // left edge keeps full height.
        float offset = prjHeight * 0.12f;

        float[] src = new float[]{0, 0, prjWidth, 0, 0, prjHeight, prjWidth, prjHeight};
        float[] dst = new float[]{0, 0, prjWidth, offset, 0, prjHeight, prjWidth, prjHeight - offset};

        tmp.setPolyToPoly(src, 0, dst, 0, 4);

        float[] matrixValues = new float[16];
        tmp.getValues(matrixValues);

        return new AndroidMatrix(matrixValues);
    }

    private static IMatrix getTiltSideFrameMatrix(float prjWidth, float prjHeight) {
        Matrix tmp = new Matrix();

        // With height 1000 the source bottoms at y 930 (left) and 710 (right) go to 1017.5 and
        // 1072.5, and the top-right corner is lifted to -650 while the top-left drops to 24.
        float sideOffsetLeft = prjHeight * 0.07f;
        float sideOffsetRight = prjHeight * 0.29f;

        float[] src = new float[]{0, 0, prjWidth, 0, 0, prjHeight - sideOffsetLeft, prjWidth, prjHeight - sideOffsetRight};
        float[] dst = new float[]{
                0, prjHeight * 0.024f,
                prjWidth, -(prjHeight * 0.65f),
                0, prjHeight + sideOffsetLeft * 0.25f, prjWidth, prjHeight + sideOffsetRight * 0.25f
        };

        tmp.setPolyToPoly(src, 0, dst, 0, 4);

        float[] matrixValues = new float[16];
        tmp.getValues(matrixValues);

        return new AndroidMatrix(matrixValues);
    }

    public static void renderTiltedImageSideFrame(ICanvas canvas, IBitmap bmp, int bmpWidth, int bmpHeight, float rightOffset) {
        IMatrix matrix = getTiltSideFrameMatrix(bmpWidth, bmpHeight);
        IPaint bmpPaint = canvas.getGraphics().createPaint();
        bmpPaint.setFilterBitmap(true);

        IPaint eraserPaint = canvas.getGraphics().createPaint();
        PorterDuffXfermode androidXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        eraserPaint.setXfermode(new AndroidXfermode(androidXfermode));

        // Starts transparent; everything right of rightOffset is then cleared so only the left
        // strip gets warped.
        IBitmap frameBmp = canvas.getGraphics().createBitmap(bmpWidth, bmpHeight);
        frameBmp.eraseColor(0);
        ICanvas frameBmpCanvas = canvas.getGraphics().createCanvas(frameBmp);
        frameBmpCanvas.drawBitmap(bmp, 0, 0, bmpPaint);
        frameBmpCanvas.drawRect(rightOffset, 0, bmpWidth, bmpHeight, eraserPaint);

        // Clears the target up to where rightOffset lands after the warp, measured on the top
        // edge, before the strip is drawn over it.
        canvas.drawRect(0, 0, mapPointX(matrix, rightOffset), bmpHeight, eraserPaint);
        canvas.drawBitmap(frameBmp, matrix, bmpPaint);
    }

    public static void renderTiltedImage(ICanvas canvas, IBitmap bmp, int canvasWidth, int canvasHeight) {
        float bmpWidth = canvasWidth * 1.0f;
        float bmpHeight = canvasHeight * 1.0f;

        IMatrix matrix = getTiltMatrix(bmpWidth, bmpHeight);

        // Right edge of the bitmap after tilting, on the top row; half of it and half the bitmap
        // height centre the warped image on the canvas middle under the 0.72 by 0.9 scale.
        float newBmpWidth = mapPointX(matrix, bmp.getWidth());
        canvas.translate(canvasWidth / 2, canvasHeight / 2);
        canvas.scale(0.72f, 0.9f);
        canvas.translate(-newBmpWidth / 2.0f, -bmp.getHeight() / 2.0f);

        IPaint bmpPaint = canvas.getGraphics().createPaint();
        bmpPaint.setFilterBitmap(true);

        canvas.drawBitmap(bmp, matrix, bmpPaint);
    }

    public static void renderCenteredImage(ICanvas canvas, IBitmap bmp, int canvasWidth, int canvasHeight) {
        // canvasWidth / 2 is integer division: width 101 with a 50 px bitmap gives 50 - 25 = 25.
        float addX = canvasWidth / 2 - bmp.getWidth() / 2.0f;
        float addY = canvasHeight / 2 - bmp.getHeight() / 2.0f;
        IPaint bitmapPaint = canvas.getGraphics().createPaint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        canvas.drawBitmap(bmp, addX, addY, bitmapPaint);
    }

}
