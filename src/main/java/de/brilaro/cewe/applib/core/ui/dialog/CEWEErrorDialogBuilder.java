/*
 * Shows errors through the app's UI controller when one exists for the dialog's context; otherwise
 * it falls back to the inherited default dialog, or to no dialog at all. On the controller path,
 * the retry action and the close action are wrapped so that the close callback learns whether the
 * user chose to retry.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class CEWEErrorDialogBuilder extends DefaultDialogBuilderError {


	@Override
	protected Dialog createDefault() {
		UIController ui = UIController.getInstance(getContext());
		// With no controller, a dialog is built only when the catch-all dialog is enabled;
		// otherwise the caller gets null.
		if (ui == null) {
			if (mEnableCatchAllDialog) {
				return super.createDefault();
			} else {
				return null;
			}
		} else {

			if (mThrowable == null && mErr != null) {
				mThrowable = mErr.asException();
			}

			// Only the retry runnable sets this flag. On dismiss, the listener can then tell a
			// retry, after which another dialog may follow, from a final close.
			final AtomicBoolean retry = new AtomicBoolean(false);
			Runnable runnable;
			if (mRunAgain == null) {
				runnable = null;
			} else {
				runnable = new Runnable() {
					@Override
					public void run() {
						retry.set(true);
						mRunAgain.run();
					}
				};
			}

			Dialog.ListenerOnDismiss personalListener = new Dialog.ListenerOnDismiss() {
				@Override
				public void onDismiss(Dialog dlg, boolean cancelled) {
					boolean isLastDialog = !retry.get();

					if (mRunClose != null) {
						mRunClose.run(isLastDialog);
					}
				}
			};


			return DefaultFutureManager.showExceptionDialog(mContext, mEnableCatchAllDialog, mThrowable, runnable,
					() -> {},
					personalListener);
		}
	}
}
