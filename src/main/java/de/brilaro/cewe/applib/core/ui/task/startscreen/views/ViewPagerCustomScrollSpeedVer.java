/*
 * Gives ViewPagerVer a fixed page-scroll duration in the same way as the horizontal variant.
 * setDurationScroll writes an OwnScroller into the private mScroller field declared on the library
 * ViewPager, and that scroller ignores each requested duration in favour of its own.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver.ViewPagerVer;

import java.lang.reflect.Field;

public class ViewPagerCustomScrollSpeedVer extends ViewPagerVer {

    public static final int DEFAULT_SCROLL_DURATION = 200;

    public ViewPagerCustomScrollSpeedVer(Context context) {
        super(context);
    }

    public void setDurationScroll(int durationMillis) {
        try {
            // The field is looked up on ViewPager and written on this instance. Any failure is
            // printed and the current scroller is kept.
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
            super.startScroll(startX, startY, dx, dy, this.durationScrollMillis);
        }
    }
}
