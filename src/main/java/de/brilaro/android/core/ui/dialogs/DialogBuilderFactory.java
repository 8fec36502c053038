package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderNumber;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderProgress;

import java.util.concurrent.Future;

/**
 * This factory implements the logic to resolve all dialog builder instances.
 * Furthermore, simple shortcuts are provided to factory methods.
 * It is ensured that this factory never returns null.
 */
public class DialogBuilderFactory {
    /**
     * Created eagerly, so the defaults are set before any caller can read them.
     */
    private static final DialogBuilderFactory sInstance = new DialogBuilderFactory();

    private Class<? extends DialogBuilderMessage> mDialogBuilderMessage;
    private Class<? extends DialogBuilderError> mDialogBuilderError;
    private Class<? extends DialogBuilderProgress> mDialogBuilderProgress;
    private Class<? extends DialogBuilderContent> mDialogBuilderContent;
    private Class<? extends DialogBuilderArray> mDialogBuilderArray;
    private Class<? extends DialogBuilderNumber> mDialogBuilderNumber;

    /**
     * No default is set for the array builder, so newDialogBuilderArray fails until
     * setDialogBuilderArray has been called.
     */
    private DialogBuilderFactory() {
        mDialogBuilderMessage = DefaultDialogBuilderMessage.class;
        mDialogBuilderError = DefaultDialogBuilderError.class;
        mDialogBuilderProgress = DefaultDialogBuilderProgress.class;
        mDialogBuilderContent = DefaultDialogBuilderContent.class;
        mDialogBuilderNumber = DefaultDialogBuilderNumber.class;
    }

    public DialogBuilderContent newDialogBuilderContent(Context context) {

        // Each call reflectively makes a new instance; the class needs an accessible no-arg
        // constructor.
        try {
            DialogBuilderContent instance = mDialogBuilderContent.newInstance();
            // Only builders that implement ContextContainer get the context; other ones never see
            // it.
            if (instance instanceof ContextContainer) {
                ((ContextContainer) instance).onCreate(context);
            }
            return instance;
        } catch (Exception e) {
            // Any reflective or onCreate failure becomes an unchecked RuntimeException, so the
            // factory never returns null.
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderMessage newDialogBuilderMessage(Context context) {
        try {
            DialogBuilderMessage instance = mDialogBuilderMessage.newInstance();
            if (instance instanceof ContextContainer) {
                ((ContextContainer) instance).onCreate(context);
            }
            return instance;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderError newDialogBuilderError(Context context) {
        try {
            DialogBuilderError instance = mDialogBuilderError.newInstance();
            if (instance instanceof ContextContainer) {
                ((ContextContainer) instance).onCreate(context);
            }
            return instance;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderProgress newDialogBuilderProgress(Context context) {
        try {
            DialogBuilderProgress instance = mDialogBuilderProgress.newInstance();
            if (instance instanceof ContextContainer) {
                ((ContextContainer) instance).onCreate(context);
            }
            return instance;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderArray newDialogBuilderArray(Context context) {
        try {
            // The NullPointerException is caught below and rethrown wrapped in a RuntimeException.
            if (mDialogBuilderArray == null) {
                throw new NullPointerException("You can find an implementation here: de.brilaro.android.views.dialogsDefaultDialogBuilderArray");
            }
            DialogBuilderArray instance = mDialogBuilderArray.newInstance();
            if (instance instanceof ContextContainer) {
                ((ContextContainer) instance).onCreate(context);
            }
            return instance;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderNumber newDialogBuilderNumber(Context context) {
        try {
            DialogBuilderNumber instance = mDialogBuilderNumber.newInstance();
            if (instance instanceof ContextContainer) {
                ((ContextContainer) instance).onCreate(context);
            }
            return instance;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Use a different implementation of the builder interface.
     *
     * @param dialogBuilderMessage Implementation class of message builder
     */
    public void setDialogBuilderMessage(Class<? extends DialogBuilderMessage> dialogBuilderMessage) {
        // A null class is not rejected here; it only fails on the next newDialogBuilderMessage
        // call, as a wrapped NullPointerException.
        mDialogBuilderMessage = dialogBuilderMessage;
    }

    /**
     * Use a different implementation of the builder interface.
     *
     * @param dialogBuilderError Implementation class of error builder
     */
    public void setDialogBuilderError(Class<? extends DialogBuilderError> dialogBuilderError) {
        mDialogBuilderError = dialogBuilderError;
    }

    /**
     * Use a different implementation of the builder interface.
     *
     * @param dialogBuilderProgress Implementation class of progress builder
     */
    public void setDialogBuilderProgress(Class<? extends DialogBuilderProgress> dialogBuilderProgress) {
        mDialogBuilderProgress = dialogBuilderProgress;
    }

    /**
     * Use a different implementation of the builder interface.
     *
     * @param dialogBuilderContent Implementation class of content builder
     */
    public void setDialogBuilderContent(Class<? extends DialogBuilderContent> dialogBuilderContent) {
        mDialogBuilderContent = dialogBuilderContent;
    }

    /**
     * Use a different implementation of the builder interface.
     *
     * @param dialogBuilderArray Implementation class of array builder
     */
    public void setDialogBuilderArray(Class<? extends DialogBuilderArray> dialogBuilderArray) {
        mDialogBuilderArray = dialogBuilderArray;
    }

    /**
     * Use a different implementation of the builder interface.
     *
     * @param dialogBuilderNumber Implementation class of number builder
     */
    public void setDialogBuilderNumber(Class<? extends DialogBuilderNumber> dialogBuilderNumber) {
        mDialogBuilderNumber = dialogBuilderNumber;
    }

    /**
     * Shortcut to the factory.
     * @return The singleton instance of this {@link DialogBuilderFactory}.
     */
    public static DialogBuilderFactory getInstance() {
        return sInstance;
    }

    /**
     * Shortcut to the factory method: An standardized and slick message dialog which has discreet buttons.
     *
     * @param context Application or activity context.
     * @param title   Title of the dialog.
     * @param message Message of the dialog.
     * @return created and shown dialog.
     * @throws NullPointerException if context, title, or message is null
     */
    public static Dialog showMessageDialog(Context context, TextRes title, TextRes message) {
        return DialogBuilderFactory.getInstance().newDialogBuilderMessage(context).createMessageDialog(title, message).show();
    }

    /**
     * Shortcut to the factory method: An standardized and slick message dialog which has "yes" and "No" buttons.
     * The order of the buttons (left to right) depends on the implementation.
     *
     * @param context        Application or activity context.
     * @param title          Title of the dialog.
     * @param message        Message of the dialog.
     * @param positiveButton {@link OnClickListener} for the Yes button.
     * @param negativeButton {@link OnClickListener} for the No button.
     * @return created and shown dialog.
     * @throws NullPointerException if context, title, message, positiveButton, or negativeButton is null
     * @deprecated by {@link #showNoYesDialog(Context, TextRes, TextRes, OnClickListener, OnClickListener)}
     */
    @Deprecated
    public static Dialog showYesNoDialog(Context context, TextRes title, TextRes message, OnClickListener positiveButton, OnClickListener negativeButton) {
        // The arguments are swapped to match showNoYesDialog's order, no then yes; show is called
        // a second time on the dialog that was already shown.
        return showNoYesDialog(context, title, message, negativeButton, positiveButton).show();
    }


    /**
     * Shortcut to the factory method: An standardized and slick message dialog which has "no" and "Yes" buttons.
     * The order of the buttons (left to right) depends on the implementation.
     *
     * @param context        Application or activity context.
     * @param title          Title of the dialog.
     * @param message        Message of the dialog.
     * @param negativeButton {@link OnClickListener} for the No button.
     * @param positiveButton {@link OnClickListener} for the Yes button.
     * @return created and shown dialog.
     * @throws NullPointerException if context, title, message, positiveButton, or negativeButton is null
     */
    public static Dialog showNoYesDialog(Context context, TextRes title, TextRes message, OnClickListener negativeButton, OnClickListener positiveButton) {
        // Each shortcut makes a new builder from the singleton's current classes, so a changed
        // implementation class applies right away.
        return DialogBuilderFactory.getInstance().newDialogBuilderMessage(context).createNoYesDialog(title, message, negativeButton, positiveButton).show();
    }

    /**
     * Shortcut to the factory method: A standardized progress dialog.
     *
     * @param context Application or activity context.
     * @param title   Title of the dialog.
     * @param message Message of the dialog.
     * @param future  {@link Future} for the progress.
     * @return created and shown dialog.
     * @throws NullPointerException if context, title, or message is null
     */
    public static DialogProgress showProgressDialog(Context context, TextRes title, TextRes message, Future<?> future) {
        // The future is passed on as is; the builder documents that it may be null.
        return DialogBuilderFactory.getInstance().newDialogBuilderProgress(context).createProgressDialog(title, message, future).show();
    }
}
