/*
 * Immutable fold rectangle given by its four edges as public final fields; toString prints them as
 * left, top, right, bottom, e.g. FoldingRectPosition[0.0, 0.0, 12.5, 300.0].
 */
package de.brilaro.cewe.photoscreen.render;

/**
 * A rectangle (in the drawer's target pixels) where the photoscreen material folds around the
 * frame.
 */
public class FoldingRectPosition {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public FoldingRectPosition(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "FoldingRectPosition[" + left + ", " + top + ", " + right + ", " + bottom + "]";
    }
}
