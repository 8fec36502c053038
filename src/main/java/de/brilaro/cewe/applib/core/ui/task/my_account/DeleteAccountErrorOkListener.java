/*
 * OK-button handler for the message shown when account deletion fails with error code 20. A click
 * only dismisses that message.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.OnClickListener;

class DeleteAccountErrorOkListener implements OnClickListener {
    final DeleteAccountCallback callback;

    DeleteAccountErrorOkListener(DeleteAccountCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(Dialog dialog) {
        dialog.dismiss();
    }
}
