/*
 * Forwards every scroll position change to one optional listener after ScrollView has handled it.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    /**
     * Holds a single listener. Setting a new one replaces the old one, and null stops
     * notifications.
     */
    private ScrollViewListener listener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener receives the new and the previous scroll offsets in pixels.
        if(listener != null)
            listener.onScrollChanged(this, l, t, oldl, oldt);
    }

    public void setScrollListener(ScrollViewListener listener) {
        this.listener = listener;
    }

    /**
     * Notified when the scroll position of the view changes.
     */
    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView sv, int x, int y, int oldX, int oldY);
    }
}
