/*
 * Inherits all message dialog behaviour unchanged from DefaultDialogBuilderMessage.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderMessage;

public class CEWEMessageDialogBuilder extends DefaultDialogBuilderMessage {

}
