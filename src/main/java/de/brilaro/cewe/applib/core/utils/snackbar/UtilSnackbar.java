/*
 * Shows snackbar-style messages in a separate small window attached to the window of a given view,
 * not inside that view's tree. make creates the window through createSnackbarFrame, adds a
 * SnackbarContentLayout to it and may schedule an automatic dismiss. SnackbarFrameView steps
 * through four states: its first layout slides the content up from below, dismiss slides it back
 * down once it is fully shown, and the end of the slide-out removes the window through
 * destroySnackbarFrame.
 */
package de.brilaro.cewe.applib.core.utils.snackbar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;

/**
 * This class mimics the behavior of the Material Design Snackbar, shown in its own attached window.
 */
public class UtilSnackbar
{
    /**
     * Root view of the snackbar window; both animations move its child at index 0, which make
     * fills with the content layout.
     */
    public static class SnackbarFrameView extends FrameLayout
    {
        /**
         * Length of each slide; it is passed to ObjectAnimator.setDuration and is therefore in
         * milliseconds.
         */
        private static final int ANIM_DURATION = 250;

        enum State
        {
            OFF_SCREEN,
            ANIMATING_IN,
            ON_SCREEN,
            ANIMATING_OUT
        }

        /**
         * Starts as OFF_SCREEN so that the first layout triggers the slide-in. Only onLayout,
         * dismiss and the two animation end callbacks change it.
         */
        private State   mState    = State.OFF_SCREEN;
        /**
         * Tracks window attachment so that the end of the slide-out asks the WindowManager to
         * remove the view only while the view is still in a window.
         */
        private boolean mAttached = false;

        public SnackbarFrameView(final Context context)
        {
            super(context);
            // Stays invisible until slideIn has started its animation, so nothing is shown before
            // the slide-in begins.
            setVisibility(INVISIBLE);
        }

        @Override
        public boolean dispatchTouchEvent(final MotionEvent event)
        {
            return super.dispatchTouchEvent(event);
        }

        @Override
        public void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            mAttached = true;
        }

        @Override
        public void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();
            mAttached = false;
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);

            // Layout can run many times. The state check lets only a pass made while off screen
            // start the slide-in, and by then the measured height used as the start offset is
            // known.
            if(mState == State.OFF_SCREEN)
            {
                slideIn();
                mState = State.ANIMATING_IN;
            }
        }

        public void dismiss()
        {
            if(mState == State.ON_SCREEN)
            {
                slideOut();
                mState = State.ANIMATING_OUT;
            }
        }

        private void slideIn()
        {
            // Moves the child's top edge from the frame's full height to 0, so the content rises
            // from the bottom edge into place. ObjectAnimator sets the "top" property through
            // setTop.
            final ObjectAnimator anim = ObjectAnimator.ofInt(getChildAt(0), "top", getMeasuredHeight(), 0);
            anim.setDuration(ANIM_DURATION);

            anim.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationEnd(final Animator animation)
                {
                    mState = State.ON_SCREEN;
                }

                @Override
                public void onAnimationCancel(final Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(final Animator animation)
                {
                }

                @Override
                public void onAnimationStart(final Animator animation)
                {
                }
            });

            anim.start();

            setVisibility(VISIBLE);
        }

        private void slideOut()
        {
            // Runs the same movement in reverse, pushing the content down out of the frame.
            final ObjectAnimator anim = ObjectAnimator.ofInt(getChildAt(0), "top", 0, getMeasuredHeight());
            anim.setDuration(ANIM_DURATION);

            anim.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationEnd(final Animator animation)
                {
                    // Once the content is out of view, the frame is hidden and, if still attached,
                    // its window is removed; removeView on a view the WindowManager no longer
                    // holds would throw.
                    mState = State.OFF_SCREEN;
                    setVisibility(INVISIBLE);

                    if(mAttached)
                    {
                        UtilSnackbar.destroySnackbarFrame(SnackbarFrameView.this);
                    }
                }

                @Override
                public void onAnimationCancel(final Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(final Animator animation)
                {
                }

                @Override
                public void onAnimationStart(final Animator animation)
                {
                }
            });
            anim.start();
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams()
        {
            // Used when make adds the content without explicit params. In landscape the content
            // wraps its width and sits centered at the bottom; in portrait it spans the full
            // width.
            if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                return params;
            }

            final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            return params;
        }
    }

    public static SnackbarFrameView createSnackbarFrame(final Context context, final IBinder token)
    {
        final SnackbarFrameView frameView = new SnackbarFrameView(context);

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // An attached-dialog window needs the token of its parent window. make passes the view's
        // window token, so that view must be attached or the WindowManager rejects the token.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);

        // Height is wrap content, that should be enough to hold all the content
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Landscape width wraps the content, portrait width is match parent
        params.width = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                       ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;

        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Touches outside the snackbar go to the windows behind it
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.memoryType = WindowManager.LayoutParams.MEMORY_TYPE_NORMAL;
        params.token = token;

        // Adding the view creates the window, and the window's first layout starts the slide-in
        // through onLayout.
        wm.addView(frameView, params);
        return frameView;
    }

    /**
     * Removing the window detaches the frame, which clears mAttached through onDetachedFromWindow.
     */
    public static void destroySnackbarFrame(final SnackbarFrameView snackbarFrame)
    {
        ((WindowManager) snackbarFrame.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(snackbarFrame);
    }

    /**
     * message is a string resource id and duration a Snackbar length constant. The returned layout
     * lets callers add an action or dismiss the snackbar early.
     */
    public static SnackbarContentLayout make(final View view, final int message, final int duration)
    {
        final Context context = view.getContext();
        final String text = context.getResources().getString(message);

        final SnackbarFrameView snackbarView = createSnackbarFrame(context, view.getWindowToken());
        // The frame constructor links the content to its frame, so the content's dismiss reaches
        // the frame's slide-out.
        final SnackbarContentLayout contentLayout = new SnackbarContentLayout(snackbarView);
        snackbarView.addView(contentLayout);

        contentLayout.setText(text);

        // Durations follow the Snackbar constants: -1 is short, 0 is long, anything else stays until dismissed
        if(duration == -1)
        {
            // The scheduled dismiss goes through the content layout to the frame, which acts only
            // after the slide-in has ended and set ON_SCREEN.
            main.runDelayed(contentLayout::dismiss, 1500);
        }
        else if(duration == 0)
        {
            main.runDelayed(contentLayout::dismiss, 2750);
        }

        return contentLayout;
    }
}
