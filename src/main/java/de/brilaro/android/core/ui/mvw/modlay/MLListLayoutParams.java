/*
 * Layout params for list layouts. They add a viewAdded flag that childAddMeasureLayout sets when
 * it first adds a view, so that a later reuse of the same view is reattached instead of added
 * again.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.views.ModularLayoutParams;

public class MLListLayoutParams extends ModularLayoutParams
{
    boolean viewAdded;

    public MLListLayoutParams(int width, int height)
    {
        super(width, height);
    }

    public MLListLayoutParams(int width, int height, int gravity)
    {
        super(width, height, gravity);
    }

    public MLListLayoutParams(ViewGroup.LayoutParams source)
    {
        super(source);
    }

    public MLListLayoutParams(Context c, AttributeSet attrs)
    {
        super(c, attrs);
    }
}
