/*
 * Forwards USB accessory detach broadcasts to a DFMAccessoryCallbackHandler; every other action,
 * including the permission action that TransferActivity also registers it for, is only logged.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class DFMAccessoryBroadcastReceiver extends BroadcastReceiver {

	private DFMAccessoryCallbackHandler cb;

	private static final String LOG_TAG = DFMAccessoryBroadcastReceiver.class.getSimpleName();

	/**
	 * Leaves cb null, so onReceive only logs a detach.
	 */
	public DFMAccessoryBroadcastReceiver() {};

	public DFMAccessoryBroadcastReceiver(DFMAccessoryCallbackHandler cb) {
		this();
		this.cb = cb;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("DFMBroadcastTransfer", "onReceive() : " + intent.getAction());

		if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
			Log.d(LOG_TAG, "Transfer: Received USB Accessory detached event.");
			if (cb != null) {
				cb.accessoryDetached();
			} else {
				Log.d(LOG_TAG, "Transfer: cb is null.");

			}
		}
	}
}
