/*
 * Transparent view that hands its canvas to the attached DnDContext on every draw pass, which
 * paints the current drag source's preview only while a drag is running and not yet completed.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * this class is a transparent view for drawing the current dnd-preview.<br>
 *
 */
public class DnDPainterView extends View {
    private DnDContext _context;

    public DnDPainterView(Context context) {
        super(context);
    }


    public void setDnDContext(DnDContext dnd) {
        _context = dnd;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Until setDnDContext is called, nothing is drawn.
        if (_context != null){
            _context.dispatchDnDPreviewDraw(canvas);
        }
    }

}
