/*
 * Static helpers that forward dismiss and show to a DialogProgress and return what it gives back
 * as a plain Dialog.
 */
package de.brilaro.android.core.ui.dialogs;

public final class DialogProgressDefaults {
    public static Dialog dismiss (DialogProgress extendedDialog){
        return extendedDialog.dismiss();
    }

    public static Dialog show(DialogProgress extendedDialog){
        return extendedDialog.show();
    }
}
