/*
 * Extends the library ViewPager so that its page scrolls run for a fixed duration.
 * setDurationScroll swaps the pager's private scroller, found by reflection, for an OwnScroller
 * that replaces every requested duration with its own. Until it is called, the default scroller
 * stays.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerCustomScrollSpeedHor extends ViewPager {

    public static final int DEFAULT_SCROLL_DURATION = 200;

    public ViewPagerCustomScrollSpeedHor(Context context) {
        super(context);
    }

    public void setDurationScroll(int durationMillis) {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new OwnScroller(getContext(), durationMillis));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class OwnScroller extends Scroller {
        private int durationScrollMillis = 1;

        OwnScroller(Context context, int durationScrollMillis) {
            super(context, new DecelerateInterpolator());
            this.durationScrollMillis = durationScrollMillis;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration argument is dropped; for example, after setDurationScroll(200) every
            // scroll takes 200 ms.
            super.startScroll(startX, startY, dx, dy, this.durationScrollMillis);
        }
    }
}
