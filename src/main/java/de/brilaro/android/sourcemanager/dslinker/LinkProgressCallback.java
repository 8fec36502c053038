/*
 * Forwards search progress to the progress dialog and reports an interruption coming from either
 * interrupt() or the dialog's cancel flag. Updates are posted to the default handler, and a value
 * of -1 switches the dialog to indeterminate mode.
 */
package de.brilaro.android.sourcemanager.dslinker;

import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;

class LinkProgressCallback implements ProgressCallback<Float> {
    final LinkCallback owner;
    final DialogProgress msg;
    final RefBoolean forwardInterrupt;
    private boolean mInterrupt;
    private boolean mUnkown;

    LinkProgressCallback(LinkCallback owner, DialogProgress msg, RefBoolean forwardInterrupt) {
        this.owner = owner;
        this.msg = msg;
        this.forwardInterrupt = forwardInterrupt;
        // Starts as unknown, matching the dialog created as indeterminate, so the first real value
        // switches it to a bar.
        mUnkown = true;
    }

    @Override
    public void notifyProgress(final Float aFloat) {
        HandlerFactory.getInstance().getDefaultHandler().post(() -> {
            // -1 marks an unknown progress
            boolean unknown = aFloat == -1f;
            if (mUnkown != unknown) {
                mUnkown = unknown;
                msg.setIndeterminate(mUnkown);
            }

            if (!mUnkown) {
                msg.setProgress(aFloat);
            }
        });
    }

    @Override
    public void interrupt() {
        mInterrupt = true;
    }

    @Override
    public boolean isInterrupted() {
        return mInterrupt || forwardInterrupt.get();
    }
}
