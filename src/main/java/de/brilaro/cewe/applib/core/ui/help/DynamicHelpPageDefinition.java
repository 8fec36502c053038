package de.brilaro.cewe.applib.core.ui.help;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 *
 * Defines a page that can be shown by de.brilaro.cewe.applib.core.ui.help.DynamicHelpView.
 * Extend it to add highlights, hint texts, or implement drawHighlight to draw your own stuff.
 */
public abstract class DynamicHelpPageDefinition {


    private int mHelpTextRes;

    /**
     * The private no-arg constructor means subclasses must pass a help text resource.
     */
    private DynamicHelpPageDefinition() {

    }

    public DynamicHelpPageDefinition(int helptextres) {
        mHelpTextRes = helptextres;
    }

    /**
     * The returned value is a string resource id, not text.
     */
    public int getHelpTextRes() {
        return mHelpTextRes;
    }

    /**
     *
     * Return the boundaries of the area that should be highlighted.
     *
     * @return The area which should be highlighted.
     */
    public abstract RectF getHighlightBoundaries();

    /**
     *
     * Implement this method to draw additional stuff on the
     * dynamic help view.
     *
     * @param canvas The canvas on what should be drawn
     * @param paint  The paint as suggestion of what paint eventually
     *               could be used to draw that stuff.
     */
    public abstract void drawHighlight(Canvas canvas, Paint paint);
}
