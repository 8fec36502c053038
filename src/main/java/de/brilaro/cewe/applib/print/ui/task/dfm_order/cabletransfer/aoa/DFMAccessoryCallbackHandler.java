/*
 * Callbacks that TransferActivity implements for an accessory attach, with its permission result,
 * and for a detach.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa;

import android.hardware.usb.UsbAccessory;

public interface DFMAccessoryCallbackHandler {

	void accessoryAttached(UsbAccessory accessory, boolean permission);
	void accessoryDetached();

}
