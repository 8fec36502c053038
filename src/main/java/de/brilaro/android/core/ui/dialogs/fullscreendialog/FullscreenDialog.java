package de.brilaro.android.core.ui.dialogs.fullscreendialog;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.lifecycle.UIController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A dialog which stretches hover tablets
 */
public class FullscreenDialog implements Dialog {

    /**
     * Registry of dialogs shown through show(); closeAllFullscreenDialogs() walks and then clears
     * it. A dialog shown twice is added twice, and remove() drops only one entry.
     */
    private static List<FullscreenDialog> openDialogs = new ArrayList<>();
    /**
     * Dialogs handed to closeAllFullscreenDialogs(), including persistent ones. Only the polling
     * runnable in dismiss(boolean) removes an entry, once the real dialog no longer reports
     * showing.
     */
    private static List<FullscreenDialog> autoClosingDialogs = new ArrayList<>();

    boolean mPersistent = false;
    DialogContent mDialog;
    UIController mController;

    public FullscreenDialog(DialogContent alertDialog, UIController controller) {
        mDialog = alertDialog;
        mController = controller;
    }

    public void setPersistent(boolean persistent) {
        mPersistent = persistent;
    }

    /**
     * If persistent the fullscreen dialog will be kept on closeAllFullscreenDialogs() call.
     *
     * @return true if the dialog is persistent
     */
    public boolean isPersistent() {
        return mPersistent;
    }

    /**
     * Sets the dialog title
     *
     * @param title the dialog title
     */
    public void setTitle(String title) {
        mDialog.setTitle(title);
    }

    /**
     * Sets the dialog title
     *
     * @param id dialog title string resource id
     */
    public void setTitle(int id) {
        mDialog.setTitle(id);
    }

    /**
     * Returns if the dialog is visible
     *
     * @return true if dialog is showing, false if not
     */
    @Override
    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Shows the dialog
     */
    @Override
    public Dialog show() {
        // Registered even when mDialog is null, so closeAllFullscreenDialogs() still sees it.
        openDialogs.add(this);
        if (mDialog != null) {
            return mDialog.show();
        }
        return this;
    }

    /**
     * Dismisses the dialog
     */
    @Override
    public Dialog dismiss() {
        return dismiss(true);
    }

    /**
     * closeAllFullscreenDialogs() passes false because it is iterating openDialogs; removing here
     * would throw ConcurrentModificationException from its for-each loop.
     */
    private Dialog dismiss(boolean removeFromOpenDialogs) {
        if (removeFromOpenDialogs) {
            openDialogs.remove(this);
        }
        if (mDialog != null) {
            // we must check the real dialog...
            Handler h = new Handler(Looper.getMainLooper());
            // Counts down over 15 main loop passes before dismissing. The inner dialog built by
            // the builder waits another 15 passes in its own dismiss(), so the window closes about
            // 30 passes after this call.
            AtomicInteger cnt = new AtomicInteger(15);
            h.post(new Runnable() {
                boolean dismissed = false;

                @Override
                public void run() {
                    // Three phases share one runnable: count down, then dismiss once, then poll
                    // until the dialog is no longer showing.
                    if (cnt.decrementAndGet() <= 0) {
                        if (!dismissed) {
                            mDialog.dismiss();
                            dismissed = true;
                            // Only relevant for being above zero; after the dismiss each pass sees
                            // a count still at or below zero after decrementing... no further
                            // delay is added beyond one pass, and polling begins.
                            cnt.set(100);
                            h.post(this);
                        } else {
                            // The entry is cleared only when the dialog has really closed, so
                            // isAutoClosing() stays true for the whole closing period. If the
                            // dialog never stops showing, this reposts on every main loop pass.
                            if (!isShowing()) {
                                autoClosingDialogs.remove(FullscreenDialog.this);
                            } else {
                                h.post(this);
                            }
                        }
                    } else {
                        h.post(this);
                    }
                }
            });
            // Returns the inner content rather than this wrapper, so callers chaining on the
            // result act on mDialog.
            return mDialog;
        }
        return this;
    }

    /**
     * Gives information if a FullscreenDialog is currently closing
     *
     * @param dialog the FullscreenDialog instance
     *
     * @return true if dialog is in the process of closing, false if not
     */
    public static boolean isAutoClosing(FullscreenDialog dialog) {
        return autoClosingDialogs.contains(dialog);
    }

    /**
     * Gives information if the FullScreenDialog is beeing closed automatically by {@link
     * FullscreenDialog#closeAllFullscreenDialogs()}
     *
     * @return true if dialog is in the process of closing, false if not
     */
    public boolean isAutoClosing() {
        return isAutoClosing(this);
    }

    /**
     * Closes all opened fullscreen dialogs
     */
    public static void closeAllFullscreenDialogs() {
        // Persistent dialogs are still marked auto closing but are not dismissed, so they stay in
        // autoClosingDialogs because only the dismiss runnable removes entries.
        for (FullscreenDialog dialog : openDialogs) {
            autoClosingDialogs.add(dialog);
            if (!dialog.isPersistent()) {
                dialog.dismiss(false);
            }
        }
        // Clears persistent dialogs from the registry too, so a later call will not reach them
        // unless they are shown again.
        openDialogs.clear();
        //after this nothing should live in the openDialog list that is not persistent
    }

    @Override
    public void setOnDismissListener(ListenerOnDismiss dismiss) {
        if (mDialog != null) {
            mDialog.setOnDismissListener(dismiss);
        }
    }
}
