/*
 * Asks the user to confirm cancelling a transfer in an AlertDialog whose two buttons and cancel
 * action all default to simply cancelling the dialog. Callers replace those actions through the
 * setters. The dialog is built in the constructor with the defaults, so show rebinds both buttons
 * and the cancel listener to whatever the fields hold at that moment.
 */
package de.brilaro.cewe.applib.print.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.brilaro.cewe.applib.print.R;

public class AbortTransferDialog {
	
	private AlertDialog mAlertDialog;
	
	public AbortTransferDialog(Context ctx) {
		// Field initializers run before this body, so the default listeners are already set when
		// they are passed here. The yes text goes to the negative button and the no text to the
		// positive one.
		mAlertDialog = new AlertDialog.Builder(ctx)
				.setTitle(R.string.cancel)
				.setMessage(R.string.order_msg_cancel_confirm)
				.setCancelable(true)
				.setNegativeButton(R.string.yes, mAbortNegativeListener)
				.setPositiveButton(R.string.no, mAbortPositiveListener)
				.setOnCancelListener(mAbortCancelListener)
				.create();
	}
	
	private DialogInterface.OnClickListener mAbortPositiveListener = (di, which) -> {
		di.cancel();
	};

	private DialogInterface.OnClickListener mAbortNegativeListener = (di, which) -> {
		di.cancel();
	};

	private DialogInterface.OnCancelListener mAbortCancelListener = (di) -> {
		di.cancel();
	};
	
	/**
	 * The setters only change fields, so a listener set after show takes effect only when show is
	 * called again.
	 */
	public void show() {
		
		mAlertDialog.show();
		
		// rebind the buttons to the current listeners
		mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.getText(), mAbortPositiveListener);
		
		mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
				.getText(), mAbortNegativeListener);
		
		mAlertDialog.setOnCancelListener(mAbortCancelListener);
	}
	
	public void setPositiveListener(DialogInterface.OnClickListener l) {
		mAbortPositiveListener = l;
	}
	
	public void setNegativeListener(DialogInterface.OnClickListener l) {
		mAbortNegativeListener = l;
	}
	
	public void setCancelListener(DialogInterface.OnCancelListener l) {
		mAbortCancelListener = l;
	}
}
