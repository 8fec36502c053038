package de.brilaro.android.core.concurrent;

import android.view.View;

import de.brilaro.core.concurrent.ThreadUtils;

/*
 * Thread group bound to a view: it is marked destroyed and interrupted when the view is detached
 * from its window.
 */
public class ViewTG extends ExtendedThreadGroup implements View.OnAttachStateChangeListener {
    View mHost;

    public ViewTG(View host) {
        // Registered under the uppermost group rather than the caller's group, and named after the
        // view's class.
        super(ThreadUtils.getUppermostThreadGroup(), host.getClass().getName());
        mHost = host;
        // The group hears about detach and reattach for as long as the view keeps this listener.
        host.addOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Reattaching clears the flag, so actions queued from then on run again.
        destroyed = false;
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        destroyed = true;
        // Interrupts every thread in the group and its subgroups, so blocked work started through
        // fork stops.
        interrupt();
    }
}
