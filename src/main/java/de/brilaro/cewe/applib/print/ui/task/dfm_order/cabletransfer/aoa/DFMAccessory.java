/*
 * Finds the USB accessory whose manufacturer and model match two fixed strings, asks the user for
 * permission when needed, opens it and starts a UsbMuxManager on input and output streams over the
 * same file descriptor. open reports the outcome as an OpenStatus, and only CONNECTED leaves the
 * object open. Calling open again while open only resumes the mux. close stops the mux and closes
 * the stream and the descriptor, after which open can connect again.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DFMAccessory class
 *
 * Implements the communication to the DigifotoMaker.
 * The Android application is configured as an Accessory for the DFM.
 *
 * Implements a TCP/IP Multiplexer over Accessory.
 */

public class DFMAccessory {

	/**
	 * Action of the permission-result broadcast requested in open; TransferActivity filters for it
	 * and handles it in onNewIntent.
	 */
	public static final String ACTION_USB_PERMISSION = "st.hertz.usbtransferdemo.MainActivity.action.USB_PERMISSION";

	private static final String LOG_TAG = "DFMAccessory";

	public enum OpenStatus { CONNECTED, REQUESTING_PERMISSION, NO_ACCESSORY, NO_PARCEL }

	private static final String ACC_MANUF = "HERTZ Systemtechnik GmbH";
	private static final String ACC_MODEL = "DigifotoMaker-Transferapp";

	private UsbManager usbManager;
	private Context context;

	private FileOutputStream accOutputStream;

	private ParcelFileDescriptor parcelFileDescriptor;

	private boolean isOpen;

	private UsbMuxManager muxManager;

	private DFMAccessory() {
	}

	public DFMAccessory(Context context) {
		this();

		isOpen = false;
		this.context = context;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public OpenStatus open() {

		// A second open on a connected instance does not touch the descriptor; it only resumes the
		// existing mux.
		if(isOpen) {
			muxManager.resume();
			return OpenStatus.CONNECTED;
		}

		UsbAccessory accessory = findOurAccessory(usbManager.getAccessoryList());

		if(accessory == null) {
			Log.i(LOG_TAG, "open() No Accessory detected");
			return OpenStatus.NO_ACCESSORY;
		}

		if (!usbManager.hasPermission(accessory)) {
			// The answer arrives later as a broadcast with ACTION_USB_PERMISSION, so this call
			// returns without opening anything.
			PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
			Log.i(LOG_TAG, "open() Requesting USB permission");
			usbManager.requestPermission(accessory, permissionIntent);

			return OpenStatus.REQUESTING_PERMISSION;
		}

		parcelFileDescriptor = usbManager.openAccessory(accessory);

		if(parcelFileDescriptor == null) {
			Log.w(LOG_TAG, "open() Couldn't get any ParcelDescriptor");
			return OpenStatus.NO_PARCEL;
		}

		// Both streams wrap the same descriptor: only the output stream is kept in a field, and
		// the input stream is handed to the mux alone.
		accOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());

		if(muxManager != null) {
			Log.e(LOG_TAG, "There is another UsbMuxManager which hasn't been removed propertly!");
			muxManager.stop();
		}

		muxManager = new UsbMuxManager(new FileInputStream(parcelFileDescriptor.getFileDescriptor()), accOutputStream);
		muxManager.start();

		isOpen = true;

		Log.i(LOG_TAG, "open() Opened Accessory "+ACC_MANUF+" "+ACC_MODEL);

		return OpenStatus.CONNECTED;
	}

	public void close() {

		if(!isOpen) {
			Log.d(LOG_TAG, "Accessory not opened");
			return;
		}

		// Cleared first so that a repeated close returns early; each IOException is ignored so
		// that the descriptor is still closed after a failed stream close.
		isOpen = false;

		Log.d(LOG_TAG, "Closing UsbMuxManager..");
		muxManager.stop();
		muxManager = null;

		try {
			Log.d(LOG_TAG, "Closing Accessory Output Stream..");
			accOutputStream.close();
		} catch(IOException ignored) {}

		try {
			Log.d(LOG_TAG, "Closing ParcelFileDescriptor..");
			parcelFileDescriptor.close();
		} catch(IOException ignored) {}
	}

	private boolean isOurAccessory(UsbAccessory accessory) {
		// Putting the constant first means a null manufacturer or model simply does not match.
		return ACC_MANUF.equals(accessory.getManufacturer()) && ACC_MODEL.equals(accessory.getModel());
	}

	private UsbAccessory findOurAccessory(UsbAccessory[] accessories) {

		// getAccessoryList returns null when nothing is attached, and otherwise the first match in
		// the list wins.
		if(accessories == null)
			return null;

		for (UsbAccessory accessory : accessories) {
			if (isOurAccessory(accessory)) {
				return accessory;
			}
		}
		return null;
	}

}
