/*
 * A frame layout whose child view is built by a callable in the UI controller's async initializer
 * and then added through main.run. A condition is signalled once building ends, successfully or
 * not, so callers can poll isLoaded or block in getContent until the content is ready.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;

import java.util.concurrent.Callable;

public class AsyncViewFrame extends FrameLayout {

	protected SimpleCondition mLoaded = new SimpleCondition();
	protected View mContent;

	public AsyncViewFrame(Context context, Callable<View> call) {
		super(context);

		UIController.asyncViewInit(() -> {
			try {
				// If the callable throws, the condition is still signalled, so getContent returns
				// null.
				final View view = mContent = call.call();
				main.run(() ->  addView(view));
				mLoaded.signal();
			} catch (Exception e) {
				Log.e(getClass(), "Error in init", e);
				e.printStackTrace();
				mLoaded.signal();
			}
		});

	}

	public boolean isLoaded() {
		return mLoaded.isSignaled();
	}

	public View getContent() throws InterruptedException {
		mLoaded.await();
		return mContent;
	}
}
