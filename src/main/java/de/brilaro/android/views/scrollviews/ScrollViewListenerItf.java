/*
 * Contract for views that notify several scroll listeners, each receiving the new and the old
 * scroll position.
 */
package de.brilaro.android.views.scrollviews;

public interface ScrollViewListenerItf {

    interface ScrollChangedListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }

    void addOnScrollChangedListener(ScrollChangedListener listener);
    void removeScrollChangedListener(ScrollChangedListener listener);
    void clearScrollChangedListeners();
}
