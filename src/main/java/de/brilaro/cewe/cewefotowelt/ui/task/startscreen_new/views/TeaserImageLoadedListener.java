/*
 * Reveals a teaser once its image delivers its first small bitmap, making it visible and animating
 * it in on the main thread; later small-image callbacks and all full-image callbacks do nothing.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.graphics.Bitmap;
import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;

class TeaserImageLoadedListener implements ViewResourceImage.OnImageLoaded {
    final ViewTeaser teaser;
    boolean first;

    TeaserImageLoadedListener(ViewTeaser teaser) {
        this.teaser = teaser;
        this.first = true;
    }

    @Override
    public void onSmallImageLoaded(ViewResourceImage source, Bitmap bmp) {
        if (first) {
            main.run(() -> {
                        teaser.setVisibility(View.VISIBLE);
                        UtilAnimation.animateAppearance(teaser);
                    }
            );
            // Cleared after scheduling, so a repeated small-image callback does not re-run the
            // animation.
            first = false;
        }
    }

    @Override
    public void onFullImageLoaded(ViewResourceImage source, Bitmap image) {

    }
}
