package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

/**
 * A DialogBuilder helps to create message dialogs.
 */
public interface DialogBuilderMessage<DB extends DialogBuilderMessage> extends DialogBuilder<DB, DialogMessage> {
    /**
     * Creates the dialog and does not open it.
     * @return created dialog, but never null.
     */
    DialogMessage create();

    /**
     * @param cancelable whether back and a touch outside close the dialog
     */
    DB setCancelable(boolean cancelable);


    /**
     * Every dialog needs a title and a message.
     * Sets the title of the dialog.
     *
     * @param title Title of the Dialog.
     * @throws NullPointerException if title is null
     */
    DialogBuilderMessage setTitle(TextRes title);

    /**
     * Every dialog needs a title and a message.
     * Sets the message of the dialog.
     *
     * @param message Message of the dialog.
     * @throws NullPointerException if message is null
     */
    DialogBuilderMessage setMessage(TextRes message);


    /**
     * Every dialog needs a title and a message.
     * Sets the title of the dialog as resource id.
     *
     * @param titleRes Resource id of title
     */
    DialogBuilderMessage setTitle(int titleRes);

    /**
     * Every dialog needs a title and a message.
     * Sets the message of the dialog as resource id.
     *
     * @param messageRes Resource id of message
     */
    DialogBuilderMessage setMessage(int messageRes);


    /**
     * Every dialog needs a title and a message.
     * Sets the title of the dialog.
     *
     * @param title Title of the Dialog.
     * @throws NullPointerException if title is null
     */
    DialogBuilderMessage setTitle(CharSequence title);

    /**
     * Every dialog needs a title and a message.
     * Sets the message of the dialog.
     *
     * @param message Message of the dialog.
     * @throws NullPointerException if message is null
     */
    DialogBuilderMessage setMessage(CharSequence message);


    /**
     * Adds a button with a custom label.
     * What the label says is not enforced anywhere, because it depends
     * on your intentions with the button.
     *
     * @param buttonLabel The text of the Button as {@link TextRes}
     * @param listener    The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderMessage addButton(TextRes buttonLabel, OnClickListener listener);

    /**
     * Adds a button with a custom label.
     * What the label says is not enforced anywhere, because it depends
     * on your intentions with the button.
     *
     * @param buttonLabel The text of the Button as resId (see {@link android.app.Activity#getString(int)})
     * @param listener    The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderMessage addButton(int buttonLabel, OnClickListener listener);

    /**
     * Adds a button with a custom label.
     * What the label says is not enforced anywhere, because it depends
     * on your intentions with the button.
     *
     * @param buttonLabel The text of the Button.
     * @param listener    The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderMessage addButton(CharSequence buttonLabel, OnClickListener listener);


    /**
     * Shows a positive button with the string "OK" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderMessage addButtonOk(OnClickListener listener);


    /**
     * Shows a positive button with the string "Yes" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderMessage addButtonYes(OnClickListener listener);

    /**
     * Shows a positive button with the string "No" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderMessage addButtonNo(OnClickListener listener);


    /**
     * Shows a positive button with the string "Close" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderMessage addButtonClose(OnClickListener listener);

    /**
     * Shows a positive button with the string "Cancel" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderMessage addButtonCancel(OnClickListener listener);

    /**
     * Creates an {@link de.brilaro.android.core.ui.dialogs.DialogMessage} with the given Title as {@link TextRes} and message
     * as {@link TextRes}. There is one additional button, whose label comes from the R.strings, called "OK".
     *
     * @param title   The title of the dialog as resId or as {@link TextRes}.
     * @param message The message of the dialog as resId or as {@link TextRes}.
     * @return the created {@link de.brilaro.android.core.ui.dialogs.DialogMessage}.
     * @throws NullPointerException if title or message is null
     */
    DialogMessage createMessageDialog(TextRes title, TextRes message);

    /**
     * Creates an {@link de.brilaro.android.core.ui.dialogs.DialogMessage} with the given Title as {@link TextRes} and message
     * as {@link TextRes}, and two buttons called "No" and "Yes".
     *
     * @param title          The title of the dialog as resId or as {@link TextRes}.
     * @param message        The message of the dialog as resId or as {@link TextRes}.
     * @param negativeButton The {@link OnClickListener} for the "No"-button.
     * @param positiveButton The {@link OnClickListener} for the "Yes"-button.
     * @return the created {@link de.brilaro.android.core.ui.dialogs.DialogMessage}.
     * @throws NullPointerException if title, message, or negativeButton is null
     */
    DialogMessage createNoYesDialog(TextRes title, TextRes message, OnClickListener negativeButton, OnClickListener positiveButton);

    /**
     * Listener is called in any case, when this dialog will be dismissed e.g. by clicking "Cancel" or by clicking "OK"
     * or by clicking outside
     *
     *  @param listener The Listener which gets invoked on Dismiss.
     * @throws NullPointerException if listener is null
     */
    DB setOnDismissListener(Dialog.ListenerOnDismiss<DialogMessage> listener);
}
