/*
 * Runs the cable-transfer screen: it keeps an embedded Jetty server and a DFMAccessory USB link
 * alive while the activity is in the foreground, and it reacts to their callbacks. onResume
 * registers the USB receiver, starts the server if it is stopped and opens the accessory. onPause
 * closes the accessory, hands stopJetty to a separate thread and unregisters the receiver, so each
 * pause undoes what the last resume did. Server callbacks report the order, each image and the end
 * of the transfer, and they post their UI changes with runOnUiThread. A detach event closes
 * everything and finishes the task, while transferEnded moves on to TransferSuccessActivity.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa.DFMAccessory;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa.DFMAccessoryBroadcastReceiver;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa.DFMAccessoryCallbackHandler;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.webserver.Jetty;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.webserver.TransferJettyCallback;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class TransferActivity extends AppCompatActivity implements DFMAccessoryCallbackHandler, TransferJettyCallback
{
	private final static String LOG_TAG = TransferActivity.class.getSimpleName();

	/**
	 * True while no server is started. Only startJetty and stopJetty read or change it, and both
	 * are synchronized on this activity, so a stop on the pause thread and a start on the UI
	 * thread see the same value.
	 */
	private boolean jettyNotRunning = true;
	private BroadcastReceiver receiver;
	private DFMAccessory dfmAccessory;
	/**
	 * Set only after a permission grant has been handled, and never cleared here, so from then on
	 * every openAccessory call replaces the current DFMAccessory instead of keeping it.
	 */
	private boolean accessoryAttached = false;

	private Jetty jetty;

	private TextView mTransferStatus;
	private TextView mTransferCodeTitle;
	private TextView mTransferCode;
	private ProgressBar mProgressBar;

	private DfmOrder mOrder;

	/**
	 * Holds the thread that ThreadUtils.switchThread returned for the pending stopJetty. onResume
	 * interrupts it, and it is passed back into the next switchThread call.
	 */
	private Thread mCrappyJettyStopperThread;

	/**
	 * Incremented outside runOnUiThread, so the atomic type keeps the count correct whatever
	 * thread the callback arrives on.
	 */
	AtomicInteger mNumImagesTransferred = new AtomicInteger();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transfer);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mTransferStatus = findViewById(R.id.transferStatus);
		mTransferCodeTitle = findViewById(R.id.transferCodeTitle);
		mTransferCode = findViewById(R.id.transferCode);
		mProgressBar = findViewById(R.id.transferProgressBar);
		// tint the indeterminate progress spinner white

		mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		mTransferCodeTitle.setVisibility(View.GONE);
		mTransferCode.setVisibility(View.GONE);

		// The server is started here and again in onResume, and the jettyNotRunning flag turns the
		// second call on first launch into a no-op.
		startJetty();

		// The receiver is only created here; registerUsbReceiver in onResume is what makes it
		// receive broadcasts.
		receiver = new DFMAccessoryBroadcastReceiver(this);

		// Sends the launching intent down the same path as later intents, so a start caused by a
		// permission result or a detach is acted on at once.
		onNewIntent(getIntent());

	}

	protected void finishTask()
	{
		// On API 21 and up, finishAndRemoveTask also removes the task; older versions only finish
		// this activity.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		} else {
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		AbsActivityCewe.registerOnResume();

		super.onResume();

		// Registered in onResume and unregistered in onPause, so detach and permission broadcasts
		// reach this activity only while it is in the foreground.
		registerUsbReceiver();

		if (mCrappyJettyStopperThread != null)
		{
			// cancel a pending stop from a previous pause
			mCrappyJettyStopperThread.interrupt();
		}

		// starts jetty only if it is not running
		startJetty();

		// If onPause closed the accessory, dfmAccessory is null and this call reopens it; once a
		// grant has been handled, the instance is replaced regardless.
		openAccessory();

		mTransferStatus.setText(R.string.please_wait);
	}

	@Override
	protected void onPause()
	{
		AbsActivityCewe.registerOnPause();
		super.onPause();

		// Closes the accessory and sets it to null, so the next onResume builds a fresh one
		// through openAccessory.
		closeAccessory();

		// Stop the jetty server on a separate thread, which is interrupted if we resume
		mCrappyJettyStopperThread = ThreadUtils.switchThread(mCrappyJettyStopperThread, this::stopJetty);

		unregisterUsbReceiver();
	}

	@Override
	public void onBackPressed()
	{
		// Back button is not allowed to be pressed!
		Log.d(LOG_TAG, "Back pressed, doing nothing");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		String action = intent.getAction();
		Log.d(LOG_TAG, "onNewIntent()");

		// The two actions are distinct strings, so at most one branch runs, and a missing
		// permission extra counts as denied.
		if (DFMAccessory.ACTION_USB_PERMISSION.equals(action)) {
			UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
			boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
			Log.d(LOG_TAG, "Received USB Permission event (" + (permission ? "granted" : "denied") + ")");
			accessoryAttached(accessory, permission);
		}
		if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
			Log.d(LOG_TAG, "Received USB Accessory detached event.");
			accessoryDetached();
		}
	}

	@Override
	public void accessoryAttached(UsbAccessory usbAccessory, boolean permission)
	{
		if (permission)
		{
			openAccessory();
			// Set after the open, so it only affects later openAccessory calls, which from then on
			// always replace the instance.
			accessoryAttached = true;
		}
		else
		{
			Log.i(LOG_TAG, "accessoryAttached() But permission denied, not opening DFMAccessory!");
		}
	}

	@Override
	public void accessoryDetached()
	{
		closeAccessory();

		// Stop jetty on a separate thread
		mCrappyJettyStopperThread = ThreadUtils.switchThread(mCrappyJettyStopperThread, this::stopJetty);

		// Ends the screen directly instead of waiting for transferEnded, so an unplugged cable
		// leaves the flow without showing the success screen.
		finishTask();
	}

	public void openAccessory()
	{
		// A new instance is made when none exists or a grant has been seen; otherwise nothing
		// happens. Any earlier instance is closed before it is replaced.
		if ((dfmAccessory == null) || accessoryAttached)
		{
			closeAccessory();
			Log.d(LOG_TAG, "openAccessory() Creating new DFMAccessory");

			dfmAccessory = new DFMAccessory(this);

			// The returned status is only logged; whatever it is, the new instance stays in
			// dfmAccessory until closeAccessory.
			if(dfmAccessory.open() == DFMAccessory.OpenStatus.CONNECTED) {
				Log.d(LOG_TAG, "openAccessory() DFMAccessory connected!");
			} else {
				Log.w(LOG_TAG, "openAccessory() DFMAccessory open failed!");
			}
		}
	}

	public void closeAccessory()
	{
		if(dfmAccessory != null) {
			Log.i(LOG_TAG, "Closing DFMAccessory");
			dfmAccessory.close();
			// Setting it to null lets the next openAccessory create a new instance even when no
			// grant has been seen.
			dfmAccessory = null;
		}
	}

	@SuppressLint("SetTextI18n")
	private synchronized void startJetty()
	{
		// Without this check, each onResume would construct and start another server and overwrite
		// jetty, leaving the earlier server out of stopJetty's reach.
		if(jettyNotRunning) {
			// The activity is passed as the TransferJettyCallback whose methods are below, along
			// with four port numbers.
			jetty = new Jetty(this, new int[]{49159, 49158, 49157, 49156}, this);
			jetty.start();
			jettyNotRunning = false;
		}
	}

	@SuppressLint("SetTextI18n")
	private synchronized void stopJetty()
	{
		if (jetty != null) {
			jetty.stop();
		}
		// The flag is reset even when no server was ever built, so the next startJetty always
		// creates a fresh one.
		jettyNotRunning = true;
	}

	private void registerUsbReceiver() {
		IntentFilter filter = new IntentFilter(DFMAccessory.ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		// Only these two actions pass the filter, and the receiver itself acts only on the detach
		// action.
		registerReceiver(receiver, filter);
	}

	private void unregisterUsbReceiver() {
		unregisterReceiver(receiver);
	}

	// --
	// TransferJettyCallback

	@Override
	public void transferStarted()
	{
		// runOnUiThread posts the view updates to the main thread, so these callbacks can be
		// called from any thread.
		runOnUiThread(() -> {
			mTransferStatus.setText(R.string.please_wait);
		});
	}


	@Override
	public void onOrderReceived(DfmOrder order)
	{
		runOnUiThread(() -> {
			// mOrder is written on the main thread, and imageTransferred reads it inside its own
			// posted runnable, so runnables posted after this one see the order.
			mOrder = order;
			mTransferCodeTitle.setVisibility(View.VISIBLE);
			mTransferCode.setVisibility(View.VISIBLE);
			mTransferCode.setText(order.getAccessCode());
		});
	}


	@Override
	public void imageTransferred(int imgNo)
	{
		mNumImagesTransferred.incrementAndGet();
		// Example: imgNo 3 of an order with 10 image files fills the string resource with "3" and
		// "10", since both numbers are turned into strings with "" + before formatting.
		runOnUiThread(() -> mTransferStatus.setText(getString(R.string.dfm_cable_transfer_status_foto, "" + imgNo, "" + mOrder.getNumImageFiles())));
	}

	@Override
	public void transferEnded()
	{
		Forked.fork(() -> {

			// The analytics event is sent only for orders without an Xtci order id, and it runs
			// off the main thread inside Forked.fork.
			if (mOrder.getXtciOrderId() == null)
			{
				// Any Throwable from the analytics call or the log line is swallowed, so the
				// success screen still opens.
				try
				{
					AbsApplicationCewe.getAnalytics(this)
									  .eventTransferDfmPrintsWithoutXtci(mOrder.getNumTotalPrints());
					de.brilaro.core.log.Log.d(getClass(), "Images transferred: " + mOrder.getNumImageFiles() + " for " + mOrder.getNumTotalPrints() + " prints");
				}
				catch (Throwable ex)
				{
					// do nothing
				}
			}

			// Back on the main thread, the accessory is closed before leaving, and finish() is
			// used instead of finishTask so the task stays alive for TransferSuccessActivity,
			// which is started just before.
			runOnUiThread(() -> {
				mTransferStatus.setText(R.string.dfm_cable_transfer_completed_info);
				closeAccessory();
				// Show next screen

				Log.d(LOG_TAG, "switching to Success View");
				startActivity(new Intent(getApplicationContext(), TransferSuccessActivity.class));
				finish();
			});
		});
	}
}
