/*
 * Debounces filtering. Each call to performFiltering cancels any pending request and schedules a
 * new one, so only the text present after a 400 ms pause reaches the base filter, along with its
 * key code in arg1.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An auto-complete field that asks for suggestions only once the user paused typing.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {
	private static final int MSG_FILTER = 1;
	private static final long DELAY_MS = 400;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
		}
	};

	public DelayAutoCompleteTextView(Context context) {
		super(context);
	}

	public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// Keys typed at 0, 100 and 200 ms, for example, give a single filter run at 600 ms, with
		// the text as it was after the last key.
		mHandler.removeMessages(MSG_FILTER);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FILTER, keyCode, 0, text), DELAY_MS);
	}
}
