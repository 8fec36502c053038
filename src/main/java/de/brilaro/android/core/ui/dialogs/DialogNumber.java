/*
 * Dialog whose picked number can be read back.
 */
package de.brilaro.android.core.ui.dialogs;

public interface DialogNumber extends Dialog<DialogNumber> {
    int getValue();
}
