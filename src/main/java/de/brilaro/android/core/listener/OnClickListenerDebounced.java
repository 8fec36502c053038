package de.brilaro.android.core.listener;

import android.view.View;

import java.util.Date;

/**
 * This class ignores click events, fired up in a short time frame (300ms) to avoid
 * unexpected behaviour
 */
public abstract class OnClickListenerDebounced implements View.OnClickListener{

    private static final long TIME_TO_DEBOUNCE = 300;
    long mTime = 0;


    @Override
    public void onClick(View v) {
        long newTime = new Date().getTime();

        // A click passes when none has passed yet or more than 300 ms have gone by since the last
        // one that passed; ignored clicks do not move the window, so 0, 250, 310 ms lets through
        // the clicks at 0 and 310.
        if (mTime == 0 || (newTime - mTime) > TIME_TO_DEBOUNCE) {
            mTime = newTime;
            onClickDebounced(v);
        }

    }

    protected abstract void onClickDebounced(View v);
}
