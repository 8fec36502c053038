/*
 * Owners must forward their view's attach and detach events. Each attach starts a chain in which
 * checkLayoutState reposts itself to the main looper every checkInterval milliseconds. The chain
 * ends at the first check after detach, or once the weakly held view is gone. Subclasses override
 * runLayoutStateCheck to skip measuring on some passes and onLayoutStateChanged, which fires only
 * when settled changes.
 */
package de.brilaro.cewe.applib.core.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Polls the global visible rect of a view on the main looper while it is attached.
 * onLayoutStateChanged(true) is called once the rect stayed non-empty and unchanged for
 * settlednessMinimum checks in a row, onLayoutStateChanged(false) when it changes again
 * or the view is detached.
 */
public class LayoutSettledChecker {
	protected int settlednessCounter = 0;
	protected int settlednessMinimum =  5;
	protected int checkInterval = 50;
	/**
	 * Starts at a value no real measurement is expected to produce, so the first check counts as a
	 * change.
	 */
	protected Rect trashRect = new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
	protected boolean attached;
	protected boolean settled;
	protected WeakReference<View> hostView;

	public LayoutSettledChecker(int interval, View hostView) {
		checkInterval = interval;
		this.hostView = new WeakReference<>(hostView);
	}

	public LayoutSettledChecker(View hostView) {
		this.hostView = new WeakReference<>(hostView);
	}

	public void onAttachedToWindow()  {
		attached = true;
		checkLayoutState();
	}

	public void onDetachedFromWindow() {
		attached = false;
		checkLayoutState();
	}


	public boolean isCurrentlySettled() {
		return settled;
	}

	public boolean isViewAttached() {
		return attached;
	}

	protected void checkLayoutState(){
		// Returning without reposting ends the polling chain.
		if(!attached) {
			if(settled) {
				settled = false;
				onLayoutStateChanged(settled);
			}
			return ;
		}

		if(runLayoutStateCheck()) {
			final View host = hostView.get();
			// Also returns before reposting, so polling stops for good once the view has been
			// collected.
			if(host==null){
				// View is no longer available
				return;
			}

			// A new Rect for each check keeps the previous measurement intact for the comparison.
			Rect oldRect = trashRect;
			trashRect = new Rect();

			View hostView = host;
			hostView.getGlobalVisibleRect(trashRect);
			boolean rectSettled = (!trashRect.isEmpty()) && trashRect.equals(oldRect);

			if(!rectSettled) {
				settlednessCounter = 0;
				if(settled) {
					settled = false;
					onLayoutStateChanged(settled);
				}
			} else {
				settlednessCounter ++;
				// With the defaults, the rect must hold for five checks after the first
				// measurement, about 250 ms at 50 ms per check. The counter then restarts at 0, so
				// a steady rect keeps counting, but only the first transition notifies.
				if(settlednessCounter >= settlednessMinimum) {
					settlednessCounter = 0;
					if(!settled) {
						settled = true;
						onLayoutStateChanged(settled);
					}
				}
			}
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(LayoutSettledChecker.this::checkLayoutState, checkInterval);
	}

	/**
	 * Returning false skips measuring on this pass while polling continues.
	 */
	protected boolean runLayoutStateCheck(){
		return true;
	}

	protected void onLayoutStateChanged(boolean settled) {
	}
}
