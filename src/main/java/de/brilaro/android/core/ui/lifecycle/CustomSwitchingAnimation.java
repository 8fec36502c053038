package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.view.animation.Animation;

/**
 * A view that brings its own animation for appearing/disappearing when the user interface state switches.
 */
public interface CustomSwitchingAnimation {
    /**
     * @return the animation or null for the default one
     */
    Animation getAppearAnimation(Context ctx, boolean forward);

    Animation getDisappearAnimation(Context ctx, boolean forward);
}
