/*
 * Contract for painting decorations around a page group on a canvas of type C. It exposes the
 * space it needs on each side and a mode for filling the area outside the product rect. The caller
 * selects the group with setProjectGroup and then brackets its own content drawing with the two
 * draw calls.
 */
package de.brilaro.cewe.render;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Draws the artwork around a project group (frame, shadows, product specific decorations). The
 * editor reserves the paddings around the group for it, calls {@link #drawBackground} before the
 * group content and {@link #drawForeground} after it. The meaning of the four float arguments is
 * specific to the drawer implementation.
 *
 * @param <C> the canvas type
 */
public interface IArtworkDrawer<C> {

    /**
     * How the region between the visible bounds and the inner (product) rect is filled.
     */
    enum ClippingMode {
        /** Filled with the opaque background pattern/color. */
        SOLID_COLOR,
        /** Cleared to transparent. */
        TRANSPARENT
    }

    /**
     * Receives both the visible bounds and the inner product rect; the band between them is filled
     * according to the current clipping mode.
     */
    void drawBackground(C canvas, RectF visible, RectF inner, float a, float b, float c, float d);

    void drawForeground(C canvas, RectF visible, RectF inner, float a, float b, float c, float d);

    /**
     * Selects the group that is drawn next.
     *
     * @param id    the group
     * @param value an implementation specific value (page number, rotation, ppi)
     */
    void setProjectGroup(GroupId id, int value);

    /**
     * The four padding getters give the space to reserve on each side; unlike the rects, they are
     * whole numbers.
     */
    int getPaddingLeft();

    int getPaddingTop();

    int getPaddingRight();

    int getPaddingBottom();

    /**
     * The mode set here is the one getClippingMode reports.
     */
    void setClippingMode(ClippingMode mode);

    ClippingMode getClippingMode();
}
