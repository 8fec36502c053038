/*
 * Click action that receives the dialog it belongs to.
 */
package de.brilaro.android.core.ui.dialogs;

public interface OnClickListener {
    void onClick(Dialog dialog);
}
