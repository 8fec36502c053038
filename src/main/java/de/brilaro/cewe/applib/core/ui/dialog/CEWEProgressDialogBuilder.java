/*
 * Inherits all progress dialog behaviour unchanged from DefaultDialogBuilderProgress.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderProgress;

public class CEWEProgressDialogBuilder extends DefaultDialogBuilderProgress {

}
