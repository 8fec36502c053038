package de.brilaro.android.core.ui.views.destroyable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import std.Destroyable;

/**
 * A view group that can be destroyed: destroying it destroys its destroyable children.
 */
public abstract class ViewGroupDestroyable extends ViewGroup implements Destroyable {
    private boolean mDestroyed;

    public ViewGroupDestroyable(Context context) {
        super(context);
    }

    public ViewGroupDestroyable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewGroupDestroyable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Destroyable) {
                ((Destroyable) child).destroy();
            }
        }
    }
}
