/*
 * Dialog that shows a list of items and reports the one clicked.
 */
package de.brilaro.android.core.ui.dialogs;

public interface DialogArray extends Dialog<DialogArray> {
}
