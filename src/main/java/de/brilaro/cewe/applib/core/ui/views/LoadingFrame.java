package de.brilaro.cewe.applib.core.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.concurrent.atomic.AtomicInteger;

public class LoadingFrame extends FrameLayout {

    protected ProgressBar mLoadingProgress;
    protected boolean mLoadingProgressActive = false;
    /**
     * Holds back queued view switches until the progress bar exists; then runs queued actions
     * through main.runNow.
     */
    private TriggerCondition mLoaded = new TriggerCondition(main::runNow);
    private Animator mFadeInAnimation = ObjectAnimator.ofFloat(null, "alpha", 0, 1);

    //Sequence to determine and abort switch to loading view if switch to other view call was happened
    private AtomicInteger mSequence = new AtomicInteger();

    public LoadingFrame(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Queued before the progress bar is created, so the loading view is shown as soon as
        // mLoaded signals.
        switchToLoadingView();

        main.runNow(() -> {

            mLoadingProgress = new ProgressBar(getContext());
            mLoadingProgress.setIndeterminate(true);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            mLoadingProgress.setLayoutParams(layoutParams);
            mLoaded.signal();

        });

    }

    public LoadingFrame(@NonNull Context context) {
        this(context, null);
    }

    public LoadingFrame(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param fadeInAnimation Animation to be played when other view than loading view is shown.
     *                        The target view of the animation is set to be the new view which
     *                        should be shown in {@link #switchToView(View, FrameLayout.LayoutParams)}
     */
    public void setFadeInAnimation(Animator fadeInAnimation) {
        mFadeInAnimation = fadeInAnimation;
    }

    private void switchToLoadingViewW(int sequenceNb) {
        /* Only continue if no other switch call has increased the sequence in the meantime,
         * so a delayed switch to the loading view does not replace a view that was set later. */
        if (sequenceNb != mSequence.get()) {
            return;
        }

        removeAllViews();
        mLoadingProgress.setVisibility(View.VISIBLE);
        addView(mLoadingProgress);
    }

    public synchronized void switchToLoadingView() {
        // Repeated calls while the loading view is active do nothing and do not change the
        // sequence.
        if (mLoadingProgressActive) {
            return;
        }
        int sequence = mSequence.incrementAndGet();
        mLoadingProgressActive = true;
        mLoaded.then(() -> {
            switchToLoadingViewW(sequence);
        });

    }

    /**
     * Stops the visibility of mLoadingProgress bar and show the new view with fadein animation
     * @param newView The new view to be shown
     * @param layoutParams If set the layout parameters of the new view are set with it
     */
    public synchronized void switchToView(View newView, @Nullable FrameLayout.LayoutParams layoutParams) {
        mLoadingProgressActive = false;

        // Every switch raises the sequence, so any queued earlier switch sees a different number
        // and returns without doing anything.
        int sequence = mSequence.incrementAndGet();
        mLoaded.then(() -> {
            if (sequence != mSequence.get()) {
                return;
            }

            if (mFadeInAnimation != null) {
                // Cancels a fade that is still running on the previous view before a new target is
                // set.
                mFadeInAnimation.cancel();
            }

            removeAllViews();
            mLoadingProgress.setVisibility(View.GONE);

            if (layoutParams != null) {
                newView.setLayoutParams(layoutParams);
            }
            addView(newView);

            if (mFadeInAnimation != null) {
                mFadeInAnimation.setTarget(newView);
                mFadeInAnimation.start();
            }
        });
    }

}
