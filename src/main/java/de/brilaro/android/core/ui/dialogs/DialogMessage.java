/*
 * Dialog with a title and message, given as text or resource id.
 */
package de.brilaro.android.core.ui.dialogs;

public interface DialogMessage extends Dialog<DialogMessage> {
    DialogMessage setTitle(CharSequence title);

    DialogMessage setTitle(int title);

    DialogMessage setMessage(CharSequence message);

    DialogMessage setMessage(int message);
}
