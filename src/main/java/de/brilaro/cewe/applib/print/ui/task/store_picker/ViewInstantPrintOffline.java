/*
 * A centred column with a no-internet title, an explanation, a reload button and a hidden spinner.
 * The owner sets the click listener, calls startReloading when a new attempt begins and
 * stopReloading when it ends. The two calls swap the button and the spinner, so exactly one of
 * them is visible. The view itself neither checks the connection nor starts loading.
 */
package de.brilaro.cewe.applib.print.ui.task.store_picker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.print.R;

/**
 * Shown when the store finder needs the internet and there is none: an explanation and a button
 * to try again (replaced by a spinner while trying).
 */
public class ViewInstantPrintOffline extends LinearLayout {
	private final Button mReload;
	private final ProgressBar mProgress;

	public ViewInstantPrintOffline(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);
		TextView title = new TextView(context);
		title.setText(R.string.error_nointernet_title);
		title.setGravity(Gravity.CENTER);
		addView(title);
		TextView text = new TextView(context);
		text.setText(R.string.error_nointernet);
		text.setGravity(Gravity.CENTER);
		addView(text);
		mReload = new Button(context);
		mReload.setText(R.string.instant_print_offline_reload);
		addView(mReload, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mProgress = new ProgressBar(context);
		// Hidden at first; GONE also frees its space, so the button sits alone under the text.
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setReloadClickListener(View.OnClickListener listener) {
		// A click does not switch to the spinner by itself; the listener has to call
		// startReloading.
		mReload.setOnClickListener(listener);
	}

	public void startReloading() {
		mReload.setVisibility(GONE);
		mProgress.setVisibility(VISIBLE);
	}

	public void stopReloading() {
		mProgress.setVisibility(GONE);
		mReload.setVisibility(VISIBLE);
	}
}
