/*
 * Shows the final success screen and sends the user onward. When AbsActivityCewe.isCreated() is
 * true, both buttons open a VIEW intent on this app's own URI, and its two query flags choose
 * where to land; the back key does the same in either case. Otherwise only a close button remains,
 * and a background countdown presses it after ten seconds unless onDestroy interrupts that thread
 * first.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.core.concurrent.Forked;

/**
 * Last screen of DfmOrder task after successful image copy.
 * Lets user go back to beginning/main activity
 */
public class TransferSuccessActivity extends AppCompatActivity
{
	/**
	 * Set only when the countdown is started; onDestroy interrupts it so that finishTask does not
	 * run for a destroyed activity.
	 */
	private Thread mThreadCountDown;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_success);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		TextView button_back_to_beginn = findViewById(R.id.button_back_to_selection);
		Button button_finish = findViewById(R.id.button_finish);

		if (AbsActivityCewe.isCreated())
		{
			// back to beginning
			button_back_to_beginn.setOnClickListener(v -> goToMainActivity(true, false));
			// back to main activity
			button_finish.setOnClickListener(v -> goToMainActivity(false, false));
		}
		else
		{
			button_back_to_beginn.setVisibility(View.GONE);	// Remove the button
			button_finish.setText(R.string.button_close);
			button_finish.setOnClickListener(v -> finishTask());

			// Automatic selection of finish action in 10 seconds

			mThreadCountDown = startCountDown(button_finish, 10, this::finishTask);
		}
	}

	/**
	 * Back always goes through goToMainActivity with go_to_last_uis true, even in the branch that
	 * hides the selection button.
	 */
	@Override
	public void onBackPressed()
	{
		// go to main activity
		goToMainActivity(false, true);
	}

	@Override
	protected void onResume()
	{
		AbsActivityCewe.registerOnResume();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		AbsActivityCewe.registerOnPause();
		super.onPause();
	}

	protected void finishTask()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		} else {
			finish();
		}
	}

	private static Thread startCountDown(TextView textView, int countDown, Runnable afterCountdown)
	{
		// The label is read once, so each tick replaces the suffix instead of stacking it: with
		// countDown 10 the text runs from "label (10)" down to "label (1)", one step per second,
		// and the action runs after about ten seconds.
		CharSequence text = textView.getText();
		return Forked.fork(() -> {
			// An interrupt during sleep lands in the catch below and skips afterCountdown
			// entirely; a countDown of 0 or less skips the loop and runs the action at once.
			try
			{
				for (int i = countDown; i > 0; i--)
				{
					String msg = text + " (" + i + ")";
					main.ran(() -> textView.setText(msg));
					Thread.sleep(1000L);
				}

				// Countdown finished, run the follow-up action
				main.run(afterCountdown);
			}
			catch (InterruptedException e)
			{
				// activity destroyed, nothing to do
			}
		});
	}

	private void goToMainActivity(boolean goToPhotoSelection, boolean goToLastUis)
	{

		//Define the Uri for the intent
		Uri uri = new Uri.Builder()
				.scheme(getString(R.string.app_uri_scheme))
				.authority(getString(R.string.app_uri_host_transfer_complete))
				.appendQueryParameter("go_to_photoselection", Boolean.toString(goToPhotoSelection))
				.appendQueryParameter("go_to_last_uis", Boolean.toString(goToLastUis))
				.build();

		//Run the intent to switch to MainActivity
		Intent gotoIntent = new Intent(Intent.ACTION_VIEW, uri);
		// setPackage limits resolution to this app, so the URI cannot open another app's activity.
		gotoIntent.setPackage(getApplicationContext().getPackageName());
		startActivity(gotoIntent);
		// This screen and its task are closed only after the VIEW intent has been started.
		finishTask();
	}

	@Override
	protected void onDestroy()
	{
		if (mThreadCountDown != null)
		{
			mThreadCountDown.interrupt();
		}

		super.onDestroy();
	}
}
