/*
 * Dialog button listener that dismisses the dialog whose button was clicked; it serves as the
 * migration status dialog's OK button.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.OnClickListener;

class GooglePhotosDismissListener implements OnClickListener
{

	final GooglePhotosMigrationRunnable owner;

	GooglePhotosDismissListener(GooglePhotosMigrationRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(Dialog dialog)
	{
		dialog.dismiss();
	}
}
