/*
 * Dialog with custom content and a settable title.
 */
package de.brilaro.android.core.ui.dialogs;

public interface DialogContent extends Dialog<DialogContent> {
    DialogContent setTitle(CharSequence title);

    DialogContent setTitle(int titleRes);
}
