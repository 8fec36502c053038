/*
 * Leaves all drawing to the listener given at construction and keeps redrawing frame after frame
 * for as long as that listener returns true.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class ViewTools extends View
{
    ListenerOnDrawTools mListener;

    public ViewTools(Context context, ListenerOnDrawTools listener)
    {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The listener must not be null; a false return ends the redraw loop.
        if(mListener.onDrawTools(canvas))
        {
            invalidate();
        }
    }

    public interface ListenerOnDrawTools
    {
        boolean onDrawTools(Canvas canvas);
    }

    public interface ListenerTools
    {
        void drawTools();
    }
}
