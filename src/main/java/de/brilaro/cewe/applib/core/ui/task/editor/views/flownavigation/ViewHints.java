/*
 * Draws a dark overlay with two horizontal guide lines and instruction texts taken from string
 * resources. A HintState selects what is drawn. The show and hide methods switch the state and
 * restart alpha animations. onDraw samples those animations against the current animation time on
 * each frame and invalidates itself until both have ended. Nothing is drawn unless the state is
 * not HIDDEN and the provider's shouldShowStoryboardHints returns true.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewHints extends View {

    private Context mContext;
    @SuppressWarnings("SuspiciousNameCombination")
    ViewFlowNavigation.ViewFlowNavigationProvider mProvider;
    private Paint mPaint;
    private Rect bounds;
    private AlphaAnimation mAnimationFadeBackgroundIn;
    private AlphaAnimation mAnimationFadeLines;
    private Transformation mTransformationFadeBackgroundIn;
    private Transformation mTransformationFadeLines;
    /**
     * Both flags are true while idle; the animation listeners set them false on start and true on
     * end, and onDraw keeps redrawing while either is false.
     */
    private boolean finishedAnimationFadeIn = true;
    private boolean finishedAnimationFadeLineOut = true;
    private HintState internalState = HintState.HIDDEN;

    @SuppressWarnings("SuspiciousNameCombination")
    public ViewHints(Context context, ViewFlowNavigation.ViewFlowNavigationProvider mProvider) {
        super(context);

        mContext = context;
        this.mProvider = mProvider;
        // The sampled alpha is passed straight to Paint.setAlpha, so these bounds are in the
        // paint's 0–255 range; the background ends at 150.
        mAnimationFadeBackgroundIn = new AlphaAnimation(0.0f, 150f);
        mAnimationFadeBackgroundIn.setDuration(UIProperties.GetAnimationDuration());
        mAnimationFadeBackgroundIn.setInterpolator(new AccelerateInterpolator());
        setupAnimationListener();

        mTransformationFadeBackgroundIn = new Transformation();
        // Not started here. createLineFadeAnimation also assigns the field itself and returns the
        // same object.
        mAnimationFadeLines = (AlphaAnimation) createLineFadeAnimation(255, 0, false);
        mTransformationFadeLines = new Transformation();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        bounds = new Rect();
    }

    /**
     * Called again in onAttachedToWindow because onDetachedFromWindow removes this listener.
     */
    protected void setupAnimationListener() {
        mAnimationFadeBackgroundIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                finishedAnimationFadeIn = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finishedAnimationFadeIn = true;
            }
        });
    }

    /**
     * Cancels the previous line animation before replacing it. Accelerate is used for fade-ins and
     * decelerate for fade-outs.
     */
    private Animation createLineFadeAnimation(int alphaStarup, int alphaEnd, boolean isAccelerate) {
        if (mAnimationFadeLines != null) {
            mAnimationFadeLines.cancel();
        }
        mAnimationFadeLines = new AlphaAnimation(alphaStarup, alphaEnd);
        mAnimationFadeLines.setDuration(UIProperties.GetAnimationDuration());
        if (isAccelerate) {
            mAnimationFadeLines.setInterpolator(new AccelerateInterpolator());
        } else {
            mAnimationFadeLines.setInterpolator(new DecelerateInterpolator());
        }
        mAnimationFadeLines.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                finishedAnimationFadeLineOut = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finishedAnimationFadeLineOut = true;
            }
        });
        return mAnimationFadeLines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // HIDDEN or a provider refusal draws nothing and also stops the invalidate loop.
        if (internalState != HintState.HIDDEN) {
            if (mProvider.shouldShowStoryboardHints()) {
                // background
                mPaint.setColor(Color.BLACK);
                mAnimationFadeBackgroundIn.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                                                             mTransformationFadeBackgroundIn);
                mPaint.setAlpha((int) mTransformationFadeBackgroundIn.getAlpha());
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);

                if (internalState != HintState.HIDDEN) {
                    // line1
                    mPaint.setColor(Color.LTGRAY);
                    // setColor(LTGRAY) resets alpha to opaque, so in DELETE_LINE_ONLY the delete
                    // line stays fully visible. Other states use the line alpha sampled in the
                    // previous frame.
                    if (internalState != HintState.DELETE_LINE_ONLY) {
                        mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());
                    }
                    mPaint.setStrokeWidth(UIProperties.dipToPix(3));
                    // For a 430 px height the delete line is at 200 and the detach line at about
                    // 318.
                    float deleteTreshold = getDeleteThreshold();
                    canvas.drawLine(0, deleteTreshold, getMeasuredWidth(), deleteTreshold, mPaint);

                    // line2 -
                    mAnimationFadeLines.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                                                          mTransformationFadeLines);
                    mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());
                    float detachTreshold = getDetachThreshold();
                    canvas.drawLine(0, detachTreshold, getMeasuredWidth(), detachTreshold, mPaint);

                    // remove or add page text.
                    mPaint.setTextSize(UIProperties.dipToPix(15));
                    mPaint.setColor(Color.WHITE);
                    mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());

                    int centerX = getMeasuredWidth() / 2;

                    // The delete text baseline is at threshold / 1.25, so 160 for a 200 threshold,
                    // above the delete line.
                    int height = (int) (getDeleteThreshold() / 1.25);
                    String title = mContext.getString(R.string.move_page_to_delete);
                    drawText(canvas, title, centerX, height, bounds);

                    if (mProvider != null && mProvider.isEmptyDoublePageAppendedAfterPageDelete()) {
                        // The optional second text goes 1.5 text heights below the first, using
                        // the bounds the last drawText filled.
                        height += bounds.height() * 1.5;
                        mPaint.setColor(Color.LTGRAY);
                        mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());
                        title = mContext.getString(R.string.add_double_page);
                        drawText(canvas, title, centerX, height, bounds);
                    }

                    // move between
                    height = (int) ((detachTreshold + deleteTreshold) / 2.0f);
                    mPaint.setColor(Color.WHITE);
                    mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());
                    title = mContext.getString(R.string.move_page_to_sort);
                    drawText(canvas, title, centerX, height, bounds);
                }

                // Keeps frames coming while either animation still runs.
                if (!finishedAnimationFadeIn || !finishedAnimationFadeLineOut) { invalidate(); }
            }
        }
    }

    /**
     * Centers the text horizontally on centerX using its measured bounds; the caller's Rect is
     * overwritten with those bounds.
     */
    private void drawText(Canvas canvas, String title, int centerX, int y, Rect bounds) {
        mPaint.getTextBounds(title, 0, title.length(), bounds);
        float x = centerX - bounds.left - (bounds.right - bounds.left) / 2.0f;
        canvas.drawText(title, x, y, mPaint);
    }

    /**
     * The two thresholds are fractions of the measured height, and subclasses can override them.
     */
    protected float getDetachThreshold() {
        return getMeasuredHeight() / 1.35f;
    }

    protected float getDeleteThreshold() {
        return getMeasuredHeight() / 2.15f;
    }

    /**
     * From HIDDEN, the background fades in while the lines stay opaque (255 to 255). From any
     * other state, the lines fade in (0 to 255). It does nothing if already in this state.
     */
    public void showHintWithAllHelpLines() {
        if (internalState != HintState.ALL_LINES_SHOWN) {
            if (internalState == HintState.HIDDEN) {
                mAnimationFadeBackgroundIn.start();

                mAnimationFadeLines = (AlphaAnimation) createLineFadeAnimation(255, 255, true);
                mAnimationFadeLines.start();
            } else {
                mAnimationFadeLines = (AlphaAnimation) createLineFadeAnimation(0, 255, true);
                mAnimationFadeLines.start();
            }
            internalState = HintState.ALL_LINES_SHOWN;

            setVisibility(View.VISIBLE);
            invalidate();
        }
    }

    /**
     * Only the lines fade out; the background animation is not restarted, so it keeps its last
     * value.
     */
    public void showHintWithDeleteLineOnly() {
        if (internalState != HintState.DELETE_LINE_ONLY) {
            internalState = HintState.DELETE_LINE_ONLY;

            mAnimationFadeLines = (AlphaAnimation) createLineFadeAnimation(255, 0, false);
            mAnimationFadeLines.start();

            setVisibility(View.VISIBLE);
            invalidate();
        }


    }

    /**
     * Cancels both animations and hides the view regardless of the current state.
     */
    public void hideHints() {
        internalState = HintState.HIDDEN;

        mAnimationFadeBackgroundIn.cancel();
        mAnimationFadeLines.cancel();
        setVisibility(View.GONE);
        invalidate();


    }

    /**
     * From HIDDEN, the lines are held at alpha 0 while the background fades in; otherwise the
     * visible lines fade out.
     */
    public void showOnlyDarkBackground() {
        if (internalState != HintState.ONLY_DARK_BACKGROUND) {
            if (internalState == HintState.HIDDEN) {
                Animation animateBackgroundOut = createLineFadeAnimation(0, 0, false);
                animateBackgroundOut.start();

                mAnimationFadeBackgroundIn.start();
            } else {
                Animation animateBackgroundOut = createLineFadeAnimation(255, 0, false);
                animateBackgroundOut.start();
            }

            internalState = HintState.ONLY_DARK_BACKGROUND;

            setVisibility(View.VISIBLE);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setupAnimationListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mAnimationFadeBackgroundIn.setAnimationListener(null);
    }

    /**
     * The current overlay mode, used by onDraw and by the show and hide methods to skip repeated
     * requests.
     */
    private enum HintState {
        ALL_LINES_SHOWN,
        DELETE_LINE_ONLY,
        ONLY_DARK_BACKGROUND,
        HIDDEN
    }

    public interface ListenerViewHints {
        void showHintWithAllHelpLines();

        void showHintWithDeleteLineOnly();

        void showOnlyDarkBackground();

		void hideHints();
    }
}
