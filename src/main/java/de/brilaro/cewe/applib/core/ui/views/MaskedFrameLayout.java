/*
 * Clips this frame's drawing to a mask drawable and fades the frame in once it becomes visible.
 * Drawing goes through mMaskComponent, a ViewComponent subclass that picks the mask: either the
 * first child's background or the drawable set with setMask. It passes that mask together with the
 * FrameLayout drawing to UtilDrawable.drawClippedToMask. Window attach, detach and
 * temporary-detach callbacks are forwarded to the component. When its visibility callback reports
 * visible it starts an alpha animation from 0 to 1, and when it reports hidden it resets alpha to
 * 0. The constructor sets alpha to 0, so the frame stays transparent until that fade runs.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.applib.core.utils.VisibilityChecker;

/**
 *
 * A FrameLayout component which supports the definition of a mask, which clips the content to
 * a shape. This mask can be set directly or taken from the background drawable of the first child.
 *
 */

public class MaskedFrameLayout extends FrameLayout {

    /**
     * Overrides the component's drawing so the layout's mask settings are used. Unlike the base
     * version, it has no isVisible check before drawing.
     */
    private ViewComponent mMaskComponent = new ViewComponent(this) {
        @Override
        public void dispatchDraw(Canvas canvas, Runnable super_dispatchDraw) {
            MaskedFrameLayout currentLayout = (MaskedFrameLayout) getHost();
            Drawable mask = null;

            // With no children the mask stays null and is still passed on to drawClippedToMask.
            if (currentLayout.getUseContentBackgroundAsMask()) {
                if (currentLayout.getChildCount() > 0) {
                    mask = currentLayout.getChildAt(0).getBackground();
                }
            } else {
                mask = currentLayout.getMask();
            }

            UtilDrawable.drawClippedToMask(currentLayout.getWidth(), currentLayout.getHeight(), mask, canvas, super_dispatchDraw);

        }
    };
    /**
     * Defaults to true, matching the attribute default used in the constructor.
     */
    private boolean mUseContentBackgroundAsMask = true;
    private Drawable mMask = null;

    public MaskedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaskedFrameLayout, defStyleAttr, 0);
        try {
            // setMask runs after the flag is set, so a non-null mask attribute turns the child
            // background off even when childBackgroundAsMask is true.
            setUseChildBackgroundAsMask(a.getBoolean(R.styleable.MaskedFrameLayout_childBackgroundAsMask, true));
            setMask(a.getDrawable(R.styleable.MaskedFrameLayout_mask));
        } finally {
            a.recycle();
        }

        // Starts fully transparent. The component's fade-in raises alpha once it reports the view
        // visible.
        setAlpha(0f);

    }

    public MaskedFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public MaskedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param useContentBackgroundAsMask if set background of first content frame child is used for
     *                                   masking.
     */
    public void setUseChildBackgroundAsMask(boolean useContentBackgroundAsMask) {
        // Setting this to true after setMask keeps mMask stored, but drawing ignores it while the
        // flag is true.
        mUseContentBackgroundAsMask = useContentBackgroundAsMask;
    }

    /**
     * Set mask drawable for masking the view. If a mask is set, using the child background as mask is turned off.
     *
     * @param mask mask drawable to mask the view
     */
    public void setMask(Drawable mask) {
        mMask = mask;
        // A null mask leaves the flag unchanged, so it does not switch child-background masking
        // back on.
        if (mask != null) {
            mUseContentBackgroundAsMask = false;
        }
    }

    public boolean getUseContentBackgroundAsMask() {
        return mUseContentBackgroundAsMask;
    }

    public Drawable getMask() {
        return mMask;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mMaskComponent.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mMaskComponent.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if(mMask!=null) {
            // Mask bounds are refreshed on every draw so the mask follows the current size of the
            // view.
            mMask.setBounds(0, 0, getWidth(), getHeight());
        }

        // super.dispatchDraw is wrapped in a runnable so the clipping helper decides when the
        // children are drawn.
        mMaskComponent.dispatchDraw(canvas, () -> {
            super.dispatchDraw(canvas);
        });

    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        mMaskComponent.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        mMaskComponent.onFinishTemporaryDetach();
    }

    public void forceUpdateVisibility(boolean forceVisible) {
        mMaskComponent.forceUpdateVisibility(forceVisible);

    }

    /**
     * Reuses the VisibilityChecker visibility callbacks to fade the host in and out. Its own
     * dispatchDraw always masks with the first child's background.
     */
    public static class ViewComponent extends VisibilityChecker {

        /**
         * Assigned inside the runnable given to main.run in setupAnim. The visibility callbacks
         * rely on it being set.
         */
        ObjectAnimator anim;

        /**
         * Resets the view to alpha 0 and builds a 500 ms accelerate-decelerate fade from 0 to 1.
         */
        private void setupAnim(View mView) {
            main.run(() -> {
                mView.setAlpha(0);
                anim = ObjectAnimator.ofFloat(mView, "alpha", 0f, 1f);
                anim.setDuration(500);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
            });
        }

        /**
         * updateMs is passed unchanged to VisibilityChecker.
         */
        public ViewComponent(int updateMs, View view) {
            super(updateMs, view);

            setupAnim(view);
        }

        public ViewComponent(View view) {
            super(view);

            setupAnim(view);
        }

        protected void inMain(Runnable runnable) {
            // On the main thread the runnable runs at once. From any other thread it is handed to
            // main.run.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                runnable.run();
            } else {
                main.run(runnable);
            }
        }

        @Override
        protected void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            View view = getHost();

            // ignore callbacks after the host has been reclaimed
            if (view == null) {
                return;
            }
            // Hiding cancels a running fade, makes the view transparent again and drops the
            // hardware layer used during the fade.
            if (!visible) {
                inMain(() -> {
                    anim.cancel();
                    view.setAlpha(0f);
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                });
            } else {
                inMain(() -> {
                    // The target is reassigned on each show so the animation always drives the
                    // current host.
                    anim.setTarget(view);

                    // render the view on a hardware layer while it fades in
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                    // invalidate and start the fade-in slightly delayed
                    main.runDelayed(() -> {
                        // The delay of 10 ms lets the hardware layer be set before the fade
                        // starts.
                        view.invalidate();
                        anim.start();
                    }, 10);

                });
            }
        }

        public void dispatchDraw(Canvas canvas, Runnable dispatchDraw) {

            // When the checker reports the host not visible, nothing is drawn, not even the
            // children.
            if (!isVisible()) {
                return;
            }

            ViewGroup layout = (ViewGroup) getHost();

            // ignore callbacks after the host has been reclaimed
            if (layout == null) {
                return;
            }

            Drawable mask = null;

            // A null child is guarded against. Without children the mask stays null.
            if (layout.getChildCount() > 0) {
                View contentView = layout.getChildAt(0);
                if (contentView != null) {
                    mask = contentView.getBackground();
                }
            }

            UtilDrawable.drawClippedToMask(layout.getWidth(), layout.getHeight(), mask, canvas, dispatchDraw);

        }

    }

}
