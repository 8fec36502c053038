/*
 * Provides a full-size overlay that dims whatever lies under it and shows a ViewPleaseWait spinner
 * with optional text and progress. Both children start hidden. showWait brings them to the front
 * and makes them visible, and hideWait hides them again. setProgressAlpha fades only the spinner,
 * leaving the dimming layer as it is. Both layers consume touches, so the content beneath cannot
 * be used while the overlay shows.
 */
package de.brilaro.android.core.ui.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.core.log.Log;

public class WaitingView extends FrameLayout
{
    private View mWaitFadeLayer;
    private ViewPleaseWait mViewPleaseWait;
    protected Animator mPleaseWaitAlphaAnimator;



    @SuppressLint("ClickableViewAccessibility")
    private void init()
    {
        mWaitFadeLayer = new View(getContext());
        // Semi-transparent black, so the content underneath stays visible but darkened.
        mWaitFadeLayer.setBackgroundColor(0x66000000);
        mWaitFadeLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getClass(), "## hey, clicked on gray stuff");
            }
        });

        // do not forward touches
        mWaitFadeLayer.setOnTouchListener((v, event) -> true);

        addView(mWaitFadeLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWaitFadeLayer.setVisibility(View.GONE);

        mViewPleaseWait = new ViewPleaseWait(getContext(), Integer.valueOf(getContext().getResources().getColor(R.color.white)));
        addView(mViewPleaseWait);

        // Returning true consumes every touch on the spinner too, so touches do not reach views
        // behind it.
        mViewPleaseWait.setOnTouchListener((v, event) ->
        {

            return true;
        });
        mViewPleaseWait.setVisibility(View.GONE);
    }

    public WaitingView(@NonNull Context context)
    {
        super(context);
        init();
    }


    public void showWait()
    {
        mWaitFadeLayer.bringToFront();
        mWaitFadeLayer.setVisibility(View.VISIBLE);
        mViewPleaseWait.bringToFront();
        mViewPleaseWait.setVisibility(View.VISIBLE);
        // Drops any fade left over from hideWait so the spinner appears at full strength at once.
        mViewPleaseWait.clearAnimation();
        bringToFront();
    }

    public void hideWait()
    {
        mWaitFadeLayer.setVisibility(View.GONE);
        mViewPleaseWait.setVisibility(View.GONE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200);
        mViewPleaseWait.startAnimation(alphaAnimation);
    }

    public void setProgressAlpha(float alpha)
    {
        // Runs on the main thread. A running fade is cancelled first, and the new one starts from
        // the spinner's current alpha, so quick repeated calls continue smoothly instead of
        // jumping.
        main.runNow(() ->
        {
            if (mPleaseWaitAlphaAnimator != null)
            {
                mPleaseWaitAlphaAnimator.cancel();
            }
            mPleaseWaitAlphaAnimator = ObjectAnimator.ofFloat(mViewPleaseWait, "alpha", mViewPleaseWait.getAlpha(), alpha);
            mPleaseWaitAlphaAnimator.setDuration(500);
            mPleaseWaitAlphaAnimator.start();
        });
    }


    public void setProgress(float progress)
    {
        mViewPleaseWait.setProgress(progress);
    }

    public void setText(CharSequence text)
    {
        mViewPleaseWait.setText(text);
    }
}
