package de.brilaro.android.core.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.view.animation.Animation;

import androidx.annotation.Nullable;

public interface IFragmentDialog {
    void setCanceledOnTouchOutside(boolean canceledOnTouchOutside);

    interface ListenerOnDismiss {
        /**
         * Called when the dialog was dismissed.
         *
         * @param d The dismissing dialog
         */
        void onDismiss(IFragmentDialog d);

    }

    Context getContext();

    void show();

    void dismiss();

    void setListenerOnDismiss(ListenerOnDismiss listenerOnDismiss);

    void dismissNow();

    void setAnimationHide(Animation animation);

    void setAnimationShow(Animation animation);

    boolean isCanceledOnTouchOutside();


    void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener);


    /**
     * Fabrik, welche das Erzeugen eines
     * {@link de.brilaro.android.core.fragment.IFragmentDialog} in den jeweilig benutzerten
     * Bibliotheken ermöglicht
     */
    interface DialogFactory {
        /**
         * Erzeugt aus dem IFragmentDialogContent einen IFragmentDialog.
         */
        IFragmentDialog create(IFragmentDialogContent IFragmentDialogContent);

    }
}
