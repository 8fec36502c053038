/*
 * Single entry point for making legacy drawing objects: matrices, paints, canvases over a bitmap,
 * paths, dash effects and typefaces, plus access to the bitmap factory.
 */
package de.brilaro.wdg;

/**
 * Creates the objects of the legacy drawing API.
 */
public interface WDGFactory {
    WDBitmapFactory getBitmapFactory();
    WDMatrix createMatrix();
    WDMatrix createMatrix(WDMatrix m);
    WDMatrix createMatrix(float[] values);
    WDPaint createPaint();
    WDCanvas createCanvas(WDBitmap bmp);
    WDPath createPath();
    WDPath createPath(WDPath copy);
    WDDashPathEffect createDashPathEffect(float[] intervals, float phase);
    WDTypeface createFromName(String name, int style);
    WDTypeface createFromTypeface(WDTypeface typeface, int style);
    WDTypeface createFromFile(String path);
    /**
     * Called by Xfermode with PorterDuff.Mode.nativeInt; the Object it returns becomes that
     * Xfermode's delegate.
     */
    Object nativeCreateXfermodeDelegate(int id);
    WDColor getColor();
}
