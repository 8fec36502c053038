/*
 * Horizontal scroll view that passes each scroll change on to any number of registered listeners
 * through the ScrollViewListenerItf contract. Listeners are kept in a plain list. The platform's
 * onScrollChanged callback runs the superclass logic first, then calls every listener in the order
 * it was added.
 */
package de.brilaro.android.views.scrollviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class FixedHorizontalScrollView extends HorizontalScrollView implements ScrollViewListenerItf{

    public FixedHorizontalScrollView(Context context) {
        super(context);
    }

    public FixedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedHorizontalScrollView(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
    }

    // keep instances of listeners
    protected List<ScrollChangedListener> mOnScrollChangedListeners = new ArrayList<>();

    @Override
    public void addOnScrollChangedListener(ScrollChangedListener listener) {
        // Duplicates are kept, so a listener added twice is called twice per scroll change.
        mOnScrollChangedListeners.add(listener);
    }

    @Override
    public void removeScrollChangedListener(ScrollChangedListener listener) {
        // Removes only the first matching entry; a listener that was never added is ignored.
        mOnScrollChangedListeners.remove(listener);
    }

    @Override
    public void clearScrollChangedListeners() {
        mOnScrollChangedListeners.clear();
    }

    // invoke listener for event
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Adding or removing listeners from inside a callback changes the list during this loop,
        // which makes the ArrayList iterator throw ConcurrentModificationException.
        for (ScrollViewListenerItf.ScrollChangedListener listener : mOnScrollChangedListeners)
            listener.onScrollChanged(x, y, oldx, oldy);
    }
}
