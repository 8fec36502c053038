package de.brilaro.android.core.ui.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reference counted waiting dialog showing a progress indicator and an optional text
 */
public class WaitingDialog implements ProgressWithTextCallback
{
    /**
     * The stack of shown dialogs, newest last. Only the top one shows its progress indicator, and
     * access must hold this list's lock.
     */
    protected static ArrayList<WaitingDialog> sVisibleInstances = new ArrayList<WaitingDialog>();
    private Context mContext;
    private Runnable mOnDismiss; // the runnable which should handle the on dimiss event
    private Runnable mOnCancel;
    /**
     * The dialog is shown on the move from 0 to 1 and faded out and dismissed on the move from 1
     * to 0.
     */
    private AtomicInteger mRefCount = new AtomicInteger();
    private WaitingView mWaitingView;
    private android.app.Dialog mDialog;
    /**
     * Set once dismissal happened at refcount 0, so a later setOnDismiss runs at once rather than
     * never.
     */
    private AtomicBoolean mWasDismissed = new AtomicBoolean();
    private boolean mInterrupted;

    //create a new waitingDialog with thread reference to cancel
    public WaitingDialog(final Context context,final boolean cancelable, final CharSequence text, final Thread forThread)
    {
        mContext = context;

        // Runs on the main thread before addRef, because addRef calls mDialog.show() and needs
        // mDialog to exist.
        main.runNow(() -> WaitingDialog.this.buildDialog(cancelable,text));

        addRef();
        forwardCancellation(forThread);
    }


    // create a new waiting dialog with the default please wait text
    public WaitingDialog(Context context, boolean cancelable, Thread forThread) {
        this(context, cancelable, context.getText(R.string.please_wait), forThread);
    }

    protected void buildDialog(boolean cancelable, CharSequence text)
    {
        TypedArray ta = mContext.getTheme().obtainStyledAttributes(R.styleable.wdyThemeWithFullscreenDialogTheme);
        // Zero means the theme defines no fullscreen dialog theme, so the plain context and
        // Theme_NoTitleBar are used.
        int hasFullScreenDialog = ta.getResourceId(R.styleable.wdyThemeWithFullscreenDialogTheme_wdyFullscreenDialogTheme, 0);
        final Context dialogContext;
        if (hasFullScreenDialog == 0)
        {
            dialogContext = mContext;
        }
        else
        {
            dialogContext = new ContextThemeWrapper(mContext, hasFullScreenDialog);
        }
        ta.recycle();

        mWaitingView = new WaitingView(dialogContext);

        if (text != null && text.length() != 0)
        {
            mWaitingView.setText(text);
        }

        UIProperties.GetPadding();

        mDialog = new android.app.Dialog(dialogContext,hasFullScreenDialog != 0 ? hasFullScreenDialog : android.R.style.Theme_NoTitleBar);

        mDialog.setCancelable(cancelable);
        mDialog.setContentView(mWaitingView);
        mDialog.setOnDismissListener(this::onDismiss);

        if(mDialog.getWindow() != null)
        {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent))); // this prevents to have a white looking view
        }

        mWaitingView.showWait();

        // The repeated 0.0 keeps the view invisible for the first part of the 750 ms, so quick
        // tasks end before anything can be seen.
        Animator alphaAnimator = ObjectAnimator.ofFloat(mWaitingView, "alpha", 0.0f, 0.0f, 0.25f, 0.5f, 1.0f);
        alphaAnimator.setDuration(750);
        alphaAnimator.start();


        // Pushing this dialog onto the stack hides the progress indicator of the dialog that was
        // on top.
        addDialogInstance(this);
    }

    @Override
    public void interrupt()
    {
        mInterrupted = true;
    }

    @Override
    public boolean isInterrupted()
    {
        return mInterrupted;
    }

    /**
     * Set the text according to the progress
     *
     * @param text thew text which should be shown
     */
    @Override
    public void setText(CharSequence text)
    {
        main.runNow(() -> mWaitingView.setText(text));
    }

    /**
     * Notify the view about the actual progress
     *
     * @param progress the current progress
     */
    @Override
    public void notifyProgress(Float progress)
    {
        main.runNow(() -> mWaitingView.setProgress(progress));
    }

    /**
     * If a runnable is set it is run OnDismiss
     */
    public void setOnDismiss(Runnable onDismiss)
    {
        // Covers a listener set after dismissal has already happened; otherwise it is stored for
        // onDismiss to run.
        if (mRefCount.get() == 0 && mWasDismissed.get() && onDismiss != null)
        {
            onDismiss.run();
        }
        else
        {
            mOnDismiss = onDismiss;
        }
    }

    /**
     * Interrupt the given thread when the dialog is cancelled
     */
    public void forwardCancellation(Thread thread)
    {
        if (thread != null)
            mOnCancel = () -> thread.interrupt();
        else
            mOnCancel = null;
    }

    /**
     * If you like to react to cancellation events.
     *
     * @param onCancel a runnable to handle
     */
    public void forwardCancellation(Runnable onCancel)
    {
        mOnCancel = onCancel;
    }

    /**
     * A dismiss while references are still held comes from the user cancelling, so only mOnCancel
     * runs and the dialog stays in the stack.
     */
    protected void onDismiss(DialogInterface dialog)
    {
        if (mRefCount.get() > 0)
        {
            if (mOnCancel != null)
            {
                mOnCancel.run();
            }

        }
        else
        {
            mWasDismissed.set(true);
            if (mOnDismiss != null)
            {
                mOnDismiss.run();
            }
            removeDialogInstance(this);
        }
    }

    public void addRef()
    {
        if (mRefCount.incrementAndGet() == 1)
        {
            main.runNow(() -> mDialog.show());
        }
    }

    public void release()
    {
        if (mRefCount.decrementAndGet() == 0)
        {
            main.runNow(() ->
            {
                // Fades out from the current alpha. The dismiss comes 10 ms after the 500 ms fade,
                // so it falls after the fade ends.
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mWaitingView, "alpha", mWaitingView.getAlpha(), 0.0f);
                alphaAnimator.setDuration(500);
                alphaAnimator.start();

                // dismiss in a 500ms plus threshold, unless a reference was taken again meanwhile
                main.runDelayed(500 + 10, () ->
                {
                    if (mRefCount.get() != 0)
                    {
                        mWaitingView.setAlpha(1.0f);
                    }
                    else if (mDialog.isShowing())
                    {
                        mDialog.dismiss();
                    }
                    else if (!mWasDismissed.get())
                    {
                        // the user cancelled while references were held, so no dismiss callback follows
                        onDismiss(mDialog);
                    }
                });
            });
        }
    }

    protected void setWaitingViewVisibility(int visibility)
    {
        main.runNow(() ->
        {
            if (visibility == View.VISIBLE)
            {
                mWaitingView.setProgressAlpha(1.f); // default behaviour
            }
            else
            {
                mWaitingView.setProgressAlpha(0.f);
            }
        });
    }

    protected static void addDialogInstance(WaitingDialog instance)
    {
        synchronized (sVisibleInstances)
        {
            // Index of the current top, taken before the add; -1 means the stack was empty.
            int lastVisibles = sVisibleInstances.size() - 1;
            sVisibleInstances.add(instance);
            if (lastVisibles >= 0)
            {
                sVisibleInstances.get(lastVisibles).setWaitingViewVisibility(View.INVISIBLE);
            }
        }
    }

    protected static void removeDialogInstance(WaitingDialog instance)
    {
        synchronized (sVisibleInstances)
        {
            int index = sVisibleInstances.indexOf(instance);
            int lastVisibles = sVisibleInstances.size() - 1;
            sVisibleInstances.remove(index);
            // Only removing the top dialog shows the indicator again on the new top, at the index
            // lastVisibles - 1.
            if (index == lastVisibles)
            {
                if (sVisibleInstances.size() > 0)
                {
                    sVisibleInstances.get(lastVisibles - 1).setWaitingViewVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * @param context     the user context instance
     * @param cancelable  a flag if the dialog should can abort the exceution
     * @param title       a title in the view
     * @param execOnStart a runable which should run after the dialog was created
     * @return the background thread for canceling
     */
    public static Thread forRunnable(final Context context, final boolean cancelable, @Nullable final CharSequence title, final Runnable execOnStart)
    {
        return forProgressRunnable(context, cancelable, title, (p) -> execOnStart.run());
    }

    public interface ProgressRunnable
    {
        void run(ProgressWithTextCallback callback);
    }

    /**
     * @param context     the user context instance
     * @param cancelable  a flag if the dialog should can abort the exceution
     * @param title       a title in the view
     * @param execOnStart a runable which should run after the dialog was created
     * @return the background thread for canceling
     */
    public static Thread forProgressRunnable(final Context context, final boolean cancelable, @Nullable final CharSequence title, final ProgressRunnable  execOnStart)
    {
        // The constructor already holds one reference, and the forked thread's finally block
        // releases it, even when execOnStart throws.
        final WaitingDialog waitingDialog = new WaitingDialog(context, cancelable, title, null);

        final SimpleCondition cond = new SimpleCondition();

        final Thread thread = Forked.fork(() ->
        {
            // Must happen before the signal, so that a cancel after this method returns interrupts
            // the worker thread.
            if (cancelable)
            {
                waitingDialog.forwardCancellation(Thread.currentThread());
            }

            cond.signal();
            try
            {
                execOnStart.run(waitingDialog);
            }
            finally
            {
                waitingDialog.release();
            }
        });

        try
        {
            // Blocks the caller until the worker has registered its cancellation. On interrupt it
            // restores the flag and returns early.
            cond.await(); // wait until the listener is there
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        return thread;

    }


}
