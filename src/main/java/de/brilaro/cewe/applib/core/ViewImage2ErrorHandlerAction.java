/*
 * Wraps another error handler: each tap on a failed image is logged at info level, then the same
 * arguments are passed on unchanged. The delegate may be null, in which case only the log entry is
 * written.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;

import org.slf4j.LoggerFactory;

import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.views.ViewImage2;
import std.Err;

/**
 * What happens when the user taps an image that failed to load: the error is logged for the crash
 * reports, then the framework's handling (explain the error, offer to reload) runs.
 */
public class ViewImage2ErrorHandlerAction implements ViewImage2.ErrorHandlerAction {
	private final ViewImage2.ErrorHandlerAction mDelegate;

	public ViewImage2ErrorHandlerAction(ViewImage2.ErrorHandlerAction delegate) {
		mDelegate = delegate;
	}

	@Override
	public void onClickedError(Context ctx, Err<?> err, ISourceNameProvider sourceNameProvider, Runnable tryReloadCurrentImage) {
		// The error reaches the log through its string form.
		LoggerFactory.getLogger(ViewImage2ErrorHandlerAction.class).info("image error clicked: {}", err);
		// With no delegate the tap is only logged, and the reload callback is never run.
		if (mDelegate != null) {
			mDelegate.onClickedError(ctx, err, sourceNameProvider, tryReloadCurrentImage);
		}
	}
}
